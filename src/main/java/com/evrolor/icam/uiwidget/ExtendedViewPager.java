/*
 * A ViewPager that lets a TouchImageView child say whether it can still pan before a horizontal
 * drag turns the page, while other views keep the default check.
 */
package com.evrolor.icam.uiwidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {

            // A true result makes the pager leave the drag to the image.
            return ((TouchImageView) v).canPanHorizontally(-dx);
        }
        else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
