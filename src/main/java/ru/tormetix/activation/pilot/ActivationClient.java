/*
 * Polls the activation server for a signed status and saves it to the "server_status" preferences.
 * credentials() loads the device record. poll() then signs a fresh nonce and timestamp with
 * HMAC-SHA256 and posts them to the base URL stored under "server" in the "pilot" preferences. The
 * answer must carry an RSA signature that verifies against the bundled "activation_pub" key, and
 * StatusTrust.binding then checks it against the request. Only a non-"unknown" state replaces
 * verified_state, title, body, message_revision and the stored envelope. Any failure leaves
 * earlier verified data in place and writes only "error" and "attempt_elapsed".
 */
package ru.tormetix.activation.pilot;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Holds no per-request state, so one instance can be reused. Each poll builds its own nonce, MAC
 * and connection.
 */
final class ActivationClient {
    /**
     * Forms the first field of the MAC input "PURPOSE:vin:stamp:nonce". It is also passed to
     * StatusTrust.binding next to the payload's own "purpose" field.
     */
    static final String PURPOSE="tormetix.activation-status.v1";
    /**
     * random fills the 16 nonce bytes of each poll, which hex turns into 32 characters.
     */
    private final Context context; private final SecureRandom random=new SecureRandom();
    /**
     * Keeps the application context rather than the caller's, so the client does not hold on to an
     * activity.
     */
    ActivationClient(Context context){this.context=context.getApplicationContext();}
    // Reads the whole stream, failing once more than max bytes arrive.
    private static byte[] read(InputStream in,int max)throws IOException{var b=new ByteArrayOutputStream(); byte[] c=new byte[2048]; int n; while((n=in.read(c))!=-1){if(b.size()+n>max)throw new IOException("Response too large"); b.write(c,0,n);} return b.toByteArray();}
    /**
     * Masks each byte to 0–255 and writes it as two lowercase hex digits under Locale.ROOT, so the
     * output is always twice the input length. For example, bytes 0x0A and 0xFF give "0aff".
     */
    static String hex(byte[] v){var b=new StringBuilder(); for(byte x:v)b.append(String.format(Locale.ROOT,"%02x",x&255)); return b.toString();}
    /**
     * Reads activation-device.json from the app's private files directory, capped at 4096 bytes. A
     * missing file, a missing key, an invalid VIN or serial, or a secret that does not
     * Base64-decode to exactly 32 bytes all throw. poll records an IOException by its message and
     * anything else by its class name. The whole object is returned, and poll reads "vin" and
     * "secret" from it again.
     */
    private JSONObject credentials()throws Exception{var f=new File(context.getFilesDir(),"activation-device.json"); try(var in=new FileInputStream(f)){var j=new JSONObject(new String(read(in,4096),UTF_8)); DeviceIdentity.validate(j.getString("vin"),j.getString("serial")); if(Base64.getDecoder().decode(j.getString("secret")).length!=32)throw new SecurityException("Device identity"); return j;}}
    // Sends an HMAC-signed status request, verifies the signed answer and stores it; failures are recorded as "error".
    void poll(){var prefs=context.getSharedPreferences("server_status",Context.MODE_PRIVATE); try{var c=credentials(); String vin=c.getString("vin"); long stamp=System.currentTimeMillis()/1000; byte[] nb=new byte[16]; random.nextBytes(nb); String nonce=hex(nb); var mac=Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(Base64.getDecoder().decode(c.getString("secret")),"HmacSHA256")); String proof=hex(mac.doFinal((PURPOSE+":"+vin+":"+stamp+":"+nonce).getBytes(US_ASCII))); byte[] request=new JSONObject().put("vin",vin).put("stamp",stamp).put("nonce",nonce).put("proof",proof).toString().getBytes(UTF_8); var http=(HttpURLConnection)new URL(context.getSharedPreferences("pilot",Context.MODE_PRIVATE).getString("server","https://activation.example")+"/v1/activation/status").openConnection(); try{http.setRequestMethod("POST");http.setConnectTimeout(5000);http.setReadTimeout(10000);http.setInstanceFollowRedirects(false);http.setDoOutput(true);http.setRequestProperty("Content-Type","application/json");http.setFixedLengthStreamingMode(request.length);try(OutputStream out=http.getOutputStream()){out.write(request);} int code=http.getResponseCode(); if(code!=200)throw new IOException("HTTP "+code); byte[] bytes; try(var in=http.getInputStream()){bytes=read(in,16384);}var env=new JSONObject(new String(bytes,UTF_8)); byte[] payload=Base64.getDecoder().decode(env.getString("payload")); byte[] pem; try(var in=context.getResources().openRawResource(context.getResources().getIdentifier("activation_pub","raw",context.getPackageName()))){pem=read(in,8192);} String key=new String(pem,US_ASCII).replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replaceAll("\\s",""); StatusTrust.signature(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))),payload,Base64.getDecoder().decode(env.getString("signature"))); var st=new JSONObject(new String(payload,UTF_8)); long now=System.currentTimeMillis()/1000, issued=st.getLong("issued_at"), exp=st.getLong("expires_at"); String state=st.getString("state"); StatusTrust.binding(st.getInt("schema"),st.getString("purpose"),st.getString("vin"),vin,st.getString("nonce"),nonce,issued,exp,now,state); var e=prefs.edit().putString("last_response_state",state).putLong("checked_elapsed",SystemClock.elapsedRealtime()).putLong("checked_at",now).remove("error"); if(!state.equals("unknown")){String title=st.getString("title"), body=st.getString("body"); if(title.codePointCount(0,title.length())>90||body.codePointCount(0,body.length())>500)throw new SecurityException("Message bounds"); if(state.equals("blocked")&&(title.trim().isEmpty()||body.trim().isEmpty()))throw new SecurityException("Empty blocked notice"); e.putString("verified_state",state).putString("title",title).putString("body",body).putLong("message_revision",st.getLong("message_revision")).putString("envelope",new String(bytes,UTF_8));} if(!e.commit())throw new IOException("State save failed");} finally{http.disconnect();}} catch(Exception x){prefs.edit().putString("error",x instanceof IOException?x.getMessage():x.getClass().getSimpleName()).putLong("attempt_elapsed",SystemClock.elapsedRealtime()).apply();}}
}
