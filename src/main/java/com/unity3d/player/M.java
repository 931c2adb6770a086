package com.unity3d.player;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches one system setting. a(K, String) registers the observer and a() unregisters it.
 */
class M
{

    private Context a;
    private L b;

    public void a() {

        if (b != null)
        {
            a.getContentResolver().unregisterContentObserver(b);
            b = null;
        }
    }

    /**
     * Call a() before registering again, because only the latest observer is kept for
     * unregistering.
     */
    public void a(K listener, String settingName) {

        b = new L(this, new Handler(Looper.getMainLooper()), listener);

        Uri uri = Settings.System.getUriFor(settingName);
        ContentResolver contentResolver = a.getContentResolver();
        // true also reports changes to URIs beneath this setting's URI.
        contentResolver.registerContentObserver(uri, true, b);
    }

    public M(Context context)
    {
        this.a = context;
    }
}
