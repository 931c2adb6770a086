/*
 * Watches one system setting for changes through an L observer. a(K, String) registers the
 * observer with descendant URIs included and callbacks on the main looper. a() unregisters it and
 * clears the field, so a later a() with nothing registered does nothing.
 */
package com.unity3d.player;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

class M
{

    private Context context;
    private L observer;

    public void a() {

        if (observer != null)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    public void a(K listener, String settingName) {

        observer = new L(this, new Handler(Looper.getMainLooper()), listener);

        Uri uri = Settings.System.getUriFor(settingName);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(uri, true, observer);
    }

    public M(Context context)
    {
        this.context = context;
    }
}
