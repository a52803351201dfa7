/*
 * Writes an identity with a random 32-byte secret, sets live mode and the local server address,
 * and then boots. The boot broadcast queues StatusService, which is created from that queued
 * intent. Its status thread is idled so the first poll and the notice decision finish before
 * anything is printed. The output gives the stored error and state, the provider's status Bundle,
 * and whether a freshly built notice stays open.
 */
package ru.tormetix.activation.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of a run on this machine, with Robolectric as the host: `mvn -q test -Dtest=Start`
 * after `java stubs/ActivationServer.java 8080 &`. It provisions the device as the installer does,
 * boots, runs the service's first round and prints what the app then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run()throws Exception{
        Application app=RuntimeEnvironment.getApplication(); byte[] secret=new byte[32]; new SecureRandom().nextBytes(secret);
        Files.writeString(new File(app.getFilesDir(),"activation-device.json").toPath(),new JSONObject().put("vin","XTA21099012345678").put("serial","HU-0001").put("secret",Base64.getEncoder().encodeToString(secret)).toString());
        app.getSharedPreferences("pilot",Context.MODE_PRIVATE).edit().putString("mode","live").putString("server","http://127.0.0.1:8080").commit();
        // Idling the main looper delivers the broadcast, so BootReceiver has queued the service
        // start before it is read back.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(StatusService.class,shadowOf(app).getNextStartedService()).create().startCommand(0,1);
        // The round runs on the service's own status HandlerThread, so that looper must be idled
        // separately; the 15-minute repeat is not yet due and does not run.
        for(Looper l:ShadowLooper.getAllLoopers())if(l.getThread().getName().equals("status"))shadowOf(l).idle();
        var status=app.getSharedPreferences("server_status",Context.MODE_PRIVATE);
        System.out.println("error: "+status.getString("error",null)+", verified_state: "+status.getString("verified_state",null));
        System.out.println("store's answer: "+app.getContentResolver().call(Uri.parse("content://ru.tormetix.activation.pilot.gate"),"status",null,null));
        System.out.println("notice stays up: "+!Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
