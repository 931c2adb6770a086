package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

/**
 * Shows the input as a view inside b instead of a dialog. Once shown, d() does nothing until b()
 * removes it.
 */
class D extends y
{
    private boolean shown = false;
    private Handler handler;
    private Runnable showKeyboard;

    @Override
    public void b()
    {
        if (handler != null && showKeyboard != null)
        {
            // Cancels a keyboard request still pending from d(), so it cannot fire after the view
            // is removed.
            handler.removeCallbacks(showKeyboard);
        }
        b.removeView(c);
        shown = false;
    }

    @Override
    public void d()
    {
        if (shown)
        {
            return;
        }

        // Set focus and show soft keyboard
        b.addView(c);
        b.bringChildToFront(c);
        c.setVisibility(View.VISIBLE);
        c.requestFocus();

        // Show the soft keyboard after a delay
        showKeyboard = new B(this);
        handler = new Handler(Looper.getMainLooper());
        // The keyboard opens 400 ms after the view is added, on the main thread.
        handler.postDelayed(showKeyboard, 400 /* timeout, ms */);

        shown = true;
    }

    @Override
    public void a(boolean hidden)
    {
        d = hidden;

        int visibility = d ? View.INVISIBLE : View.VISIBLE;
        c.setVisibility(visibility);

        c.invalidate();
        c.requestLayout();
    }

    public D(Context context, UnityPlayer player)
    {
        super(context, player);
    }

    @Override
    public boolean c()
    {
        return false;
    }

    @Override
    protected EditText createEditText(y input)
    {
        return new C(this, a, input);
    }
}
