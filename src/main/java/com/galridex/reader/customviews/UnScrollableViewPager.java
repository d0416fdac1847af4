/*
 * Lets swiping on a ViewPager be switched off at runtime through one flag that both touch entry
 * points check, while programmatic page changes keep working.
 */
package com.galridex.reader.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off: in sequential tests the questions are reached
 * only with the buttons. setCurrentItem still works.
 */
public class UnScrollableViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public UnScrollableViewPager(Context context) {
        super(context);
    }

    public UnScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, the && short-circuits, so super never sees the event and the pager's
        // drag logic does not run.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves touches to the children, so buttons inside a page still get
        // taps while swiping is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
