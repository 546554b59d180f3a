/*
 * A GLSurfaceView with a black background whose measured size is set from outside through
 * setDisplaySize instead of from the layout specs.
 */
package com.evrolor.icamhd.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

public class RtcGLView extends GLSurfaceView {
	private static final String TAG = RtcGLView.class.getSimpleName();
	
	private Point displaySize = null;

	public RtcGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Fill screen with black.
		setBackgroundColor(Color.BLACK);
	}
	
    public void setDisplaySize(final Point size) {
    	displaySize = size; 
    }
    
    /**
     * Uses displaySize as the exact size in pixels and ignores both specs; when no size has been
     * set it only logs an error.
     */
    @Override
  	protected void onMeasure(int widthSpec, int heightSpec) {
       	if (displaySize ==  null) {
       		Log.e(TAG, "onMeasure() Null Point!");
       		return;
       	}    	
    	setMeasuredDimension(displaySize.x, displaySize.y);
    }
    
  	@Override 
    protected void onAttachedToWindow() {
  		super.onAttachedToWindow();
    }
}
