/*
 * A ViewPager subclass that adds no behaviour; both constructors pass straight through to
 * ViewPager's.
 */
package com.elberio.photoslide.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the image viewer, declared by its class name in activity_image_viewer.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Used when the pager is built in code rather than from XML.
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    // Used when the pager is inflated from a layout.
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
