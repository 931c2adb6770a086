/*
 * Registers an OrientationLockListener that records into a list through M's a together with the
 * accelerometer rotation setting, then writes that setting twice. Exactly one change must be
 * recorded: the one written before the no-argument a call.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationLockTest
{
    @Test
    public void settingChangesReachTheListenerUntilUnregistered()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> changes = new ArrayList<>();
        M watcher = new M(activity);
        watcher.a((OrientationLockListener) changes::add, Settings.System.ACCELEROMETER_ROTATION);

        // The setting is written through the activity's content resolver, and the main looper is
        // idled so anything posted to it has run before counting.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.size());

        // After this call the second write must add nothing, so the count stays at one.
        watcher.a();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.size());
    }
}
