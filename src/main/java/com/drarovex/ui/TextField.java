/*
 * Hosts an Android EditText for a native object, identified by the int handle passed to the
 * constructors, inside a horizontal LinearLayout with optional left and right views. User edits
 * reach the text through three paths: KeyInputConnection for IME keys, onKey for hardware keys,
 * and EditFilter for everything else. Each path asks native shouldChangeCharactersInRange and
 * sends textWillChange before the text changes, and afterTextChanged later reports textDidChange.
 * Focus is modelled as a first-responder flag on the inner layer. Touches ask native
 * shouldBeginEditing, and focus changes drive becomeFirstResponder and resignFirstResponder, which
 * show or hide the soft keyboard and send didBeginEditing or didEndEditing. The layer and its
 * filter share the mTextChanging flag, so programmatic text changes bypass the native callbacks.
 */
package com.drarovex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarovex.activity.VerdeActivity;

/**
 * Every native callback takes the handle from object(). The inner layer reaches those callbacks
 * through its owner reference, so it must be built with this field as its owner.
 */
class TextField extends Control
{
    private static final String TAG = "TextField";
    private static final boolean LOGGING = false;

    private Typeface mTypeface = Typeface.DEFAULT;
    private int mTextColor = Color.BLACK;
    /**
     * The EditText that is actually shown; it is created once in init and placed between the
     * optional side views by resetView.
     */
    private TextFieldLayer mTextField;
    /**
     * Set by checkReturnEnd once didEndEditing has been sent for a return key, so the next
     * resignFirstResponder does not send it a second time; becomeFirstResponder clears it.
     */
    private boolean mNoDeferDidEnd = false;
    /**
     * Marks that a resign happened after a return had already sent didEndEditing; checkReturnEnd
     * clears it when a return ends editing again.
     */
    private boolean mNeedDidEnd = false;
    /**
     * While true, setFont stores the typeface but leaves the layer on Typeface.DEFAULT, which
     * setSecureTextEntry applies.
     */
    private boolean mSecureTextEntry = false;

    /**
     * Mode values for the side-view setters. resetView shows a side view only in mode 3, and the
     * setters reject 1 and 2 with a warning.
     */
    private static final int UITextFieldViewModeNever = 0;
    private static final int UITextFieldViewModeWhileEditing = 1;
    private static final int UITextFieldViewModeUnlessEditing = 2;
    private static final int UITextFieldViewModeAlways = 3;

    private View mLeftView;
    private int mLeftViewMode;
    private View mRightView;
    private int mRightViewMode;
    private LinearLayout layout;
    private float mFontSize;

    protected TextField(Context context, int object)
    {
        super(context, object);
        init();
    }

    protected TextField(Context context, int object, RectF rect)
    {
        super(context, object, rect);
        init();
    }

    /**
     * Called from both constructors. The layer must exist before resetView adds it to the row, and
     * the control then asks for focus for itself.
     */
    private void init()
    {
        mTextField = new TextFieldLayer(getContext(), this);
        
        // We create a linear layout to hold the left view, text field, and 
        // right view.
        layout = new LinearLayout(VerdeActivity.getActivity());
        // MATCH_PARENT in both directions, so the row fills the control's content area.
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.TRANSPARENT);

        resetView();
        requestFocus();
    }

    /**
     * Rebuilds the row from scratch on each call, so after any change to a side view or mode the
     * order is always left view, field, right view, with no stale children. A side view is added
     * only when it is non-null and its mode is 3; in every other mode it is left out.
     */
    private void resetView()
    {
        layout.removeAllViews();
        if(mLeftView != null)
            if(mLeftViewMode == UITextFieldViewModeAlways)
                layout.addView(mLeftView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 gives the field whatever width the side views leave, while the side views keep
        // their own size.
        params.weight = 1;
        layout.addView(mTextField, params);

        if(mRightView != null)
            if(mRightViewMode == UITextFieldViewModeAlways)
                layout.addView(mRightView);

        // Reinstalls the row as this control's content after each rebuild.
        setContentView(layout);
    }

    /**
     * Created with no Looper argument, so the delayed focus runnable runs on the looper of the
     * thread that built the control.
     */
    private Handler becomeFirstResponderHandler = new Handler();
    /**
     * Posted by becomeFirstResponder. It checks the flag again when it runs, because focus may
     * have arrived during the 100 ms delay.
     */
    private Runnable becomeFirstResponderRunnable = new Runnable()
    {
        public void run()
        {
            // Simulate a tap in the middle of the field so the layer takes focus
            // through its normal touch handling.
            if(!mTextField.isFirstResponder())
            {
                // Integer division: for example, a width of 301 and a height of 41 give a touch at
                // (150, 20).
                int x = getWidth() / 2;
                int y = getHeight() / 2;
                MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                      SystemClock.uptimeMillis(),
                                                      MotionEvent.ACTION_DOWN,
                                                      x,
                                                      y,
                                                      0);
                MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                    SystemClock.uptimeMillis(),
                                                    MotionEvent.ACTION_UP,
                                                    x,
                                                    y,
                                                    0);
                // The layer starts out non-focusable, and resignFirstResponder makes it
                // non-focusable again, so focusability is restored before the synthetic touch is
                // delivered.
                mTextField.setFocusable(true);
                mTextField.setFocusableInTouchMode(true);
                // The UP event goes through TextFieldLayer.onTouchEvent, so native
                // shouldBeginEditing can still refuse the focus.
                mTextField.onTouchEvent(down);
                mTextField.onTouchEvent(up);
                // MotionEvent.obtain takes events from a pool, so both are recycled once they have
                // been delivered.
                down.recycle();
                up.recycle();
            }
        }
    };

    public static TextField create(Context context, int object)
    {
        return new TextField(context, object);
    }

    public static TextField create(Context context, int object, RectF rect)
    {
        return new TextField(context, object, rect);
    }

    /**
     * The layer's two-argument setText raises mTextChanging, so native gets no change callbacks.
     * It also places the cursor just past the first character that differs from the old text.
     */
    public void setText(String text)
    {
        mTextField.setText(text, true);
    }

    public String getText()
    {
        return mTextField.getText().toString();
    }

    /**
     * The size is applied as raw pixels (COMPLEX_UNIT_PX), so 17 means 17 px, not 17 sp. In secure
     * mode only the stored typeface changes, not the drawn one.
     */
    public void setFont(Typeface typeface, float size)
    {
        mTypeface = typeface;
        mFontSize = size;
        mTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if(!mSecureTextEntry)
            mTextField.setTypeface(mTypeface);
    }

    public Typeface getFont()
    {
        return mTypeface;
    }

    public void setTextColor(int color)
    {
        mTextColor = color;
        mTextField.setTextColor(color);
    }

    public int getTextColor()
    {
        return mTextColor;
    }

    /**
     * Focus is not taken directly: becomeFirstResponderRunnable simulates a tap 100 ms later. Any
     * pending post is removed first, so repeated calls inside that window produce one tap.
     */
    public void becomeFirstResponder()
    {
        if(!mTextField.isFirstResponder())
        {
            becomeFirstResponderHandler.removeCallbacks(becomeFirstResponderRunnable);
            becomeFirstResponderHandler.postDelayed(becomeFirstResponderRunnable, 100);
        }
    }

    /**
     * Cancels a pending delayed tap first, so a resign issued right after becomeFirstResponder is
     * not undone 100 ms later.
     */
    public void resignFirstResponder()
    {
        becomeFirstResponderHandler.removeCallbacks(becomeFirstResponderRunnable);
        mTextField.resignFirstResponder();
    }

    public void setAutocorrectionType(int type)
    {
        // STUB
    }
   
    public void setPlaceholder(String hint)
    {
        mTextField.setHint(hint);
    }

    public TextFieldLayer getLayer()
    {
        return mTextField;
    }

    /**
     * The EditText's own background drawable is removed so the colour set on the control shows
     * through the transparent row.
     */
    public void _setBackgroundColor(int color)
    {
        super._setBackgroundColor(color);
        mTextField.setBackgroundDrawable(null);
    }

    /**
     * Secure mode uses the password variation. Otherwise the field goes back to the constructor's
     * visible-password variation with suggestions turned off.
     */
    public void setSecureTextEntry(boolean secureEntry)
    {
        mSecureTextEntry = secureEntry;
        mTextField.setInputType(secureEntry ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : 
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // setInputType sets the text again in a new Editable, so the filter is applied again.
        mTextField.getText().setFilters(mTextField.mFilters);
        // Secure mode always draws in Typeface.DEFAULT, whatever setFont stored. Leaving secure
        // mode does not reapply the stored typeface here.
        if(mSecureTextEntry)
        {
            mTextField.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * The raw Android input type replaces whatever setSecureTextEntry set, while mSecureTextEntry
     * keeps its value. The filter is reattached for the same reason as in setSecureTextEntry.
     */
    public void setKeyboardType(int type)
    {
        mTextField.setInputType(type);
        mTextField.getText().setFilters(mTextField.mFilters);
    }

    public void setLeftView(View view)
    {
        mLeftView = view;
        resetView();
    }

    public void setRightView(View view)
    {
        mRightView = view;
        resetView();
    }

    /**
     * Modes 1 and 2 are rejected with a warning and the previous mode is kept. Any other value is
     * stored and the row rebuilt, though only 3 makes the view appear.
     */
    public void setLeftViewMode(int mode)
    {
        if(mode != UITextFieldViewModeUnlessEditing && mode != UITextFieldViewModeWhileEditing)
        {
            mLeftViewMode = mode;
            resetView();
        }
        else
        {
            Log.w(TAG, "Not supported style for left view mode");
        }
    }

    public void setRightViewMode(int mode)
    {
        if(mode != UITextFieldViewModeUnlessEditing && mode != UITextFieldViewModeWhileEditing)
        {
            mRightViewMode = mode;
            resetView();
        }
        else
        {
            Log.w(TAG, "Not supported style for right view mode");
        }
    }

    /**
     * Maps 0, 1 and 2 to left, centre and right gravity; any other value leaves the gravity
     * unchanged.
     */
    public void setTextAlignment(int alignment)
    {
        if(alignment == 0) // left
        {
            mTextField.setGravity(Gravity.LEFT);
        }
        else if(alignment == 1) // center
        {
            mTextField.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if(alignment == 2) // right
        {
            mTextField.setGravity(Gravity.RIGHT);
        }
    }

    /**
     * The layer is its own text watcher and its own editor-action, key and focus listener, so
     * every editing event for the field arrives here and is forwarded to native through mField.
     */
    public class TextFieldLayer
        extends EditText
        implements TextWatcher,
                   android.widget.TextView.OnEditorActionListener,
                   android.view.View.OnKeyListener,
                   android.view.View.OnFocusChangeListener
    {
        /**
         * Starts true so the constructor's setup does not reach native, and the constructor clears
         * it at its end. setText(String, boolean) raises it again around programmatic changes.
         * While it is true, EditFilter passes text through unchecked and afterTextChanged stays
         * silent.
         */
        private boolean mTextChanging = true;
        /**
         * The focus state as native sees it. It stops becomeFirstResponder and
         * resignFirstResponder from sending didBeginEditing or didEndEditing twice.
         */
        private boolean mHasFirstResponder = false;
        private TextField mField;
        /**
         * One-element array holding the EditFilter. It is reattached to the Editable after every
         * setText or setInputType call, because those install a new Editable.
         */
        private InputFilter[] mFilters;

        public TextFieldLayer(Context context, TextField owner)
        {
            super(context);
            mField = owner;

            // Starts non-focusable with the cursor hidden. Focus comes only through onTouchEvent
            // or the outer delayed tap, and only after native agrees.
            setPadding(0, 0, 0, 0);
            setFocusable(false);
            setCursorVisible(false);
            setInputType(InputType.TYPE_CLASS_TEXT |
                         InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                         InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mFilters = new InputFilter[1];
            mFilters[0] = new EditFilter(this);
            getText().setFilters(mFilters);

            setOnEditorActionListener(this);
            setOnKeyListener(this);
            setOnFocusChangeListener(this);
            addTextChangedListener(this);

            // The keyboard's Done action is routed to onEditorAction. The two flags ask the IME
            // not to replace the field with a fullscreen extract editor.
            setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // Don't use built-in cut/copy/paste functions
                setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
                    // Showing and hiding the selection action mode is reported to native with the
                    // theme's action bar height in pixels. If the theme does not resolve that
                    // attribute, nothing is sent.
                    public void onDestroyActionMode(ActionMode mode)
                    {
                        TypedValue tv = new TypedValue();
                        if(VerdeActivity.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        {
                            int h = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            actionBarWillHide(h);
                        }
                    }
                    public boolean onCreateActionMode(ActionMode mode, Menu menu)
                    {
                        TypedValue tv = new TypedValue();
                        if(VerdeActivity.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        {
                            int h = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            actionBarWillShow(h);
                        }
                        return true;
                    }
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return true; }
                });
            }
            mTextChanging = false;
        }

        /**
         * Reports textDidChange only for user edits, because setText(String, boolean) holds
         * mTextChanging while it changes the text.
         */
        public void afterTextChanged(Editable s)
        {
            if(!mTextChanging && mField != null)
            {
                mField.textDidChange(mField.object());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The redraw runs only when Build.PRODUCT matches that exact string, and only for user
            // edits.
            if(!mTextChanging && mField != null && Build.PRODUCT.equals("Kindle Fire"))
            {
                // Force the textfield to redraw - especially the cursor location.
                mField.setNeedsDisplay();
            }
        }

        /**
         * Return ends editing only when native accepts shouldReturn and then shouldEndEditing; if
         * shouldReturn refuses, shouldEndEditing is never asked. On success didEndEditing is sent
         * with byReturn true and mNoDeferDidEnd is set, so a later resign does not send it again.
         * The object argument is not used; the handle comes from mField.
         */
        private boolean checkReturnEnd(int object)
        {
            boolean shouldEnd = false;
            if(mField.shouldReturn(mField.object()))
            {
                if(mField.shouldEndEditing(mField.object()))
                    shouldEnd = true;
            }
            if(shouldEnd)
            {
                mField.didEndEditing(mField.object(), true);
                mNeedDidEnd = false;
                mNoDeferDidEnd = true;
            }
            return shouldEnd;
        }

        /**
         * For Done: if native lets editing end, the layer resigns at once and false is returned.
         * If native refuses, returning true consumes the action. Any other action returns false.
         */
        public boolean onEditorAction(android.widget.TextView view, int actionId, KeyEvent event)
        {
            boolean ret = false;
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                if(checkReturnEnd(mField.object()))
                    onFocusChange(this, false);
                else
                    ret = true;
            }
            return ret;
        }

        /**
         * Catches the back key before the IME handles it. If native allows ending, the field
         * resigns and the event goes to dispatchKeyEvent; otherwise false leaves it to normal
         * handling.
         */
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
            if(keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP)
            {
                if(mField.shouldEndEditing(mField.object()))
                {
                    onFocusChange(this, false);
                    return super.dispatchKeyEvent(event);
                }
            }
            return false;
        }

        /**
         * Return on key-up ends editing through checkReturnEnd, and returning true consumes the
         * key when native refuses. Delete on key-down is always consumed after sendBackspace, so
         * the EditText's own delete never runs on this path.
         */
        public boolean onKey(android.view.View v, int keyCode, KeyEvent event)
        {
            if(keyCode == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_UP)
            {
                if(checkReturnEnd(mField.object()))
                    return false;
                return true;
            }
            else if(keyCode == KeyEvent.KEYCODE_DEL &&
                    event.getAction() == KeyEvent.ACTION_DOWN)
            {
                sendBackspace();
                return true;
            }
            return false;
        }

        /**
         * Down and move events reach EditText as usual. The up event that places focus is passed
         * on only if native shouldBeginEditing agrees; when it refuses, the up is swallowed and
         * ret stays true.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
            boolean ret = true;
            if(event.getActionMasked() == MotionEvent.ACTION_UP)
            {
                if(mField.shouldBeginEditing(mField.object()))
                {
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    // Gaining focus fires onFocusChange, which calls becomeFirstResponder.
                    requestFocus();
                    ret = super.onTouchEvent(event);
                }
            }
            else
            {
                ret = super.onTouchEvent(event);
            }
            return ret;
        }

        /**
         * The mHasFirstResponder guard means didBeginEditing reaches native once per editing
         * session. The context is cast to Activity, so the layer must be created with an Activity
         * context.
         */
        public void becomeFirstResponder()
        {
            if(!mHasFirstResponder)
            {
                requestFocus();
                mHasFirstResponder = true;
                Activity activity = (Activity)getContext();
                InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mTextField, InputMethodManager.SHOW_IMPLICIT);
                mField.didBeginEditing(mField.object());
                setCursorVisible(true);
                
                // Clear last didEnd flag
                mNoDeferDidEnd = false;
            }
        }

        /**
         * The layer is made non-focusable again, as it was at construction, so only an accepted
         * touch or the delayed tap can focus it next time.
         */
        public void resignFirstResponder()
        {
            if(mHasFirstResponder)
            {
                mHasFirstResponder = false;
                Activity activity = (Activity)getContext();
                InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                setFocusable(false);
                // We set this when getting the focus, we should unset it too.
                setCursorVisible(false);
                // If didEnd was already sent by return, only mark it as pending.
                if(mNoDeferDidEnd)
                {
                    mNeedDidEnd = true;
                }
                else
                {
                    // With no earlier return-triggered end, didEndEditing is sent here with
                    // byReturn false.
                    mField.didEndEditing(mField.object(), false);
                }
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                clearFocus();
            }
        }

        public boolean isFirstResponder()
        {
            return mHasFirstResponder;
        }

        public void onFocusChange(android.view.View v, boolean hasFocus)
        {
            if(hasFocus)
                becomeFirstResponder();
            else
                resignFirstResponder();
        }

        /**
         * Replaces the text with no native callbacks and puts the cursor one past the first
         * differing character. Example: old "cat", new "cart" differ at index 2, so the cursor
         * goes to 3, after the 'r'. Old "cart", new "car" match for all 3 characters and the
         * cursor goes to 3, the end. With empty old text, the cursor goes to the end of the new
         * text.
         */
        public void setText(String value, boolean notifyChange)
        {
            String oldValue = getText().toString();
            int offset = 0;
            int length = oldValue.length();
            if(length == 0)
            {
                offset = value.length();
            }
            else
            {
                int shortLength = Math.min(oldValue.length(), value.length());
                int i = 0;
                for(i = 0; i < shortLength; i++)
                {
                    char c1 = oldValue.charAt(i);
                    char c2 = value.charAt(i);
                    if(c1 != c2)
                        break;
                }
                offset = i;
                if(value.length() > offset)
                    offset++;
            }
            // Raised so afterTextChanged and EditFilter skip native while the text is set here.
            mTextChanging = true;
            setText(value);
            setSelection(offset);
            // setText installs a new Editable, so the filter is reattached here while
            // mTextChanging is still true.
            getText().setFilters(mFilters);
            mTextChanging = false;
        }

        public InputConnection onCreateInputConnection(EditorInfo editorInfo)
        {
            // Wraps the IME connection so key events from the keyboard go through
            // KeyInputConnection.
            return new KeyInputConnection(super.onCreateInputConnection(editorInfo), true);
        }

        /**
         * Removes the character before the cursor once native approves location pos-1, length 1,
         * empty replacement. Example: "abc" with the cursor at 2 becomes "ac" with the cursor at
         * 1. A cursor at 0 does nothing, and a missing selection (-1) is treated as position
         * length-1.
         */
        private void sendBackspace()
        {
            String oldStr = getText().toString();
            int length = oldStr.length();
            if(length > 0)
            {
                int pos = getSelectionStart();
                if(pos == 0)
                    return;
                if(pos == -1)
                    pos = length - 1;
                if(shouldChangeCharactersInRange(mTextField.mField.object(), pos - 1, 1, ""))
                {
                    textWillChange(mTextField.mField.object());
                    setText(oldStr.substring(0, pos - 1) + oldStr.substring(pos, length), true);
                    setSelection(pos - 1);
                }
            }
            else
            {
                // On empty text native is still asked, with location 0 and length -1, the same
                // marker EditFilter uses for an empty edit at the start. The answer is not used,
                // since there is nothing to remove.
                shouldChangeCharactersInRange(mTextField.mField.object(), 0, -1, "");
            }
        }

        /**
         * Gate for changes made through the Editable: native gets the location, the replaced
         * length and the new text. When native refuses, the filter returns an empty sequence
         * instead of the source.
         */
        private class EditFilter implements InputFilter
        {
            private TextFieldLayer mLayer;

            public EditFilter(TextFieldLayer layer)
            {
                mLayer = layer;
            }

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                if(!mLayer.mTextChanging)
                {
                    String replacement = source.toString().substring(start, end);
                    // Length replaced in the old text. Example: typing "x" over the selection 2..5
                    // gives dstart 2, length 3, replacement "x".
                    int rangeLength = dend - dstart;
                    // An all-zero call, an empty insert at position 0, is passed to native with
                    // length -1 instead of 0.
                    if(start == 0 && end == 0 &&
                        dstart == 0 && dend == 0)
                    {
                        rangeLength = -1;
                    }
                    if(mLayer.mField.shouldChangeCharactersInRange(mLayer.mField.object(), dstart, rangeLength, replacement))
                    {
                        mLayer.mField.textWillChange(mLayer.mField.object());
                    }
                    else
                    {
                        source = "";
                    }
                }
                return source;
            }
        }

        private class KeyInputConnection extends InputConnectionWrapper
        {
            public KeyInputConnection(InputConnection target, boolean mutable)
            {
                super(target, mutable);
            }

            /**
             * A key with no Unicode char, other than delete, goes to the wrapped connection. Of the
             * rest only key-up is handled, and true is returned. Any other key is committed as its
             * single Unicode char, after native allows it; native is asked once.
             */
            public boolean sendKeyEvent(KeyEvent event)
            {
                int keyCode = event.getKeyCode();
                if(keyCode != KeyEvent.KEYCODE_DEL && event.getUnicodeChar() == 0)
                    return super.sendKeyEvent(event);
                if(event.getAction() == KeyEvent.ACTION_UP)
                {
                    if(keyCode == KeyEvent.KEYCODE_DEL)
                    {
                        sendBackspace();
                    }
                    else
                    {
                        // The character goes in at the selection start with a replaced length of
                        // 0. Example: cursor at 4 gives location 4.
                        char c = (char)event.getUnicodeChar();
                        int pos = getSelectionStart();
                        if(shouldChangeCharactersInRange(mTextField.mField.object(), pos, 0, String.valueOf(c)))
                        {
                            textWillChange(mTextField.mField.object());
                            // Removing the filters stops EditFilter from repeating the check just
                            // made; they are restored right after the commit.
                            getText().setFilters(new InputFilter[0]);
                            commitText(String.valueOf(c), 1);
                            getText().setFilters(mFilters);
                        }
                    }
                }

                return true;
            }
        }
    }

    /**
     * Implemented in native code and keyed by the handle from object(). The boolean results let
     * native refuse the matching step.
     */
    private native boolean shouldBeginEditing(int object);
    private native boolean shouldEndEditing(int object);
    private native boolean shouldClear(int object);
    private native boolean shouldReturn(int object);
    private native void textWillChange(int object);
    private native boolean shouldChangeCharactersInRange(int object, int location, int length, String replacement);
    private native void textDidChange(int object);
    private native void didBeginEditing(int object);
    private native void didEndEditing(int object, boolean byReturn);
    private native void actionBarWillHide(int height);
    private native void actionBarWillShow(int height);
}
