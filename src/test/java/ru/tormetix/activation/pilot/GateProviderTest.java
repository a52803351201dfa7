/*
 * Writes a verified state with texts into server_status, calls the provider's status method
 * through the ContentResolver, and checks the returned Bundle, which calling uids are served, and
 * that unknown methods are refused.
 */
package ru.tormetix.activation.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class GateProviderTest {
    final Context app=RuntimeEnvironment.getApplication();
    Bundle call(String method){return app.getContentResolver().call(Uri.parse("content://ru.tormetix.activation.pilot.gate"),method,null,null);}
    void state(String s){app.getSharedPreferences("server_status",Context.MODE_PRIVATE).edit().putString("verified_state",s).putString("title","Blocked").putString("body","Call us").commit();}

    @Test public void blockedAndActiveStates(){
        state("blocked"); var b=call("status"); assertTrue(b.getBoolean("known")); assertTrue(b.getBoolean("blocked")); assertEquals("Blocked",b.getString("title")); assertEquals("Call us",b.getString("body"));
        // For active, known stays true, blocked is false and no title is returned.
        state("active"); b=call("status"); assertTrue(b.getBoolean("known")); assertFalse(b.getBoolean("blocked")); assertNull(b.getString("title"));
    }

    @Test public void onlyTheStoreAndOwnUidsAreServed(){
        // The store package is installed under uid 10123 so the provider can match the caller's
        // uid against it.
        state("blocked"); var store=new PackageInfo(); store.packageName="ru.tormetix.store"; store.applicationInfo=new ApplicationInfo(); store.applicationInfo.packageName=store.packageName; store.applicationInfo.uid=10123; shadowOf(app.getPackageManager()).installPackage(store);
        // A caller with an unrelated uid is expected to get SecurityException, while uid 10123 is
        // served.
        ShadowBinder.setCallingUid(10999); assertThrows(SecurityException.class,()->call("status"));
        ShadowBinder.setCallingUid(10123); assertTrue(call("status").getBoolean("blocked"));
    }

    /**
     * An unknown method name is expected to raise IllegalArgumentException.
     */
    @Test public void otherMethodsAreRefused(){assertThrows(IllegalArgumentException.class,()->call("reset"));}
}
