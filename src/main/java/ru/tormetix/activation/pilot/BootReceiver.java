/*
 * Starts StatusService when the boot-completed broadcast arrives; any other action is ignored, and
 * a null action matches nothing.
 */
package ru.tormetix.activation.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context,Intent intent){if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))context.startService(new Intent(context,StatusService.class));}
}
