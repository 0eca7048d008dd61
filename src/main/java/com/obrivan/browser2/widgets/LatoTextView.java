/*
 * Text view that always shows the Lato Regular font from the app's assets, set by each of its
 * three constructors and replacing any typeface chosen through XML attributes or a style.
 */
package com.obrivan.browser2.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class LatoTextView extends TextView {

    public LatoTextView(Context context) {
        super(context);
        this.setTypeface(getCustomTypeFace());
    }

    public LatoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so the attributes are applied first and this font then replaces any
        // typeface they picked.
        this.setTypeface(getCustomTypeFace());
    }

    public LatoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(getCustomTypeFace());
    }

    private Typeface getCustomTypeFace(){
        // The path is relative to the app's assets folder, and getContext() is usable because
        // super has already stored the context.
        return Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato/Lato-Regular.ttf");
    }
}
