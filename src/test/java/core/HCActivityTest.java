/*
 * Drives the activity's input glue with the native calls recorded by shadows. It covers typed
 * characters and Enter or Delete keys, flagged keys and obscured touches, soft keyboard show and
 * hide, RBEditText's input connection on a Kindle-like model, and the one-time GL overlay. Each
 * test starts a fresh GoogleLaunchActivity through setup and looks up the edittext from its
 * layout.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;
import com.zalvaza.hobbyfarmshow2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CoreShadows.ShadowHCCore.class, CoreShadows.ShadowHCActivity.class})
public class HCActivityTest {
    private GoogleLaunchActivity activity;
    private EditText edittext;

    @Before
    public void start() {
        CoreShadows.reset();
        activity = Robolectric.buildActivity(GoogleLaunchActivity.class).setup().get();
        edittext = activity.findViewById(R.id.edittext);
    }

    // Runs whatever is queued on the main looper, such as work posted while the calls were
    // handled, before asserting.
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedCharactersAndEnterDeleteKeysGoToTheCore() {
        edittext.append("a");
        edittext.append("b");
        // Each append is passed on as PutChar and then clears the field, so it ends empty.
        assertEquals("", edittext.getText().toString());

        edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter also hides the keyboard, and idling lets that finish.
        idle();
        assertEquals("[PutChar a, PutChar b, Key " + KeyEvent.KEYCODE_DEL + ", Key " + KeyEvent.KEYCODE_ENTER + "]",
                CoreShadows.told.toString());
        // Hiding the keyboard leaves the field disabled.
        assertFalse(edittext.isEnabled());
    }

    @Test
    public void keysWithFlagBitOneAndObscuredTouchesAreNotPassed() {
        // The last constructor argument is the flags; value 1 is FLAG_WOKE_HERE, so onKey and
        // onKeyDown must both drop this event.
        KeyEvent flagged = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, 1);
        edittext.dispatchKeyEvent(flagged);
        activity.onKeyDown(KeyEvent.KEYCODE_A, flagged);
        // Only this unflagged key-up is expected to reach Key.
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // This plain touch is passed on as Touch; the next one carries FLAG_WINDOW_IS_OBSCURED and
        // must be dropped.
        activity.onTouchEvent(touch);
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pointer, coords, 0, 0, 1f, 1f, 0, 0, 0,
                MotionEvent.FLAG_WINDOW_IS_OBSCURED));
        assertEquals("[Key " + KeyEvent.KEYCODE_A + ", Touch]", CoreShadows.told.toString());
    }

    @Test
    public void keyboardShowEnablesTheFieldAndHideDisablesItAndTellsTheCore() {
        InputMethodManager inputMethods = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard();
        idle();
        assertTrue(edittext.isEnabled());
        assertTrue(edittext.hasFocus());
        assertTrue(shadowOf(inputMethods).isSoftInputVisible());

        activity.hideKeyboard();
        idle();
        assertFalse(edittext.isEnabled());
        assertFalse(shadowOf(inputMethods).isSoftInputVisible());
        // Only the hide result, false, is recorded; the show call adds nothing to told here.
        assertEquals("[KeyboardChanged false]", CoreShadows.told.toString());
    }

    @Test
    public void kindleInputWritesComposingTextIntoTheFieldAndCommitReplacesIt() {
        // Set before the field and its input connection are made, so both see this model.
        ShadowBuild.setModel("KFTEST");
        RBEditText field = new RBEditText(activity);
        InputConnection connection = field.onCreateInputConnection(new EditorInfo());

        // A second composing text replaces the first rather than appending to it.
        connection.setComposingText("h", 1);
        connection.setComposingText("he", 1);
        assertEquals("he", field.getText().toString());
        // Committing replaces the composing text with the committed text.
        connection.commitText("help", 1);
        assertEquals("help", field.getText().toString());
        connection.setComposingText("x", 1);
        // An empty composing text removes the pending x and keeps the earlier commit.
        connection.setComposingText("", 1);
        assertEquals("help", field.getText().toString());
        field.setSelection(0);
        // An empty commit with the cursor at 0 changes nothing.
        connection.commitText("", 1);
        assertEquals("help", field.getText().toString());
    }

    @Test
    public void showGLBuildsTheGameViewAndOverlayOnce() {
        // The first call builds a RelativeLayout with RBView at index 0 and the edittext moved in
        // at index 1, one pixel high.
        activity.showGL();
        idle();
        ViewGroup layout = activity.getMainLayout();
        assertTrue(layout instanceof RelativeLayout);
        assertTrue(layout.getChildAt(0) instanceof RBView);
        assertSame(edittext, layout.getChildAt(1));
        assertEquals(1, edittext.getLayoutParams().height);

        // A second call keeps the same layout with its two children, because the view already
        // exists.
        activity.showGL();
        idle();
        assertSame(layout, activity.getMainLayout());
        assertEquals(2, layout.getChildCount());

        // setSurfaceParam acts only once the view exists, which the earlier showGL ensured.
        activity.setSurfaceParam();
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN, layout.getChildAt(0).getSystemUiVisibility());
    }
}
