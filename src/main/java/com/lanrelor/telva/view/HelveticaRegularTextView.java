/*
 * Extends TextView so both constructors load the asset font/HelveticaLTStd-Roman.otf and set it as
 * the typeface of every instance.
 */
package com.lanrelor.telva.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelveticaRegularTextView extends TextView {
	 
    public HelveticaRegularTextView(Context context) {
        super(context);
 
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/HelveticaLTStd-Roman.otf");
 
        setTypeface(tf);
    }
 
    public HelveticaRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        // No Typeface is cached across views, so each new instance reads the font asset again from
        // the context's AssetManager during construction.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/HelveticaLTStd-Roman.otf");
 
        setTypeface(tf);
    }
}
