package com.unity3d.player;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

class A extends Dialog implements android.view.View.OnClickListener
{
    protected Context a = null;
    protected UnityPlayer b = null;
    protected w c = null;
    protected y d = null;

    public A(Context parent, UnityPlayer player)
    {
        super(parent);
        a = parent;
        b = player;
    }

    protected w createSoftInputView(EditText editText)
    {
        w softInputView = new w(a, editText);

        // Clicks on the view's a child reach onClick below.
        softInputView.a.setOnClickListener(this);

        setContentView(softInputView);
        return softInputView;
    }

    public void a(boolean hidden)
    {
        w softInputView = this.c;
        if (hidden)
        {
            // Make internal text edit view 1x1 pixels to hide it
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)softInputView.b.getLayoutParams();
            rl.height = 1;
            softInputView.b.setLayoutParams(rl);

            rl = (RelativeLayout.LayoutParams)softInputView.a.getLayoutParams();
            rl.height = 1;
            softInputView.a.setLayoutParams(rl);

            softInputView.setPadding(softInputView.e.left, softInputView.e.top,
                    softInputView.e.right, softInputView.e.bottom);

            softInputView.setVisibility(View.INVISIBLE);
        }
        else
        {
            softInputView.setVisibility(View.VISIBLE);
            softInputView.setPadding(softInputView.d.left, softInputView.d.top,
                    softInputView.d.right, softInputView.d.bottom);

            // Restore internal text edit view height
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)softInputView.b.getLayoutParams();
            rl.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            softInputView.b.setLayoutParams(rl);

            rl = (RelativeLayout.LayoutParams)softInputView.a.getLayoutParams();
            rl.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            softInputView.a.setLayoutParams(rl);
        }

        // Both branches change layout params and padding, so a redraw and a new layout pass are
        // requested.
        softInputView.invalidate();
        softInputView.requestLayout();
    }

    public boolean dispatchTouchEvent(MotionEvent e)
    {
        if (!d.c() && (e.getAction() == MotionEvent.ACTION_OUTSIDE || d.d))
        {
            return true;
        }

        return super.dispatchTouchEvent(e);
    }

    public void onClick(View view)
    {
        // Makes the same call that H makes on Enter or Done, with false as the second argument.
        d.a(d.a(), false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
