/*
 * Builds the dialog content as a white RelativeLayout. An OK button is pinned to the right edge
 * and centred vertically, and the given EditText stretches from the left edge up to the button,
 * also centred.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Content of A's dialog: the edit text b and, on its right, the submit button a. d and e are the
 * padding for shown and for hidden.
 */
class w extends RelativeLayout
{
    final Button a;
    final EditText b;
    final Rect d = new Rect(16, 16, 16, 16);
    final Rect e = new Rect(0, 0, 0, 0);

    public w(Context context, EditText editText)
    {
        super(context);
        setBackgroundColor(Color.WHITE);

        a = new Button(context);
        // A generated id lets the edit text's LEFT_OF rule refer to the button.
        a.setId(View.generateViewId());
        a.setText("OK");
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(a, buttonParams);

        b = editText;
        // A view may have only one parent, so the edit text is detached from any earlier one
        // before it is added here.
        if (b.getParent() != null) ((ViewGroup) b.getParent()).removeView(b);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.LEFT_OF, a.getId());
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(b, textParams);
    }
}
