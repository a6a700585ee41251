/*
 * Every constructor loads the regular font from assets into this AppCompat text view, but skips it
 * in the layout editor. Only the two-argument constructor, used for XML inflation, reads the
 * view's styleable attributes. setLinkeable gives the same link handling from code.
 */
package com.tornedex.craftarutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import com.tornedex.servicerecognition.R;

public class DalteNixTextViewReg extends AppCompatTextView {
	
	public DalteNixTextViewReg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
            return;
        }    
		init();
	}

	public DalteNixTextViewReg(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
            return;
        }
		// Reads the custom DalteNixTextViewReg attributes. A true value at attribute index 0 makes
		// links in the text clickable, the same as setLinkeable.
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DalteNixTextViewReg);

         // getIndexCount covers only attributes actually set in the layout, so an absent attribute
         // leaves link handling off.
         int N = a.getIndexCount();
         for (int i = 0; i < N; i++)
         {
             int attr = a.getIndex(i);
             switch(attr)
             {
                 case 0:
                     if (a.getBoolean(attr, false))
                     {
                         this.setMovementMethod(LinkMovementMethod.getInstance());
                     }
             }
         }

         // A TypedArray is handed back with recycle once every attribute has been read from it.
         a.recycle();
		init();
	}

	public DalteNixTextViewReg(Context context) {
		super(context);
		if (isInEditMode()) {
            return;
        }
		
		init();
	}
	
	/**
	 * This is also skipped in edit mode, so the layout preview never gets the link movement
	 * method.
	 */
	public void setLinkeable(){
		if (isInEditMode()) {
            return;
        }
		this.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void init() {
	    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FSAlbReg.otf");
	    setTypeface(tf);
	}
}
