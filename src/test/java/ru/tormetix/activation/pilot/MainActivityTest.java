/*
 * Drives MainActivity through Robolectric with live mode, parked and a stored blocked state set
 * before each test. It checks the texts shown, the window size, the closing rules and
 * PilotPolicy's edge values. start builds and fully sets up the activity with the given automatic
 * extra, and time is advanced by idling the main looper.
 */
package ru.tormetix.activation.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Context app=RuntimeEnvironment.getApplication();
    @Before public void live(){app.getSharedPreferences("pilot",Context.MODE_PRIVATE).edit().putString("mode","live").putBoolean("parked",true).commit(); app.getSharedPreferences("server_status",Context.MODE_PRIVATE).edit().putString("verified_state","blocked").putString("title","Blocked").putString("body","Call us").commit();}
    MainActivity start(boolean automatic){return Robolectric.buildActivity(MainActivity.class,new Intent(app,MainActivity.class).putExtra("automatic",automatic)).setup().get();}

    @Test public void liveBlockedShowsStoredTextUntilActive(){
        // The title and body are read as the third and fourth children of the activity's root
        // view.
        var a=start(false); var root=(ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Blocked",((TextView)root.getChildAt(2)).getText().toString()); assertEquals("Call us",((TextView)root.getChildAt(3)).getText().toString());
        app.getSharedPreferences("server_status",Context.MODE_PRIVATE).edit().putString("verified_state","active").commit();
        // After 250 ms of main-looper time the activity is expected to have seen the active state
        // and finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); assertTrue(a.isFinishing());
    }

    /**
     * On a 1280 by 720 dp mdpi screen the window is expected to be 1020 by 340 pixels.
     */
    @Config(qualifiers="w1280dp-h720dp-mdpi") @Test public void windowTakesTheScaledSize(){var at=start(false).getWindow().getAttributes(); assertEquals(1020,at.width); assertEquals(340,at.height);}

    @Test public void otherModeFinishesAtOnce(){app.getSharedPreferences("pilot",Context.MODE_PRIVATE).edit().putString("mode","fixture").commit(); assertTrue(start(false).isFinishing());}

    @Test public void backWaitsFiveSecondsWhileParked(){
        // While parked and opened by the user, the first Back does not close; after five seconds,
        // the 5000 ms in PilotPolicy.closable, Back finishes the activity.
        var a=start(false); a.onBackPressed(); assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); a.onBackPressed(); assertTrue(a.isFinishing());
    }

    @Test public void automaticClosesOnBackAndOnPause(){
        var a=start(true); a.onBackPressed(); assertTrue(a.isFinishing());
        // An automatic notice is also expected to finish as soon as it is paused.
        var c=Robolectric.buildActivity(MainActivity.class,new Intent(app,MainActivity.class).putExtra("automatic",true)).setup(); c.pause(); assertTrue(c.get().isFinishing());
    }

    @Test public void pilotPolicyRules(){
        // valid accepts a start equal to now and rejects not blocked, -1 and a start after now.
        assertTrue(PilotPolicy.valid(true,0,10)); assertTrue(PilotPolicy.valid(true,10,10)); assertFalse(PilotPolicy.valid(false,5,10)); assertFalse(PilotPolicy.valid(true,-1,10)); assertFalse(PilotPolicy.valid(true,11,10));
        // Parked with shown at 1000 needs now of at least 6000, so 5999 is 1 ms short, while
        // unparked closes at once.
        assertTrue(PilotPolicy.closable(false,1000,1000)); assertFalse(PilotPolicy.closable(true,1000,5999)); assertTrue(PilotPolicy.closable(true,1000,6000));
    }
}
