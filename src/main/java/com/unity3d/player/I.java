/*
 * Shows text input in an A dialog pinned to the bottom of the screen and reports the keyboard's
 * visibility and area to the player. a(...) must run first. It builds the dialog, sets its window
 * flags and registers F, so every layout pass calls reportSoftInputArea. d() then shows the
 * dialog, and b() removes the layout listener and dismisses it.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

class I extends y
{
    A g;
    private F layoutListener;

    @Override
    public void a(boolean hidden)
    {
        // A.dispatchTouchEvent reads d to swallow touches while the view is hidden.
        d = hidden;
        g.a(hidden);
    }

    protected void reportSoftInputArea()
    {
        if (g.isShowing())
        {
            A dialog = g;
            Rect visibleFrame = new Rect();
            dialog.b.getWindowVisibleDisplayFrame(visibleFrame);
            int[] location = new int[2];
            dialog.b.getLocationOnScreen(location);
            // Keyboard visibility is judged from the visible frame. Take a player and display both
            // 2000 px high and an input view 100 px high. With no keyboard the frame is 2000,
            // giving y 1900 and area height 100, which equals 0 + 100, so the keyboard counts as
            // not visible. With an 800 px keyboard the frame is 1200, giving y 1100 and area
            // height 900, so it counts as visible.
            Point areaPosition = new Point(visibleFrame.left - location[0],
                    visibleFrame.height() - dialog.c.getHeight());
            Point displaySize = new Point();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(displaySize);
            int playerHeight = dialog.b.getHeight();
            int heightDifference = playerHeight - displaySize.y;
            int areaHeight = playerHeight - areaPosition.y;
            if (areaHeight != heightDifference + dialog.c.getHeight())
            {
                dialog.b.reportSoftInputIsVisible(true);
            }
            else
            {
                dialog.b.reportSoftInputIsVisible(false);
            }
            // The Rect's right and bottom slots carry the view width and the area height.
            Rect r = new Rect(areaPosition.x, areaPosition.y, dialog.c.getWidth(), areaHeight);
            b.reportSoftInputArea(r);
        }
    }

    public I(Context context, UnityPlayer player)
    {
        super(context, player);
    }

    @Override
    public void a(String initialValue, int maxLength, boolean multiline, boolean passwordInput,
                  boolean fullScreen, boolean areaSpecified,
                  String hintText, int inputTypeId,
                  boolean shouldHide, boolean isImeAlt)
    {
        g = new A(a, b);
        A dialog = g;
        dialog.d = this;
        Window dialogWindow = dialog.getWindow();
        // Window features must be requested before content is set, which createSoftInputView does
        // below.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.c = dialog.createSoftInputView(c);

        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (!isImeAlt) {
            // Let touches outside the dialog pass through to the game
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Lets the dialog receive ACTION_OUTSIDE events, which A.dispatchTouchEvent checks.
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        dialog.a(shouldHide);

        // Asks for the soft keyboard to be shown when the dialog's window gains focus.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        e = isImeAlt;

        setupTextInput(initialValue, maxLength, multiline, passwordInput, fullScreen, areaSpecified,
                hintText, inputTypeId);

        d = shouldHide;
        g.a(shouldHide);

        // b() removes this layout listener again.
        layoutListener = new F(this);
        b.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        c.requestFocus();

        g.setOnCancelListener(new G(this));
    }

    @Override
    public void b()
    {
        b.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        g.dismiss();
    }

    @Override
    public void d()
    {
        g.show();
    }

    @Override
    protected EditText createEditText(y input)
    {
        return new H(this, a, input);
    }
}
