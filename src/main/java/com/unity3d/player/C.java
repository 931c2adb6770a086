package com.unity3d.player;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Edit text used by D. Handled keys are consumed here, so the input method never sees them.
 */
class C extends EditText
{
    final D b;
    final y a;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Cancel input
            b.a(b.a(), true);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            // Ignore the search key
            return true;
        }

        // Only key-down counts, so one press submits once. In multi-line input, Enter falls
        // through to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Submit input text
            if ((getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
            {
                a.a(a.a(), false);
                return true;
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode)
    {
        // super is not called, so every editor action except DONE is ignored.
        if (actionCode == EditorInfo.IME_ACTION_DONE)
        {
            // Submit input text
            a.a(a.a(), false);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);

        // Reported as start and length. For example, a selection from 3 to 7 gives 3 and 4.
        // EditText's constructor already calls this, before a is set.
        if (a != null)
            a.b.reportSoftInputSelection(selStart, selEnd - selStart);
    }

    C(final D owner, Context context, y input) {
        super(context);
        b = owner;
        a = input;
    }
}
