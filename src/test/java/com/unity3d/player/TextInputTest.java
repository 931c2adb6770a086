package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest
{
    Activity activity;
    RecordingPlayer player;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new RecordingPlayer(activity);
        activity.setContentView(player);
    }

    /**
     * Sends only the ACTION_DOWN event, through onKeyPreIme, so the field sees the key before any
     * input method does.
     */
    static void press(View field, int keyCode)
    {
        field.onKeyPreIme(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Builds and configures a new I, calls d and idles the looper; callers vary only the initial
     * text and the multiline flag.
     */
    I dialogInput(String initialValue, boolean multiline)
    {
        I input = new I(activity, player);
        input.a(initialValue, 0, multiline, false, false, false, "Name", 0, false, false);
        input.d();
        shadowOf(Looper.getMainLooper()).idle();
        return input;
    }

    @Test
    public void dialogInputSubmitsTheTypedTextOnEnter()
    {
        I input = dialogInput("", false);
        assertTrue(input.g.isShowing());
        assertSame(input.c, input.g.c.b);

        // Enter in the single-line case is expected to report the typed text and stop g from
        // showing.
        input.c.append("hello");
        press(input.c, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.told.contains("text hello"));
        assertFalse(input.g.isShowing());

        // The same instance is reused with a new value; the second run must give one area report
        // per layout pass and report the new text on Enter.
        input.a("second", 0, false, false, false, false, "", 0, false, false);
        input.d();
        player.told.clear();
        player.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, player.told.stream().filter("area"::equals).count());
        press(input.c, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.told.contains("text second"));
    }

    @Test
    public void dialogInputIsCancelledByBackAndEscapeAndSubmittedByItsButton()
    {
        // Back and Escape report the text as canceled, and clicking g.c.a reports it plainly;
        // Enter in the multiline case reports nothing and leaves g showing, as the filtered list
        // of text lines shows.
        press(dialogInput("a", false).c, KeyEvent.KEYCODE_BACK);
        press(dialogInput("b", false).c, KeyEvent.KEYCODE_ESCAPE);
        dialogInput("c", false).g.c.a.performClick();
        I multiline = dialogInput("d", true);
        press(multiline.c, KeyEvent.KEYCODE_ENTER);

        assertEquals(List.of("text a canceled", "text b canceled", "text c"), player.told.stream().filter(t -> t.startsWith("text")).toList());
        assertTrue(multiline.g.isShowing());
    }

    @Test
    public void dialogInputHidesShowsAndReportsTheKeyboardArea()
    {
        I input = dialogInput("", false);
        // With a(true), g.c is expected to be invisible and the field one pixel high; a(false)
        // makes g.c visible again.
        input.a(true);
        assertEquals(View.INVISIBLE, input.g.c.getVisibility());
        assertEquals(1, input.c.getLayoutParams().height);
        input.a(false);
        assertEquals(View.VISIBLE, input.g.c.getVisibility());

        player.told.clear();
        // After clearing, one layout pass must report the keyboard state first and the area last.
        player.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("area", player.told.get(player.told.size() - 1));
        assertTrue(player.told.get(0).startsWith("keyboard "));
    }

    @Test
    public void cancelledDialogTellsItsListener()
    {
        I input = dialogInput("", false);
        boolean[] cancelled = {false};
        // Cancelling g directly must run the callback in f once the looper idles.
        input.f = () -> cancelled[0] = true;
        input.g.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void setUpAppliesLimitKeyboardTypeAndFlags()
    {
        I input = new I(activity, player);
        // Expected results: text cut to sec, hint PIN, input type number with password variation
        // and multiline, and IME options done with no extract UI.
        input.a("secret", 3, true, true, false, false, "PIN", 4, false, false);
        assertEquals("sec", input.a());
        assertEquals("PIN", input.c.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                input.c.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI, input.c.getImeOptions());

        input = new I(activity, player);
        // A null hint is accepted; these arguments must give a plain email text field with only
        // the done action, and c() must return true.
        input.a("", 0, false, false, true, false, null, 7, false, true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.c.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, input.c.getImeOptions());
        assertTrue(input.c());
    }

    @Test
    public void viewInputOpensTheKeyboardAfter400msAndSubmitsOnDone()
    {
        D input = new D(activity, player);
        input.a("abc", 0, false, false, false, false, "", 0, false, false);
        input.d();
        // After d, c is the player's first child.
        assertSame(input.c, player.getChildAt(0));
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Idling 399 ms, then 1 ms more, pins the keyboard's opening to exactly 400 ms after d.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // Selection 1 to 3 is reported as start 1 and length 2, before the text; afterwards the
        // player has no children left.
        input.c.setSelection(1, 3);
        input.c.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(List.of("selection 1 2", "text abc"), player.told.subList(player.told.size() - 2, player.told.size()));
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void viewInputCancelledByBackOrRemovedBeforeTheKeyboardOpens()
    {
        D input = new D(activity, player);
        input.a("abc", 0, false, false, false, false, "", 0, false, false);
        input.d();
        // Back before the 400 ms mark reports the text as canceled and removes the field; idling a
        // full second then shows the delayed opening never brought up the keyboard.
        press(input.c, KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("text abc canceled", player.told.get(player.told.size() - 1));
        assertEquals(0, player.getChildCount());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
