/*
 * Checks ForegroundScreen.safe against usage events and the usage-access mode fed through
 * Robolectric shadows, and also checks NoticePolicy.safeScreen directly. access sets the
 * usage-stats app op for this app's uid and package. event adds one usage event stamped ago
 * milliseconds before the current wall clock, so a smaller ago makes a newer event.
 */
package ru.tormetix.activation.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class ForegroundScreenTest {
    final Context app=RuntimeEnvironment.getApplication(); final ForegroundScreen screen=new ForegroundScreen(app);
    static void access(Context app,int mode){shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,android.os.Process.myUid(),app.getPackageName(),mode);}
    static void event(Context app,int type,long ago,String pkg,String cls){shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setEventType(type).setTimeStamp(System.currentTimeMillis()-ago).setPackage(pkg).setClass(cls).build());}

    @Test public void resumedAppIsSafeUntilPaused(){
        access(app,AppOpsManager.MODE_ALLOWED); event(app,UsageEvents.Event.ACTIVITY_RESUMED,2000,"com.example.maps","com.example.maps.Map");
        assertTrue(screen.safe());
        // The pause at 1000 ms ago is newer than the resume at 2000 ms ago, and the test expects
        // it to make the screen unsafe.
        event(app,UsageEvents.Event.ACTIVITY_PAUSED,1000,"com.example.maps","com.example.maps.Map"); assertFalse(screen.safe());
    }

    @Test public void cameraIsNotSafe(){access(app,AppOpsManager.MODE_ALLOWED); event(app,UsageEvents.Event.ACTIVITY_RESUMED,1000,"com.example.rear","com.example.rear.CameraActivity"); assertFalse(screen.safe());}

    /**
     * The resumed maps event would count as safe on its own, so only the ignored access mode makes
     * safe return false here.
     */
    @Test public void nothingIsSafeWithoutUsageAccess(){access(app,AppOpsManager.MODE_IGNORED); event(app,UsageEvents.Event.ACTIVITY_RESUMED,1000,"com.example.maps","com.example.maps.Map"); assertFalse(screen.safe());}

    @Test public void noticePolicyRules(){
        assertTrue(NoticePolicy.safeScreen("com.example.maps","com.example.maps.Map")); assertFalse(NoticePolicy.safeScreen("",""));
        assertFalse(NoticePolicy.safeScreen("ru.tormetix.activation.pilot","ru.tormetix.activation.pilot.MainActivity"));
        // Matching is done on the lowercased text, so CAMERA2 is caught; InCallActivity contains
        // call and DialerActivity contains dial.
        assertFalse(NoticePolicy.safeScreen("com.android.CAMERA2","a.Main")); assertFalse(NoticePolicy.safeScreen("com.example.phone","com.example.InCallActivity")); assertFalse(NoticePolicy.safeScreen("com.example.phone","com.example.DialerActivity"));
    }
}
