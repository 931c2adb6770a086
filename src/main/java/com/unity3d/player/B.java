/*
 * Posted by D 400 ms after showing its view; focuses the owner's c view and shows the soft
 * keyboard for it.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class B implements Runnable
{
    final D a;

    @Override
    public void run()
    {
        a.c.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) a.a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(a.c, 0);
    }

    B(D owner)
    {
        a = owner;
    }
}
