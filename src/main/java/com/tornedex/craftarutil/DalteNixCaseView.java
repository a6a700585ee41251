/*
 * Builds a half-transparent vertical panel with a bold title above a regular body text, both
 * colored from app resources. Only the three-argument constructor runs init, which adds both text
 * views and leaves the panel hidden until a caller changes its visibility. dpToPx turns
 * density-independent sizes into pixels, using a scale that is computed once and then cached.
 */
package com.tornedex.craftarutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tornedex.servicerecognition.R;

@SuppressLint("ResourceAsColor")
public class DalteNixCaseView extends LinearLayout {
	
	private DalteNixTextViewBol title;
	private DalteNixTextViewReg text;
	private Button button;
	/**
	 * Zero means the scale has not been computed yet, and getScale fills it once.
	 */
	private float scale=0;
	
	public DalteNixCaseView(Context context, String titleText, String bodyText) {
		super(context);
		init(titleText,bodyText);
	}
	
	/**
	 * Inflation through this constructor skips init, so no children are added and title and text
	 * stay null.
	 */
	public DalteNixCaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void init(String titleText, String bodyText){
		
		this.setVisibility(GONE);
		this.setOrientation(VERTICAL);
		this.setBackgroundColor(getResources().getColor(R.color.tornedex));
		this.setAlpha(0.5f);
		
		title = new DalteNixTextViewBol(getContext());
		text = new DalteNixTextViewReg(getContext());
		addView(title);
		addView(text);

		title.setText(titleText);
		title.setTextColor(getResources().getColor(R.color.tornedex_dark));
		title.setTextSize(20);
		
		text.setText(bodyText);
		text.setTextSize(18);
		text.setTextColor(getResources().getColor(R.color.tornedex));
			
	}
	
	
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}  
	
	public void setCircle(float x, float y){
		
		ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        
		//Color
        mDrawable.getPaint().setColor(Color.parseColor("#9a1d1c"));
        //Style STROKE
        mDrawable.getPaint().setStyle(Paint.Style.STROKE);
        //Stroke Width
        mDrawable.getPaint().setStrokeWidth(dpToPx(2));
        //Antialias
        mDrawable.getPaint().setAntiAlias(true);
        //Alpha
        mDrawable.getPaint().setAlpha(0);
                
        mDrawable.getPaint();
	}
	
	private float getScale(){
		if (this.scale==0){
		    // 160 dpi is Android's baseline density, so a 320 dpi screen gives 2.0 and dpToPx(2)
		    // returns 4 pixels.
		    this.scale = getResources().getDisplayMetrics().densityDpi / 160.0f;
		}
		return this.scale;
	}
	
	public float dpToPx(float dp){
		return (dp*this.getScale());
	}
	
}
