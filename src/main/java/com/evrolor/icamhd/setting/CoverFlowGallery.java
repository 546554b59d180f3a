/*
 * A Gallery subclass that turns on static child transformations and tracks the horizontal center
 * of its padded content area, recalculating it on each size change. Its per-child transformation
 * hook resets each child to an identity matrix, and it reports no touch as handled; the rotation
 * angle and zoom values are only held and returned by their getters and setters.
 */
package com.evrolor.icamhd.setting;

import android.content.Context;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class CoverFlowGallery extends Gallery {

	// 照相机
	private Camera mCamera = new Camera();
	// Gallery 中心点
	private int mCoverflowCenter;
	// 最大旋转角度
	private int mMaxRotationAngle = 60;
	// 最大Zoom 大小
	private int mMaxZoom = -120;

	public CoverFlowGallery(Context context) {
		super(context);
		// Without this flag the framework never calls getChildStaticTransformation for the
		// children.
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlowGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return mMaxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	// Gallery 中心点的getChildCenter
	private int getCenterOfCoverflow() {
		// Midpoint of the area between left and right padding, in view coordinates; e.g. width 800
		// with padding 20 and 40 gives (800 - 60) / 2 + 20 = 390.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	private static int getViewCenterX(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		final int childCenter = getViewCenterX(child);
		final int childWidth = child.getWidth();
		
		// clear resets the transformation to identity before its type is set, so each child is
		// drawn with no matrix change; returning true tells the framework to apply t.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		
		return true;
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Computed from getWidth, which already holds the new width when this callback runs.
		mCoverflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports no touch as handled, so the gallery does no touch scrolling and
		// later events of the same gesture are not delivered to it.
		return false;
	}

}
