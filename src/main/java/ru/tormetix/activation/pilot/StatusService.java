package ru.tormetix.activation.pilot;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Polls on its own thread at once and then every 15 minutes, and brings the automatic notice up
 * while the verified state is blocked and the screen in front is safe to cover.
 */
public final class StatusService extends Service {
    private final HandlerThread thread=new HandlerThread("status"); private Handler handler; private ActivationClient client; private ForegroundScreen screen;
    @Override public void onCreate(){super.onCreate(); client=new ActivationClient(this); screen=new ForegroundScreen(this); thread.start(); handler=new Handler(thread.getLooper()); handler.post(round);}
    private final Runnable round=new Runnable(){public void run(){client.poll(); if("blocked".equals(getSharedPreferences("server_status",MODE_PRIVATE).getString("verified_state","unknown"))&&screen.safe())startActivity(new Intent(StatusService.this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("automatic",true)); handler.postDelayed(this,900000);}};
    @Override public int onStartCommand(Intent intent,int flags,int startId){return START_STICKY;}
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public void onDestroy(){thread.quit();super.onDestroy();}
}
