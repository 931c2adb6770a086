/*
 * Cancel listener for I's dialog. On cancel it calls a() on the owner's f field, and does nothing
 * when f is null.
 */
package com.unity3d.player;

import android.content.DialogInterface;

class G implements DialogInterface.OnCancelListener
{
    final I a;

    @Override
    public void onCancel(DialogInterface dialog)
    {
        z listener = a.f;
        if (listener != null)
        {
            listener.a();
        }
    }

    G(final I owner)
    {
        a = owner;
    }
}
