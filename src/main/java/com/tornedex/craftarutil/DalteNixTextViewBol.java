/*
 * Every constructor sets this TextView's typeface to the bold font file in the app's assets. In
 * the layout editor (isInEditMode) the font load is skipped, so the preview keeps the default
 * typeface.
 */
package com.tornedex.craftarutil;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DalteNixTextViewBol extends TextView {
	
	public DalteNixTextViewBol(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
            return;
        }
		init();
	}

	public DalteNixTextViewBol(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
            return;
        }
		init();
	}

	public DalteNixTextViewBol(Context context) {
		super(context);
		if (isInEditMode()) {
            return;
        }
		init();
	}

	private void init() {
	    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FSAlbBol.otf");
	    setTypeface(tf);
	}
}
