/*
 * Builds and shows a text bubble under a view through a fluent builder. on() creates a
 * white-on-black padded TextView, and each setter changes the text, background colour, corner
 * radius or hiding rules and returns the same object. show() wraps the TextView in a PopupWindow
 * dropped below the anchor. Hiding is scheduled only inside show(), so autoHide and clickToHide
 * must be set before it is called.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short text bubble shown next to a view, built step by step:
 * {@code ViewTooltip.on(activity, view).text("…").position(Position.BOTTOM).show()}.
 * It is a PopupWindow anchored to the view; it can hide itself after a delay or on a tap.
 */
public class ViewTooltip {

    /** Where the bubble appears relative to its view. */
    public enum Position {
        BOTTOM
    }

    private final Activity activity;
    private final View anchor;
    private final TextView textView;
    /**
     * One drawable is shared by color() and corner(), so both settings apply to the background the
     * TextView already uses.
     */
    private final GradientDrawable background = new GradientDrawable();
    private boolean autoHide;
    private long duration;
    private boolean clickToHide;

    private ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
        textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        // 12 dp converted to pixels: at density 2.0 this is 24 px on every side, and the cast
        // truncates, so density 2.625 gives 31 rather than 31.5.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        background.setColor(Color.BLACK);
        textView.setBackground(background);
    }

    public static ViewTooltip on(Activity activity, View anchor) {
        return new ViewTooltip(activity, anchor);
    }

    /** Hides the bubble after duration milliseconds when autoHide is true. */
    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip color(int color) {
        background.setColor(color);
        return this;
    }

    public ViewTooltip corner(int radius) {
        background.setCornerRadius(radius);
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    /** BOTTOM, the only position, places the bubble under the view. */
    public ViewTooltip position(Position position) {
        return this;
    }

    public ViewTooltip text(String text) {
        textView.setText(text);
        return this;
    }

    public void show() {
        // A finishing activity has no usable window to anchor a popup to, so nothing is shown.
        if (activity.isFinishing()) {
            return;
        }
        PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (clickToHide) {
            // The listener captures this call's popup, so a tap dismisses the bubble that show()
            // just opened.
            textView.setOnClickListener(v -> popup.dismiss());
        }
        popup.showAsDropDown(anchor);
        if (autoHide) {
            // The runnable waits on the TextView's handler; for example, autoHide(true, 3000)
            // dismisses the bubble three seconds after it appears.
            textView.postDelayed(popup::dismiss, duration);
        }
    }
}
