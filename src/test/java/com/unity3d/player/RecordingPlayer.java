/*
 * Subclasses UnityPlayer so that each of its four report calls is kept as a short line in told,
 * which the text input tests filter and compare.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** The engine's player, keeping what the input classes tell it. */
class RecordingPlayer extends UnityPlayer
{
    final List<String> told = new ArrayList<>();

    RecordingPlayer(Context context)
    {
        super(context);
    }

    /**
     * A canceled report gains a trailing " canceled", which the tests match exactly.
     */
    @Override void reportSoftInputStr(String text, boolean canceled) { told.add("text " + text + (canceled ? " canceled" : "")); }
    @Override void reportSoftInputSelection(int start, int length) { told.add("selection " + start + " " + length); }
    @Override void reportSoftInputArea(Rect area) { told.add("area"); }
    @Override void reportSoftInputIsVisible(boolean visible) { told.add("keyboard " + visible); }
}
