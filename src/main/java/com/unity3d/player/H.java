/*
 * Text field used by I's dialog. It turns hardware keys into calls on its y and asks for the soft
 * keyboard whenever its window gains focus.
 */
package com.unity3d.player;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class H extends EditText
{
    final y a;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Cancel input
            a.a(a.a(), true);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            // Ignore the search key
            return true;
        }

        // Multi-line fields skip this branch, so Enter falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Submit input text
            if ((getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
            {
                a.a(a.a(), false);
                return true;
            }
        }

        // Escape cancels with the same call as Back, but only on key down.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Cancel input
            a.a(a.a(), true);
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Gaining window focus, as when the dialog is shown, requests focus and asks for the soft
        // keyboard on a.c.
        if (hasFocus)
        {
            // Set focus and show soft keyboard
            requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) a.a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(a.c, 0);
        }
    }

    H(final I owner, Context context, y input) {
        super(context);
        a = input;
    }
}
