/*
 * Exercises two pieces of the engine side under Robolectric. A text input is opened over the
 * player, filled in and confirmed with Enter. A watcher is set on the accelerometer_rotation
 * system setting, which is then flipped to 0 and back to 1. The messages the player logged under
 * its tag are printed at the end.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part: a text input dialog over the player, and the orientation lock setting watched.
 * Run: mvn -B test -Dtest=UnityPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample
{
    @Test
    public void run()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        activity.setContentView(player);

        I input = new I(activity, player);
        input.a("", 32, false, false, false, false, "Your name", 0, false, false);
        input.d();
        // Idling the main looper runs whatever was posted to the main thread before the text is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        input.c.append("Ada Lovelace");
        input.c.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        M orientationLock = new M(activity);
        orientationLock.a((OrientationLockListener) selfChange -> System.out.println(
                "OrientationLockListener: accelerometer_rotation is now "
                        + Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1)),
                Settings.System.ACCELEROMETER_ROTATION);
        for (int value : new int[] {0, 1})
        {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
            // Idling after each write lets the change notification for that value run before the
            // next write.
            shadowOf(Looper.getMainLooper()).idle();
        }
        orientationLock.a();

        // Reads back every message logged under UnityPlayer.TAG during the run.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            System.out.println("UnityPlayer told: " + item.msg);
    }
}
