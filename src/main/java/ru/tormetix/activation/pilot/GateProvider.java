/*
 * Serves the status that ActivationClient.poll saved in "server_status" to other apps through
 * ContentProvider.call with method "status". The caller's UID is checked before the method name,
 * so a foreign caller gets SecurityException even for an unknown method. If the store package
 * cannot be resolved, its UID stays -1 and matches no caller. A blocked state saved without a
 * title or body falls back to the built-in Russian defaults. Every table-style operation throws,
 * so the provider offers no way to read rows or change the status.
 */
package ru.tormetix.activation.pilot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

/**
 * known is true only for "blocked" or "active", and any other stored value reads as unknown. Title
 * and body are returned only when blocked.
 */
public final class GateProvider extends ContentProvider {
    /**
     * No setup is needed, because each call reads the preferences on demand.
     */
    @Override public boolean onCreate(){return true;}
    // Only root, shell, this app and the store app may read the verified status.
    @Override public Bundle call(String method,String arg,Bundle extras){int uid=Binder.getCallingUid(); int store=-1; try{store=getContext().getPackageManager().getPackageUid("ru.tormetix.store",0);}catch(Exception ignored){} if(uid!=android.os.Process.ROOT_UID&&uid!=android.os.Process.SHELL_UID&&uid!=android.os.Process.myUid()&&uid!=store)throw new SecurityException("Store only"); if(!"status".equals(method))throw new IllegalArgumentException("Read only"); SharedPreferences p=getContext().getSharedPreferences("server_status",Context.MODE_PRIVATE); String state=p.getString("verified_state","unknown"); var out=new Bundle(); out.putBoolean("known","blocked".equals(state)||"active".equals(state)); out.putBoolean("blocked","blocked".equals(state)); if("blocked".equals(state)){out.putString("title",p.getString("title","АКТИВАЦИЯ ЗАБЛОКИРОВАНА")); out.putString("body",p.getString("body","Свяжитесь с вашим русификатором"));} return out;}
    /**
     * Rows are never served; only call() returns data.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){throw new UnsupportedOperationException();}
    /**
     * Returns null because no URI maps to data.
     */
    @Override public String getType(Uri uri){return null;}
    /**
     * Writes are rejected, as is the case with delete and update below.
     */
    @Override public Uri insert(Uri uri, ContentValues values){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri, ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
}
