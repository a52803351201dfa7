/*
 * Shows a dimmed, fixed-ratio notice window with a wordmark, a warning triangle and a title and
 * body of up to two lines each. tick runs every 250 ms and rechecks the "pilot" mode each time. In
 * live mode the text comes from "server_status", and the window closes once verified_state is not
 * "blocked". If the mode has changed away from live, PilotPolicy.valid decides from the pilot
 * "blocked" and "started" values, and the pilot's own title and body are shown. Text views are
 * only updated when the text differs, which avoids relayout on each tick. Back presses and pauses
 * close the window only as onBackPressed and onPause allow.
 */
package ru.tormetix.activation.pilot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Every size is designed for a 1380x460 layout and multiplied by scale through dp.
 */
public final class MainActivity extends Activity {
    /**
     * prefs is the "pilot" preferences and is only set after the live-mode check. handler runs
     * tick on the main thread. shown is the elapsedRealtime of first display. title and body are
     * the views tick rewrites.
     */
    private SharedPreferences prefs; private final Handler handler=new Handler(Looper.getMainLooper()); private float scale=1f; private long shown; private TextView title, body;
    /**
     * The activity finishes at once unless pilot mode is "live", before tick is ever posted. shown
     * survives recreation, so rotating does not restart the back-press timing. For example, a
     * 1920x720 display gives a 1380x460 window at scale 1, while 1280x720 gives 1020x340 at scale
     * min(0.739,1)=0.739.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state); requestWindowFeature(Window.FEATURE_NO_TITLE); if(!getSharedPreferences("pilot",MODE_PRIVATE).getString("mode","fixture").equals("live")){finish();return;} prefs=getSharedPreferences("pilot",MODE_PRIVATE); shown=state==null?SystemClock.elapsedRealtime():state.getLong("shown",SystemClock.elapsedRealtime()); int requestedW=Math.min(1380,getResources().getDisplayMetrics().widthPixels-260); int requestedH=Math.min(460,getResources().getDisplayMetrics().heightPixels-160); scale=Math.min(requestedW/1380f,requestedH/460f);
        // A transparent window background lets the rounded root show its corners.
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to what lies behind, which
        // FLAG_DIM_BEHIND darkens at 0.66. Touching outside does not close the window.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_DIM_BEHIND); var at=getWindow().getAttributes(); at.dimAmount=0.66f; getWindow().setAttributes(at); setFinishOnTouchOutside(false);
        // The corner radius, stroke and elevation are in design units, so at scale 0.739 the
        // 26-unit radius becomes 19 px.
        var root=new FrameLayout(this); var bg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF111D28,0xFF0D1720}); bg.setCornerRadius(dp(26)); bg.setStroke(dp(2),0xFF456075); root.setBackground(bg); root.setElevation(dp(14)); setContentView(root);
        // The wordmark sits at the top left, 32 across and 5 down. The triangle is centred 83
        // down, the title 248 down and the body 326 down. Both labels start empty until the first
        // tick fills them. Zero decor padding lets the root fill the window exactly.
        var logo=new ImageView(this); logo.setImageResource(getResources().getIdentifier("wordmark","drawable",getPackageName())); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); var lp=new FrameLayout.LayoutParams(dp(250),dp(82),Gravity.TOP|Gravity.LEFT); lp.leftMargin=dp(32); lp.topMargin=dp(5); root.addView(logo,lp); place(root,new Warning(this),160,148,83); title=label("",40,true); title.setMaxLines(2); place(root,title,1300,76,248); body=label("",31,false); body.setMaxLines(2); place(root,body,1260,72,326); getWindow().getDecorView().setPadding(0,0,0,0);
        // The window size uses the same scale as the content, so children placed in design units
        // fit. Posting tick, rather than calling it directly, runs the first check after onCreate
        // returns.
        getWindow().setLayout(dp(1380),dp(460)); handler.post(tick);}
    // Scales a design-space size (1380x460 layout) to the actual window.
    private int dp(float v){return Math.round(v*scale);}
    /**
     * The text size is given in pixels through dp, so it follows the window scale instead of the
     * user's font scale. Dropping font padding keeps a label inside its fixed box height.
     */
    private TextView label(String s,int size,boolean bold){var t=new TextView(this);t.setText(s);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp(size));t.setTextColor(0xFFF4F7FB);t.setGravity(Gravity.CENTER);t.setIncludeFontPadding(false);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    /**
     * The primary flag picks the blue gradient and stroke; otherwise the dark ones are used.
     */
    private Button button(String s,boolean primary){var b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp(25));b.setTextColor(0xFFF5F8FF);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);var bg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,primary?new int[]{0xFF0878FF,0xFF0059DC}:new int[]{0xFF182633,0xFF111C27});bg.setCornerRadius(dp(13));bg.setStroke(dp(1),primary?0xFF328AFF:0xFF40596B);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x25FFFFFF),bg,null));b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(8),0,dp(8),0);return b;}
    /**
     * Width, height and top margin are in design units, and the view is centred horizontally.
     */
    private void place(FrameLayout r,View v,int w,int h,int top){var lp=new FrameLayout.LayoutParams(dp(w),dp(h),Gravity.TOP|Gravity.CENTER_HORIZONTAL);lp.topMargin=dp(top);r.addView(v,lp);}
    // Refreshes the notice text every 250 ms and closes the screen once the block no longer applies.
    private final Runnable tick=new Runnable(){public void run(){if(isFinishing())return; long now=SystemClock.elapsedRealtime(); boolean live="live".equals(prefs.getString("mode","fixture")); var server=getSharedPreferences("server_status",MODE_PRIVATE); if(live){if(!"blocked".equals(server.getString("verified_state","unknown"))){finish();return;}}else if(!PilotPolicy.valid(prefs.getBoolean("blocked",false),prefs.getLong("started",-1),now)){finish();return;} String t=live?server.getString("title","АКТИВАЦИЯ ЗАБЛОКИРОВАНА"):prefs.getString("title","АКТИВАЦИЯ ЗАБЛОКИРОВАНА"); String b=live?server.getString("body","Свяжитесь с вашим русификатором"):prefs.getString("body","Свяжитесь с вашим русификатором"); if(!t.contentEquals(title.getText()))title.setText(t); if(!b.contentEquals(body.getText()))body.setText(b); handler.postDelayed(this,250);}};
    /**
     * Closes only for an automatic launch, or when PilotPolicy.closable approves from the "parked"
     * flag and the time since shown. Otherwise the press is ignored.
     */
    @Override public void onBackPressed(){if(getIntent().getBooleanExtra("automatic",false)||PilotPolicy.closable(prefs.getBoolean("parked",false),shown,SystemClock.elapsedRealtime()))super.onBackPressed();}
    /**
     * Saves shown so that a recreated window keeps its original display time.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putLong("shown",shown);super.onSaveInstanceState(state);}
    /**
     * An automatic launch closes as soon as the window loses the foreground, while a manual one
     * stays.
     */
    @Override protected void onPause(){super.onPause(); if(getIntent().getBooleanExtra("automatic",false))finish();}
    /**
     * Drops any pending tick so it cannot run on a destroyed activity.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);super.onDestroy();}
    // Warning triangle drawn in a 160x148 design space.
    private static final class Warning extends View{Warning(Context c){super(c);setContentDescription("Внимание");}@Override protected void onDraw(Canvas c){super.onDraw(c);c.save();c.scale(getWidth()/160f,getHeight()/148f);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);int w=160,h=148;Path tri=new Path();tri.moveTo(80,5);tri.lineTo(157,141);tri.lineTo(3,141);tri.close();p.setShader(new LinearGradient(0,0,0,h,new int[]{0xFFFFDF3B,0xFFFFBD00},null,Shader.TileMode.CLAMP));p.setPathEffect(new CornerPathEffect(9));c.drawPath(tri,p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);p.setColor(0xFFFFE56A);c.drawPath(tri,p);p.setStyle(Paint.Style.FILL);p.setPathEffect(null);p.setColor(0xFF282413);c.drawRoundRect(w/2f-6,49,w/2f+6,99,5,5,p);c.drawCircle(80,117,7,p);c.restore();}}
}
