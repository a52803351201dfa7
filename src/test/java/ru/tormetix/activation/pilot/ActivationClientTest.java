/*
 * Checks that ActivationClient.poll records failures in the server_status preferences without
 * changing the stored verified state or texts, and that StatusTrust accepts and rejects the
 * expected inputs. serve writes a device identity file and starts a local HTTP server whose reply
 * comes from a per-test function. It also points the pilot server setting at that server, so each
 * test runs one poll and reads back error, verified_state, title and body. The requests counter
 * shows whether poll reached the network at all.
 */
package ru.tormetix.activation.pilot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationClientTest {
    static final String VIN="XTA21099012345678", SECRET=Base64.getEncoder().encodeToString(new byte[32]);
    /**
     * requests counts every hit on the status path, including hits whose answer function throws.
     */
    final Context app=RuntimeEnvironment.getApplication(); final SharedPreferences status=app.getSharedPreferences("server_status",Context.MODE_PRIVATE); final AtomicInteger requests=new AtomicInteger(); HttpServer server;

    // Serves the status path with answer(request) as "code body", points the "server" setting at it and stores a blocked verified state.
    void serve(String vin,Function<JSONObject,String> answer)throws Exception{
        // The identity file has to exist before poll runs; vin is the only field the tests vary.
        Files.writeString(new File(app.getFilesDir(),"activation-device.json").toPath(),new JSONObject().put("vin",vin).put("serial","SN-1").put("secret",SECRET).toString());
        // Port 0 lets the system pick a free port, and the real port is read back when the server
        // setting is written.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
        // The answer string is split at its first space into status code and body, so "403 " gives
        // code 403 and an empty body. A throwing answer becomes 500, and an empty body is sent
        // with length -1, which means no response body.
        server.createContext("/v1/activation/status",x->{requests.incrementAndGet(); String[] a; try{a=answer.apply(new JSONObject(new String(x.getRequestBody().readAllBytes(),UTF_8))).split(" ",2);}catch(Exception e){a=new String[]{"500",""};} byte[] b=a[1].getBytes(UTF_8); x.sendResponseHeaders(Integer.parseInt(a[0]),b.length==0?-1:b.length); x.getResponseBody().write(b); x.close();});
        server.start();
        app.getSharedPreferences("pilot",Context.MODE_PRIVATE).edit().putString("server","http://127.0.0.1:"+server.getAddress().getPort()).commit();
        // Seeds a blocked state and known texts so each test can check that a failed poll left
        // them as they were.
        status.edit().putString("verified_state","blocked").putString("title","T").putString("body","B").commit();
    }
    /**
     * Stopping with delay 0 frees the port at once.
     */
    @After public void stop(){if(server!=null)server.stop(0);}

    @Test public void signedRequestIsRefusedAndKeepsState()throws Exception{
        // The handler answers 403 only when the nonce is 32 lowercase hex digits and proof equals
        // the hex HMAC-SHA256 of purpose:vin:stamp:nonce under the shared secret; any mismatch
        // gives 400. Expecting "HTTP 403" therefore proves the request was signed as the server
        // checks it.
        serve(VIN,r->{try{var mac=Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(new byte[32],"HmacSHA256")); String m=ActivationClient.PURPOSE+":"+r.getString("vin")+":"+r.getLong("stamp")+":"+r.getString("nonce"); return r.getString("nonce").matches("[0-9a-f]{32}")&&r.getString("proof").equals(ActivationClient.hex(mac.doFinal(m.getBytes(UTF_8))))?"403 ":"400 ";}catch(Exception e){return "500 ";}});
        new ActivationClient(app).poll();
        assertEquals("HTTP 403",status.getString("error",null)); assertEquals("blocked",status.getString("verified_state",null));
    }

    static byte[] sign(KeyPair pair,byte[] payload)throws Exception{var s=Signature.getInstance("SHA256withRSA"); s.initSign(pair.getPrivate()); s.update(payload); return s.sign();}

    /**
     * The payload is signed with a freshly generated RSA key, and the test expects poll to reject
     * it with SecurityException and leave the seeded state, title and body untouched.
     */
    @Test public void answerSignedWithAnotherKeyIsNotStored()throws Exception{
        var pair=KeyPairGenerator.getInstance("RSA").generateKeyPair(); byte[] p="{\"state\":\"active\",\"title\":\"X\"}".getBytes(UTF_8); var enc=Base64.getEncoder();
        String answer="200 "+new JSONObject().put("payload",enc.encodeToString(p)).put("signature",enc.encodeToString(sign(pair,p))); serve(VIN,r->answer);
        new ActivationClient(app).poll();
        assertEquals("SecurityException",status.getString("error",null)); assertEquals("blocked",status.getString("verified_state",null)); assertEquals("T",status.getString("title",null)); assertEquals("B",status.getString("body",null));
    }

    @Test public void badOrMissingIdentitySendsNothing()throws Exception{
        // The expected SecurityException together with zero requests shows this vin is refused
        // before any network call.
        serve("XTA2109901234567I",r->"403 ");
        new ActivationClient(app).poll(); assertEquals("SecurityException",status.getString("error",null));
        new File(app.getFilesDir(),"activation-device.json").delete();
        // Once the identity file is deleted, the error is expected to name that file, and still
        // nothing is sent.
        new ActivationClient(app).poll(); assertTrue(status.getString("error","").contains("activation-device.json"));
        assertEquals(0,requests.get()); assertEquals("blocked",status.getString("verified_state",null));
    }

    @Test public void statusTrustRules()throws Exception{
        var pair=KeyPairGenerator.getInstance("RSA").generateKeyPair(); byte[] p="payload".getBytes(UTF_8), sig=sign(pair,p);
        StatusTrust.signature(pair.getPublic(),p,sig);
        assertThrows(SecurityException.class,()->StatusTrust.signature(pair.getPublic(),"payloaD".getBytes(UTF_8),sig));
        String P=ActivationClient.PURPOSE;
        // Edge values that pass: issuedAt 1300 is exactly now + 300, and expiresAt 1301 is one
        // second after issue and after now 1000.
        StatusTrust.binding(1,P,"V","V","n","n",1300,1301,1000,"unknown");
        // Each case breaks one rule: schema 2, another purpose, vin W, nonce m, issuedAt 1301 past
        // the skew, expiresAt equal to now, expiresAt before issuedAt, and the unknown state paid.
        for(Runnable broken:new Runnable[]{()->StatusTrust.binding(2,P,"V","V","n","n",900,2000,1000,"active"),()->StatusTrust.binding(1,"other","V","V","n","n",900,2000,1000,"active"),()->StatusTrust.binding(1,P,"W","V","n","n",900,2000,1000,"active"),()->StatusTrust.binding(1,P,"V","V","m","n",900,2000,1000,"active"),()->StatusTrust.binding(1,P,"V","V","n","n",1301,2000,1000,"active"),()->StatusTrust.binding(1,P,"V","V","n","n",900,1000,1000,"active"),()->StatusTrust.binding(1,P,"V","V","n","n",1200,1100,1000,"active"),()->StatusTrust.binding(1,P,"V","V","n","n",900,2000,1000,"paid")})
            assertThrows(SecurityException.class,broken::run);
    }
}
