package com.unity3d.player;

import android.view.ViewTreeObserver;

/**
 * Reports I's soft input area again after every global layout pass.
 */
class F implements ViewTreeObserver.OnGlobalLayoutListener
{
    final I a;

    @Override
    public void onGlobalLayout()
    {
        a.reportSoftInputArea();
    }

    F(final I owner)
    {
        a = owner;
    }
}
