/*
 * Checks the text field the engine creates in the activity's layout: its starting text, margin,
 * colour and length limit, and the onTextEntered lines it sends. field() finds the view and
 * create() builds one on the game thread and waits for it. Typed text is reported as not final;
 * Done, a touch outside, or forced removal report the final text once and remove the field.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.evriren.AMTRoot;
import com.evriren.MyTextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's text entry field. */
@RunWith(RobolectricTestRunner.class)
public class TextFieldTest {
    /**
     * Returns the first MyTextField among myLayout's direct children, or null when none is there.
     */
    private static MyTextField field(TAActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.myLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof MyTextField) {
                return (MyTextField) layout.getChildAt(i);
            }
        }
        return null;
    }

    private static MyTextField create(TAActivity activity, String text, int maxLen, int destId) {
        // The field is created on the game thread; 40 comes back as the left margin, and colour
        // 0x112233 comes back with full alpha.
        Engine.onGameThread(() -> AMTRoot.createTextField(40, 50, 300, 60, "none", 24, maxLen, text, 0x112233, destId, 0, false, false, false, false));
        Engine.until("the text field", () -> field(activity) != null);
        // Lets pending work finish before the field is handed back.
        Engine.run(300);
        return field(activity);
    }

    @Test
    public void typedTextAndDoneReachTheEngine() {
        TAActivity activity = Engine.start().get();
        MyTextField field = create(activity, "Player", 20, 7);
        assertEquals("Player", field.getText().toString());
        assertEquals(40, ((RelativeLayout.LayoutParams) field.getLayoutParams()).leftMargin);
        assertEquals(0xFF112233, field.getCurrentTextColor());

        field.setText("Hero");
        // Typed text is reported with false; Done then reports it with true.
        Engine.await("onTextEntered Hero 7 false");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Engine.await("onTextEntered Hero 7 true");
        assertNull(field(activity));
        // The final line must still appear exactly once after more time has passed.
        Engine.run(100);
        assertEquals(1, Engine.lines("onTextEntered Hero 7 true").size());
    }

    @Test
    public void touchOutsideOrForcedRemovalEndsTheFieldAndMaxLenHolds() {
        TAActivity activity = Engine.start().get();
        MyTextField field = create(activity, "abc", 5, 3);
        field.setText("abcdefgh");
        // The limit of 5 cuts "abcdefgh" to "abcde".
        assertEquals("abcde", field.getText().toString());

        // Robolectric keeps its own record of the activity's focus; on Android it is the field.
        assertTrue(field.isFocused());
        shadowOf(activity).setCurrentFocus(field);
        long now = SystemClock.uptimeMillis();
        // A touch at (45, 55), near the field's given corner, keeps it; one at (1000, 700) ends it
        // with the final text.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 45, 55, 0));
        assertEquals(field, field(activity));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 700, 0));
        Engine.await("onTextEntered abcde 3 true");
        assertNull(field(activity));

        create(activity, "xyz", 5, 4);
        // Forced removal also reports the current text as final.
        AMTRoot.removeTextFieldForced();
        Engine.await("onTextEntered xyz 4 true");
        assertNull(field(activity));
    }
}
