package com.drarovex.ui;

import android.content.Context;
import android.graphics.RectF;

public class Control extends View {
    public Control(Context context, int object) {
        super(context, object);
    }

    public Control(Context context, int object, RectF frame) {
        super(context, object, frame);
    }
}
