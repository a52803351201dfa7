/*
 * Decides whether a notice may appear over the current foreground activity by replaying
 * usage-stats events. safe() returns false without the usage-access app op. On the first call, or
 * when the clock has moved back, it scans the last day. Later calls rescan from 10 seconds before
 * the previous call, so the windows overlap. The last ACTIVITY_RESUMED event wins, and a matching
 * ACTIVITY_PAUSED clears it. NoticePolicy.safeScreen judges the result, and any RuntimeException
 * resets state and answers false.
 */
package ru.tormetix.activation.pilot;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.format.DateUtils;

import java.util.Objects;

final class ForegroundScreen {
    /**
     * since is the wall-clock start of the next query, with 0 meaning "never queried". pkg and cls
     * name the last resumed activity and are empty when it is unknown or paused.
     */
    private final Context context; private long since; private String pkg="",cls="";
    ForegroundScreen(Context context){this.context=context;}
    /**
     * Makes the next safe() call rescan a full day of events.
     */
    void reset(){since=0;pkg="";cls="";}
    // Tracks the resumed activity from usage events and asks NoticePolicy whether it is safe to show a notice over it.
    boolean safe(){try{var ops=(AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);if(ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,android.os.Process.myUid(),context.getPackageName())!=AppOpsManager.MODE_ALLOWED)return false;long now=System.currentTimeMillis(); if(since==0||now<since){since=now-DateUtils.DAY_IN_MILLIS;pkg="";cls="";} var usage=(UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);var events=usage.queryEvents(since,now);since=Math.max(0L,now-10000);var e=new UsageEvents.Event();while(events.hasNextEvent()){events.getNextEvent(e);if(e.getEventType()==UsageEvents.Event.ACTIVITY_RESUMED){pkg=e.getPackageName();cls=e.getClassName();}else if(e.getEventType()==UsageEvents.Event.ACTIVITY_PAUSED&&Objects.equals(pkg,e.getPackageName())&&Objects.equals(cls,e.getClassName())){pkg="";cls="";}}return NoticePolicy.safeScreen(pkg,cls);}catch(RuntimeException x){reset();return false;}}
}
