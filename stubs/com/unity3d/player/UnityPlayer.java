/*
 * Stand-in for the Unity engine's player view, which the real engine supplies in a game; it is
 * left out of the jar. It only logs what the soft input classes tell it.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context)
    {
        super(context);
    }

    void reportSoftInputStr(String text, boolean canceled)
    {
        Log.i(TAG, "text [" + text + "] canceled " + canceled);
    }

    void reportSoftInputSelection(int start, int length)
    {
        Log.i(TAG, "selection " + start + " length " + length);
    }

    void reportSoftInputArea(Rect area)
    {
        Log.i(TAG, "area " + area.left + "," + area.top + " size " + area.right + "x" + area.bottom);
    }

    void reportSoftInputIsVisible(boolean visible)
    {
        Log.i(TAG, "keyboard visible " + visible);
    }
}
