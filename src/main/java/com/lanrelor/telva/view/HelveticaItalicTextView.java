/*
 * Extends TextView so each instance, whether built in code or inflated from layout XML, draws its
 * text with the asset font/HelveticaLTStd-Obl.otf.
 */
package com.lanrelor.telva.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelveticaItalicTextView extends TextView {
	 
    public HelveticaItalicTextView(Context context) {
        super(context);
 
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/HelveticaLTStd-Obl.otf");
 
        setTypeface(tf);
    }
 
    public HelveticaItalicTextView(Context context, AttributeSet attrs) {
        // Layout inflation uses this constructor, so XML attributes are applied first and the
        // asset typeface set below then replaces any typeface they chose.
        super(context, attrs);
 
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/HelveticaLTStd-Obl.otf");
 
        setTypeface(tf);
    }
}
