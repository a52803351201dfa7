/*
 * Checks that StatusService's first round starts the automatic notice only when the stored state
 * is blocked and the screen in front is safe, and that the boot broadcast starts the service.
 */
package ru.tormetix.activation.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {
    final Application app=RuntimeEnvironment.getApplication();
    // Stores a blocked state, puts cls in front and runs the service's first round.
    Intent round(String cls){
        app.getSharedPreferences("server_status",Context.MODE_PRIVATE).edit().putString("verified_state","blocked").commit();
        ForegroundScreenTest.access(app,AppOpsManager.MODE_ALLOWED); ForegroundScreenTest.event(app,UsageEvents.Event.ACTIVITY_RESUMED,1000,"com.example",cls);
        // create posts the first round to the status thread but does not run it.
        Robolectric.buildService(StatusService.class).create();
        // Idling only the status looper runs that one round, since the next one is 15 minutes
        // away.
        for(Looper l:ShadowLooper.getAllLoopers())if(l.getThread().getName().equals("status"))shadowOf(l).idle();
        // This is null when the round started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void blockedRoundOnSafeScreenStartsAutomaticNotice(){var i=round("com.example.Map"); assertEquals(MainActivity.class.getName(),i.getComponent().getClassName()); assertTrue(i.getBooleanExtra("automatic",false));}

    /**
     * CameraView lowercased contains camera, so the screen is refused and no notice is started.
     */
    @Test public void unsafeScreenStartsNothing(){assertNull(round("com.example.CameraView"));}

    @Test public void bootStartsTheService(){app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle(); assertEquals(StatusService.class.getName(),shadowOf(app).getNextStartedService().getComponent().getClassName());}
}
