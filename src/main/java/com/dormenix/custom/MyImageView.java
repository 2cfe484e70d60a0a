/*
 * Adds nothing to ImageView; the context-only and context-plus-attributes constructors let both
 * code and layout XML create it.
 */
package com.dormenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Thumbnail view of the phone video grid. */
public class MyImageView extends ImageView {
    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
