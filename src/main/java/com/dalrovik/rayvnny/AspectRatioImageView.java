package com.dalrovik.rayvnny;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size one side from the other using the drawable's intrinsic aspect ratio,
 * optionally capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    
    private final double heightRatio;  
    private final double widthRatio;
    private final int parentViewId;
    private final boolean heightFromWidth, widthFromHeight;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public AspectRatioImageView(Context context, AttributeSet attrs, 
	    int defStyle) {
	super(context, attrs, defStyle);
	
	TypedArray ta = context.obtainStyledAttributes(attrs, 
		R.styleable.AspectRatioImageView, defStyle, 0);
	// Bit 1 of resizeFlags derives height from width, bit 2 derives width from height; a value of
	// 3 sets both and fits the drawable inside the available box.
	heightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_resizeFlags, 0) & 1) == 1;
	widthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_resizeFlags, 0) & 2) == 2;
	// NO_ID means no ancestor cap; the cap is also skipped when both ratios stay at 1.0.
	parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }
    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double width, height;
        int measuredWidth, measuredHeight;
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        // Sizes are worked in content space (padding removed) and padding is added back when a
        // measured size is built.
        width = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        height = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingH;

	//if needed, limit to parent dimensions & ratios
	if (parentViewId != View.NO_ID && 
	  (widthRatio != 1.0 || heightRatio != 1.0)) {
	    // Walks up until a view with parentViewId is found; if none matches, no cap is applied.
	    // The walk stops at the window's root, whose parent is no View.
	    View parent = getParent() instanceof View ? (View) getParent() : null; // walk up the ancestors
	    while (parent != null) {
		if (parent.getId() == parentViewId) {
        	    ViewGroup.LayoutParams layoutParams = 
        		parent.getLayoutParams();
        	    if (layoutParams != null) {
        	        // A fixed layout size wins over the measured size, since the ancestor may not
        	        // have been measured yet in this pass.
        	        int measuredPWidth = layoutParams.width > 0 ? 
			    layoutParams.width : parent.getMeasuredWidth();
        	        int measuredPHeight = layoutParams.height > 0 ? 
			    layoutParams.height : parent.getMeasuredHeight();
        	        // Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives a cap of 180.
        	        double pWidth = measuredPWidth * widthRatio - paddingW;
        	        double pHeight = measuredPHeight * heightRatio - paddingH;
        	        // A non-positive cap is ignored so a zero or unmeasured ancestor cannot shrink
        	        // the view to nothing.
        	        if (pWidth > 0.0 && width > pWidth) {
        		  width = pWidth;
        		}
        	        if (pHeight > 0.0 && height > pHeight) {
        		  height = pHeight;
        		}
        	    }
        	    break;
		}
		parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
	    }
	}
    
	Drawable d = getDrawable();

	if (d != null) {
	    if (heightFromWidth && widthFromHeight) {
		// If the drawable doesn't have a dimension, we can't resize it.
		int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		if (dw > 0 && dh > 0) {
		    // Fits inside both bounds: 300x200 space with a 100x100 drawable gives scale 2, so
		    // 200x200.
		    double scale = Math.min(Math.abs(width/dw), 
			  Math.abs(height/dh));
		    // Adding 0.5 before the int cast rounds to the nearest pixel.
		    measuredWidth = paddingW + (int)(dw*scale + 0.5);
		    measuredHeight = paddingH + (int)(dh*scale + 0.5);

		    super.onMeasure(
			    MeasureSpec.makeMeasureSpec(measuredWidth, 
				        MeasureSpec.EXACTLY),
		            MeasureSpec.makeMeasureSpec(measuredHeight, 
		                    MeasureSpec.EXACTLY));
		}
		else {
		    // The drawable doesn't have a dimension
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} 
	    } 
	    else if (heightFromWidth) {
		int dw = d.getIntrinsicWidth(); // no size, no resize
		if (dw > 0) {
                    // Example: width 300 with a 200x100 drawable gives height 150 plus vertical
                    // padding.
                    measuredHeight = paddingH + (int)(width *
                       d.getIntrinsicHeight() / dw + 0.5);

                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(measuredHeight, 
                            MeasureSpec.EXACTLY));
		}
		else {
		   // The drawable doesn't have a dimension
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} 
	    }
	    else if (widthFromHeight) {
		int dh = d.getIntrinsicHeight(); // no size, no resize
		if (dh > 0) {
		    // Example: height 150 with a 200x100 drawable gives width 300 plus horizontal padding.
		    measuredWidth = paddingW + (int)(height *
                       d.getIntrinsicWidth() / dh + 0.5);

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, 
                            MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		else {
		    // The drawable doesn't have a dimension
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    }
	    else {
		// Without either flag the view measures like a plain ImageView.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	} 
	else {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} 
    }
}
