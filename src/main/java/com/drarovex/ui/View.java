package com.drarovex.ui;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * The base of the views that the native side creates. mObject is the native object that the
 * view's callbacks are keyed by; the frame, when given, places and sizes it.
 */
public class View extends AbsoluteLayout {
    protected int mObject;

    public View(Context context, int object) {
        super(context);
        mObject = object;
    }

    public View(Context context, int object, RectF frame) {
        this(context, object);
        setLayoutParams(new AbsoluteLayout.LayoutParams((int) frame.width(), (int) frame.height(),
                (int) frame.left, (int) frame.top));
    }

    public int object() {
        return mObject;
    }

    /**
     * Makes the view the one full-size child. Setting the current one again keeps it as it is.
     */
    public void setContentView(android.view.View view) {
        if (view.getParent() == this && getChildCount() == 1) {
            return;
        }
        removeAllViews();
        addView(view, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
    }

    public void _setBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setClipsToBounds(boolean clipsToBounds) {
        setClipChildren(clipsToBounds);
    }

    public void setNeedsDisplay() {
        postInvalidate();
    }
}
