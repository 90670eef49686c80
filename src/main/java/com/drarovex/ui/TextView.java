/*
 * Hosts an editable text area, an inner EditText subclass, as the content of a View tied to a
 * native object handle, and reports text, selection and focus changes to native. The text watcher
 * and the veto filter are installed in onAttachedToWindow, so change callbacks start only once the
 * view is attached. mDisableChangeCallbacks lets setEditable silence the watcher around
 * setTextIsSelectable. The inner EditText tracks first-responder state: on a touch or
 * becomeFirstResponder it shows the soft keyboard and sends didBeginEditing, and on back or loss
 * of focus it hides the keyboard.
 */
package com.drarovex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.drarovex.activity.VerdeActivity;

/**
 * The inherited mObject is the native handle passed to every native callback that takes one.
 */
class TextView extends View
{
    /**
     * The last text set here or reported by afterTextChanged; getText reads the widget instead.
     */
    private String mText;
    private EditText mTextView;
    private Typeface mTypeface = Typeface.DEFAULT;
    private float mFontSize = 17;
    private int mTextColor = Color.BLACK;
    private boolean mEditable = true;
    /**
     * True only while setEditable calls setTextIsSelectable, so any text callback that call
     * triggers skips native.
     */
    private boolean mDisableChangeCallbacks = false;
    /**
     * Kept so that the watcher added on the previous attach can be removed before a new one is
     * added.
     */
    private TextWatcher mWatcher;

    protected TextView(Context context, int object)
    {
        super(context, object);
        init();
    }

    protected TextView(Context context, int object, RectF rect)
    {
        super(context, object, rect);
        init();
    }

    public static TextView create(Context context, int object)
    {
        return new TextView(context, object);
    }

    public static TextView create(Context context, int object, RectF rect)
    {
        return new TextView(context, object, rect);
    }

    private void init()
    {
        mTextView = new EditText(getContext(), this){
            public void setText(CharSequence text, android.widget.TextView.BufferType type)
            {
                super.setText(text, type);
            }
        };
        // Content starts at the top-left corner.
        mTextView.setGravity(Gravity.TOP | Gravity.LEFT);
        setContentView(mTextView);
    }

    /**
     * Once the view is attached, this passes through the filter and the watcher, so native may
     * refuse the text and is told of the change.
     */
    public void setText(String text)
    {
        mText = text;
        mTextView.setText(text);
    }

    public String getText()
    {
        return mTextView.getText().toString();
    }

    public void setFont(Typeface typeface, float size)
    {
        mTypeface = typeface;
        mFontSize = size;
        // The size is applied as raw pixels, not scaled sp.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        mTextView.setTypeface(typeface);
    }

    public void _setBackgroundColor(int color)
    {
        super._setBackgroundColor(color);
        mTextView.setBackgroundColor(color);
    }

    public void setSelection(int start, int end)
    {
        mTextView.setSelection(start, end);
    }

    public void setTextColor(int color)
    {
        mTextColor = color;
        mTextView.setTextColor(color);
    }

    public int getTextColor()
    {
        return mTextColor;
    }

    /**
     * Clickable, long-clickable and focusable all follow the flag. On Honeycomb and later,
     * setTextIsSelectable also runs, with change callbacks muted.
     */
    public void setEditable(boolean editable)
    {
        mEditable = editable;
        mTextView.setClickable(editable);
        mTextView.setLongClickable(editable);
        mTextView.setFocusable(editable);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mDisableChangeCallbacks = true;
            mTextView.setTextIsSelectable(editable);
            mDisableChangeCallbacks = false;
        }
    }

    public boolean isEditable()
    {
        return mEditable;
    }

    protected void setMaxLines(int lines)
    {
        mTextView.setMaxLines(lines);
    }

    /**
     * Delegates to the inner editor, which does nothing if it already holds the responder flag.
     */
    public void becomeFirstResponder()
    {
        if(mTextView != null)
            mTextView.becomeFirstResponder();
    }

    public void resignFirstResponder()
    {
        if(mTextView != null)
            mTextView.resignFirstResponder();
    }

    protected void onAttachedToWindow()
    {
        // the watcher of the last attach goes, so that native is told of each change once
        mTextView.removeTextChangedListener(mWatcher);
        // beforeTextChanged and afterTextChanged forward the full text to native; onTextChanged
        // reports nothing.
        mTextView.addTextChangedListener(mWatcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                if(!mDisableChangeCallbacks)
                {
                    mText = mTextView.getText().toString();
                    textDidChange(mObject, mText);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(!mDisableChangeCallbacks)
                    textWillChange(mObject, s.toString(), start, count, after);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(mDisableChangeCallbacks)
                    return;
            }
        });
        // Replaces the widget's filters on each attach. Native gets the inserted text, its start
        // and its length, but not the position in the old text. Example: typing "x" passes "x", 0,
        // 1. A false answer drops the insert.
        InputFilter[] filters = new InputFilter[]
        {
            new InputFilter()
            {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                {
                    if(!textShouldChange(mObject, source.toString(), start, end - start))
                    {
                        source = "";
                    }
                    return source;
                }
            }
        };
        mTextView.setFilters(filters);
    }

    private native void didBeginEditing();
    private native void textDidChange(int object, String text);
    private native void textWillChange(int object, String text, int start, int count, int after);
    private native void selectionChange(int object, int start, int end);
    private native boolean textShouldChange(int object, String text, int start, int count);
    private native void actionBarWillHide(int height);
    private native void actionBarWillShow(int height);

    /**
     * Keeps a responder flag so that didBeginEditing is sent once per focus.
     */
    private class EditText extends android.widget.EditText implements android.view.View.OnFocusChangeListener
    {
        private boolean mHasFirstResponder = false;
        private TextView mOwner;

        public EditText(Context context, TextView owner)
        {
            super(context);
            setOnFocusChangeListener(this);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // Don't use built-in cut/copy/paste functions
                setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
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

            setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

            mOwner = owner;
        }

        /**
         * Every selection move, including the cursor advancing while typing, is reported to
         * native.
         */
        protected void onSelectionChanged(int selStart, int selEnd)
        {
            super.onSelectionChanged(selStart, selEnd);
            // mOwner is still null while the superclass constructor runs
            if(mOwner != null)
                mOwner.selectionChange(mOwner.mObject, selStart, selEnd);
        }

        /**
         * Casts the context to Activity, so the editor must be created with an Activity context.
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
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
                didBeginEditing();

                setCursorVisible(true);
            }
        }

        /**
         * The flag is cleared first, so the onFocusChange(false) that clearFocus fires finds
         * nothing left to do.
         */
        public void resignFirstResponder()
        {
            if(mHasFirstResponder)
            {
                mHasFirstResponder = false;
                Activity activity = (Activity)getContext();
                InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                // We set this when getting the focus, we should unset it too.
                setCursorVisible(false);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                clearFocus();
            }
        }

        /**
         * Only loss of focus is handled here; editing starts through a touch or
         * becomeFirstResponder.
         */
        public void onFocusChange(android.view.View v, boolean hasFocus)
        {
            if(!hasFocus)
            {
                resignFirstResponder();
            }
        }

        /**
         * Back on key-up always ends editing, with no native check, then the superclass handles
         * the event.
         */
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
            if(keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP)
            {
                resignFirstResponder();
                return super.dispatchKeyEvent(event);
            }
            return false;
        }

        /**
         * A tap-up without focus first takes focus and starts editing, and EditText's normal touch
         * handling then places the cursor.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
            if(event.getActionMasked() == MotionEvent.ACTION_UP &&
                !mHasFirstResponder)
            {
                requestFocus();
                becomeFirstResponder();
            }
            return super.onTouchEvent(event);
        }
    }
}
