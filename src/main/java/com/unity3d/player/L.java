/*
 * Content observer that forwards each change notification, with its selfChange flag, to the
 * listener. The listener must be an OrientationLockListener, or the cast in onChange throws
 * ClassCastException.
 */
package com.unity3d.player;

import android.database.ContentObserver;
import android.os.Handler;

class L extends ContentObserver
{
    private K listener;

    @Override
    public boolean deliverSelfNotifications()
    {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange)
    {
        if (listener != null)
        {
            ((OrientationLockListener) listener).a(selfChange);
        }
    }

    public L(M owner, Handler handler, K listener) {
        super(handler);
        this.listener = listener;
    }
}
