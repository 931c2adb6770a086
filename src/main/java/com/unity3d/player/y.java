package com.unity3d.player;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Text input for the player, shown by D inside the player's view or by I in a dialog. d marks it
 * hidden, e marks IME-alt input, f hears of a cancelled dialog.
 */
abstract class y
{
    // Keyboard types by the engine's inputTypeId: default, ASCII capable, numbers and punctuation,
    // URL, number pad, phone pad, name phone pad, e-mail address, account, social, search, decimal pad.
    private static final int[] INPUT_TYPES = {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
    };

    protected Context a;
    protected UnityPlayer b;
    protected EditText c;
    protected boolean d;
    protected boolean e;
    protected z f;

    public y(Context context, UnityPlayer player)
    {
        a = context;
        b = player;
        c = createEditText(this);
    }

    public String a()
    {
        return c.getText().toString();
    }

    /**
     * Hands the text to the player, then closes the input.
     */
    public void a(String text, boolean canceled)
    {
        b.reportSoftInputStr(text, canceled);
        b();
    }

    public abstract void a(boolean hidden);

    public abstract void b();

    public abstract void d();

    protected abstract EditText createEditText(y input);

    public boolean c()
    {
        return e;
    }

    public void a(String initialValue, int maxLength, boolean multiline, boolean passwordInput,
                  boolean fullScreen, boolean areaSpecified,
                  String hintText, int inputTypeId,
                  boolean shouldHide, boolean isImeAlt)
    {
        e = isImeAlt;

        setupTextInput(initialValue, maxLength, multiline, passwordInput, fullScreen, areaSpecified,
                hintText, inputTypeId);

        a(shouldHide);
    }

    protected void setupTextInput(String initialValue, int maxLength, boolean multiline,
                                  boolean passwordInput, boolean fullScreen, boolean areaSpecified,
                                  String hintText, int inputTypeId)
    {
        int type = inputTypeId >= 0 && inputTypeId < INPUT_TYPES.length ? INPUT_TYPES[inputTypeId] : INPUT_TYPES[0];
        if (multiline)
        {
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        if (passwordInput)
        {
            type = (type & ~InputType.TYPE_MASK_VARIATION)
                    | ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                    ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        c.setInputType(type);
        c.setImeOptions(EditorInfo.IME_ACTION_DONE | (fullScreen ? 0 : EditorInfo.IME_FLAG_NO_EXTRACT_UI));

        // The limit is set first, so that it also cuts the initial text; 0 means no limit.
        c.setFilters(maxLength > 0 ? new InputFilter[] { new InputFilter.LengthFilter(maxLength) } : new InputFilter[0]);
        c.setText(initialValue);
        c.setHint(hintText);
    }
}
