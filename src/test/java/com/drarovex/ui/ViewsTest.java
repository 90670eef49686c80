/*
 * Tests TextField and TextView in a key Window that is created with id 1 before every test. Views
 * are built on the main thread through onMain, added to the activity, and must end up under the
 * key window's decor view. Calls to native are checked in the told messages. refuse(name) makes
 * native answer no, refuse("") restores yes, and count tallies messages by prefix. The TextField
 * tests cover its setters, the left and right view modes, the begin and end editing handshake, and
 * typing through an InputConnection. The TextView test covers editing and selection.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.drarovex.AppTest;
import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ViewsTest extends AppTest {
    private VerdeActivity activity;

    @Before
    public void window() throws Exception {
        activity = launch();
        // Every test needs a key window, because show checks that each view's root is that
        // window's decor view.
        onMain(() -> Window.create(activity, 1).makeKeyAndVisible());
    }

    /** Created on the main thread and put into the key window, as the native side does. */
    private <T extends View> T show(java.util.concurrent.Callable<T> create) throws Exception {
        T view = onMain(create);
        ViewGroup.LayoutParams frame = view.getLayoutParams();
        // -1 is MATCH_PARENT in both directions, used only when the view brought no frame of its
        // own.
        activity.addContentView(view, frame != null ? frame : new ViewGroup.LayoutParams(-1, -1));
        // An empty main-thread task lets earlier queued work run before the root view is read.
        onMain(() -> { });
        // It is not enough for the view to sit in the activity: its root must be the key window
        // dialog's decor view.
        assertSame(Window.getKeyWindowDialog().getWindow().getDecorView(), view.getRootView());
        return view;
    }

    private static long count(String start) {
        // A prefix may include the answer, as in "shouldBeginEditing(7) -> no", so only replies of
        // that kind are counted.
        return told().stream().filter(message -> message.startsWith(start)).count();
    }

    private static KeyEvent up(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void textFieldShowsWhatItIsGiven() throws Exception {
        TextField field = show(() -> TextField.create(activity, 7, new RectF(10, 20, 310, 60)));
        TextField.TextFieldLayer layer = field.getLayer();
        // The rect runs from x 10 to x 310, so the width is 310 - 10 = 300.
        assertEquals(300, field.getLayoutParams().width);
        onMain(() -> {
            // Each row gives the old text, the new text and the expected cursor. The cursor lands
            // after the changed part: "hello" to "help" keeps "hel" and puts "p" in place of "lo",
            // so 3 + 1 = 4, while "abc" to "xbc" swaps index 0 and gives 1.
            String[][] cursor = {{"", "abc", "3"}, {"hello", "help", "4"}, {"hello", "he", "2"}, {"abc", "xbc", "1"}};
            for (String[] c : cursor) {
                field.setText(c[0]);
                field.setText(c[1]);
                assertEquals(c[1], field.getText());
                assertEquals(Integer.parseInt(c[2]), layer.getSelectionStart());
            }
            // Setting text from code neither asks native nor tells it.
            assertEquals(0, count("shouldChangeCharactersInRange") + count("textDidChange"));
            field.setPlaceholder("name");
            field.setFont(Typeface.MONOSPACE, 20);
            field.setTextColor(Color.BLUE);
            field._setBackgroundColor(Color.RED);
            assertEquals("name", layer.getHint().toString());
            assertEquals(20, layer.getTextSize(), 0);
            assertSame(Typeface.MONOSPACE, layer.getTypeface());
            assertEquals(Color.BLUE, layer.getCurrentTextColor());
            assertEquals(Color.RED, ((ColorDrawable) field.getBackground()).getColor());
            // The colour goes on the field itself, so the inner layer has no background.
            assertNull(layer.getBackground());

            field.setSecureTextEntry(true);
            // Secure entry forces the default typeface on the layer.
            assertSame(Typeface.DEFAULT, layer.getTypeface());
            field.setFont(Typeface.SERIF, 20);
            assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, layer.getInputType() & InputType.TYPE_MASK_VARIATION);
            assertNotSame(Typeface.SERIF, layer.getTypeface());
            // While secure, a new font is remembered by the field and returned by getFont, but the
            // layer does not get it.
            assertSame(Typeface.SERIF, field.getFont());
            field.setSecureTextEntry(false);
            // Turning secure entry off leaves the visible-password variation, not plain text.
            assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, layer.getInputType() & InputType.TYPE_MASK_VARIATION);
            field.setKeyboardType(InputType.TYPE_CLASS_NUMBER);
            // The keyboard type replaces the whole input type rather than being OR-ed in.
            assertEquals(InputType.TYPE_CLASS_NUMBER, layer.getInputType());

            // The pairs are alignment code and expected gravity. Codes 1 and 2 give center and
            // right, and both 0 and the unknown 5 give left.
            int[][] alignments = {{1, Gravity.CENTER_HORIZONTAL}, {2, Gravity.RIGHT}, {0, Gravity.LEFT}, {5, Gravity.LEFT}};
            for (int[] alignment : alignments) {
                field.setTextAlignment(alignment[0]);
                assertEquals(alignment[1], layer.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            }
            return null;
        });
    }

    @Test
    public void sideViewsShowOnlyInModeAlways() throws Exception {
        TextField field = show(() -> TextField.create(activity, 7));
        LinearLayout layout = (LinearLayout) field.getChildAt(0);
        View left = onMain(() -> new View(activity, 8));
        View right = onMain(() -> new View(activity, 9));
        View other = onMain(() -> new View(activity, 10));
        // Each step is {operation, argument}. Operation 0 does nothing, 1 sets the left mode, 2
        // sets the right mode, and 3 replaces the left view, with 1 meaning other and 0 meaning
        // null. Traced: left mode 3 shows L, mode 1 keeps L, right mode 3 adds R, mode 2 keeps it,
        // mode 0 drops it, then swapping in other gives B and null leaves only F.
        int[][] steps = {{0, 0}, {1, 3}, {1, 1}, {2, 3}, {2, 2}, {2, 0}, {3, 1}, {3, 0}};
        // One letter per child of the layout, in order: L left, R right, B other, F the text
        // layer.
        String[] shown = {"F", "LF", "LF", "LFR", "LFR", "LF", "BF", "F"};
        onMain(() -> {
            field.setLeftView(left);
            field.setRightView(right);
        });
        for (int i = 0; i < steps.length; i++) {
            int[] step = steps[i];
            onMain(() -> {
                if (step[0] == 1) {
                    field.setLeftViewMode(step[1]);
                } else if (step[0] == 2) {
                    field.setRightViewMode(step[1]);
                } else if (step[0] == 3) {
                    field.setLeftView(step[1] == 1 ? other : null);
                }
            });
            StringBuilder children = new StringBuilder();
            for (int child = 0; child < layout.getChildCount(); child++) {
                android.view.View view = layout.getChildAt(child);
                children.append(view == left ? "L" : view == right ? "R" : view == other ? "B" : view == field.getLayer() ? "F" : "?");
            }
            assertEquals(shown[i], children.toString());
            // The same layout stays as the field's first child through every change.
            assertSame(layout, field.getChildAt(0));
        }
        // Two entries are expected under the TextField tag, and exactly two steps use modes 1 and
        // 2, which leave the layout as it was.
        assertEquals(2, ShadowLog.getLogsForTag("TextField").size());
    }

    private void beginEditing(TextField field) throws Exception {
        onMain(field::becomeFirstResponder);
        // Advances 100 ms so any delayed focus work runs, then drains the main thread.
        idleFor(100);
        onMain(() -> { });
    }

    @Test
    public void textFieldEditsOnlyWhenNativeAgrees() throws Exception {
        TextField field = show(() -> TextField.create(activity, 7));
        TextField.TextFieldLayer layer = field.getLayer();
        refuse("shouldBeginEditing");
        beginEditing(field);
        assertFalse(layer.isFirstResponder());
        // A refused begin must ask native exactly once and leave the layer unfocused.
        assertEquals(1, count("shouldBeginEditing(7) -> no"));

        refuse("");
        beginEditing(field);
        assertTrue(layer.isFirstResponder());
        assertEquals(1, count("shouldBeginEditing(7) -> yes"));
        assertTrue(told("didBeginEditing(7)"));
        onMain(field::resignFirstResponder);
        assertFalse(layer.isFirstResponder());
        // false here marks an end by resigning; the Done action below ends with true.
        assertTrue(told("didEndEditing(7, false)"));
    }

    @Test
    public void typingIsAskedOfNative() throws Exception {
        TextField field = show(() -> TextField.create(activity, 7));
        TextField.TextFieldLayer layer = field.getLayer();
        beginEditing(field);
        InputConnection input = onMain(() -> layer.onCreateInputConnection(new EditorInfo()));
        onMain(() -> input.commitText("ab", 1));
        assertEquals("ab", field.getText());
        // With an empty selection at 0, committing "ab" asks for range 0..0.
        assertTrue(told("shouldChangeCharactersInRange(7, 0, 0, ab) -> yes"));
        assertEquals(1, count("textWillChange(7)"));
        assertEquals(1, count("textDidChange(7)"));

        refuse("shouldChangeCharactersInRange");
        onMain(() -> input.commitText("c", 1));
        // A refused change leaves the text as it was.
        assertEquals("ab", field.getText());
        refuse("");
        // The key-up adds "c" to make "abc". The cursor is then set to 2 and Delete removes "b",
        // giving "ac" with the cursor at 1.
        onMain(() -> input.sendKeyEvent(up(KeyEvent.KEYCODE_C)));
        onMain(() -> layer.setSelection(2));
        onMain(() -> input.sendKeyEvent(up(KeyEvent.KEYCODE_DEL)));
        assertEquals("ac", field.getText());
        assertEquals(1, layer.getSelectionStart());
        onMain(() -> layer.setSelection(0, 2));
        onMain(() -> input.commitText("z", 1));
        // Selecting 0..2 and committing "z" asks about that range and replaces "ac".
        assertTrue(told("shouldChangeCharactersInRange(7, 0, 2, z) -> yes"));
        onMain(() -> input.sendKeyEvent(up(KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("z", field.getText());

        refuse("shouldReturn");
        // Enter is consumed even when native refuses shouldReturn.
        assertTrue(onMain(() -> layer.onKey(layer, KeyEvent.KEYCODE_ENTER, up(KeyEvent.KEYCODE_ENTER))));
        onMain(() -> layer.onEditorAction(EditorInfo.IME_ACTION_DONE));
        // A refused Done keeps focus and sends no didEndEditing.
        assertTrue(layer.isFirstResponder());
        assertEquals(0, count("didEndEditing"));
        refuse("");
        onMain(() -> layer.onEditorAction(EditorInfo.IME_ACTION_DONE));
        assertFalse(layer.isFirstResponder());
        assertEquals(1, count("didEndEditing"));
        assertTrue(told("didEndEditing(7, true)"));

        beginEditing(field);
        refuse("shouldEndEditing");
        // Back before the IME asks shouldEndEditing, and a refusal keeps the field focused.
        onMain(() -> layer.onKeyPreIme(KeyEvent.KEYCODE_BACK, up(KeyEvent.KEYCODE_BACK)));
        assertTrue(layer.isFirstResponder());
        refuse("");
        onMain(() -> layer.onKeyPreIme(KeyEvent.KEYCODE_BACK, up(KeyEvent.KEYCODE_BACK)));
        assertFalse(layer.isFirstResponder());
        assertTrue(told("didEndEditing(7, false)"));

        onMain(() -> field.setSecureTextEntry(true));
        long asked = count("shouldChangeCharactersInRange");
        onMain(() -> input.commitText("d", 1));
        assertEquals(asked + 1, count("shouldChangeCharactersInRange"));
        String typed = field.getText();
        // In secure mode only the presence of "d" is checked, not the whole text.
        assertTrue(typed.contains("d"));
        refuse("shouldChangeCharactersInRange");
        onMain(() -> input.commitText("e", 1));
        // A refused change in secure mode also leaves the text untouched.
        assertEquals(typed, field.getText());
    }

    @Test
    public void textViewTellsNativeOfEditsAndSelection() throws Exception {
        TextView view = show(() -> TextView.create(activity, 9, new RectF(0, 0, 300, 200)));
        // The TextView's first child is the EditText that does the editing.
        android.widget.EditText text = (android.widget.EditText) view.getChildAt(0);
        onMain(() -> {
            // attached again, as when a layout is rebuilt
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            parent.addView(view);
            view.setText("hi");
            view.setFont(Typeface.SERIF, 30);
            view.setTextColor(Color.GREEN);
            view._setBackgroundColor(Color.YELLOW);
            view.setSelection(0, 1);
            view.setEditable(false);
            // Turning editing off makes the EditText unfocusable; turning it back on restores
            // that, as checked below.
            assertFalse(text.isFocusable());
            view.setEditable(true);
            return null;
        });
        assertEquals("hi", view.getText());
        assertEquals(30, text.getTextSize(), 0);
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) text.getBackground()).getColor());
        assertTrue(text.isFocusable());
        assertTrue(told("textShouldChange(9, hi, 0, 2) -> yes"));
        // The old text is empty at this point, which is why the second field of the message is
        // blank.
        assertTrue(told("textWillChange(9, , 0, 0, 2)"));
        assertEquals(1, count("textDidChange(9, hi)"));
        assertTrue(told("selectionChange(9, 0, 1)"));

        // A touch release at (5, 5) begins editing and focuses the EditText.
        onMain(() -> text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0)));
        assertTrue(told("didBeginEditing"));
        assertTrue(text.isFocused());
        onMain(() -> text.getText().insert(2, "!"));
        refuse("textShouldChange");
        // Once refused, "?" is not inserted, so the text stays "hi!".
        onMain(() -> text.getText().insert(3, "?"));
        assertEquals("hi!", view.getText());
        assertTrue(told("textDidChange(9, hi!)"));
        assertTrue(text.isCursorVisible());
        // Back before the IME ends editing and hides the cursor.
        onMain(() -> text.onKeyPreIme(KeyEvent.KEYCODE_BACK, up(KeyEvent.KEYCODE_BACK)));
        assertFalse(text.isCursorVisible());
    }
}
