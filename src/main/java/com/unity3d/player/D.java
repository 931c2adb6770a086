package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

/**
 * Shows the input as a view inside b instead of a dialog. g marks it as shown, so d() does nothing
 * until b() clears it.
 */
class D extends y
{
    private boolean g = false;
    private Handler h;
    private Runnable i;

    @Override
    public void b()
    {
        if (h != null && i != null)
        {
            // Cancels a keyboard request still pending from d(), so it cannot fire after the view
            // is removed.
            h.removeCallbacks(i);
        }
        b.removeView(c);
        g = false;
    }

    @Override
    public void d()
    {
        if (g)
        {
            return;
        }

        // Set focus and show soft keyboard
        b.addView(c);
        b.bringChildToFront(c);
        c.setVisibility(View.VISIBLE);
        c.requestFocus();

        // Show the soft keyboard after a delay
        i = new B(this);
        h = new Handler(Looper.getMainLooper());
        // The keyboard opens 400 ms after the view is added, on the main thread.
        h.postDelayed(i, 400 /* timeout, ms */);

        g = true;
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
