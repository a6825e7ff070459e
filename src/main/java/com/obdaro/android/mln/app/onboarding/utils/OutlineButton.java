/*
 * Draws a button as a transparent rounded rectangle whose border and text share one colour.
 * setColor changes both at once. The starting colour is whatever text colour the layout gave the
 * button.
 */
package com.obdaro.android.mln.app.onboarding.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;

/**
 * A flat button drawn as an outline and text in one colour.
 */
public class OutlineButton extends AppCompatButton {
    private final GradientDrawable outline = new GradientDrawable();

    public OutlineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes scale with display density. For example, at density 3 the corner radius is 12px
        // and the stroke width is 6px.
        outline.setCornerRadius(4 * density);
        outline.setColor(Color.TRANSPARENT);
        setBackground(outline);
        setColor(getCurrentTextColor());
    }

    public void setColor(@ColorInt int color) {
        // The stroke width is rounded to whole pixels, while the corner radius keeps its
        // fractional value.
        outline.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), color);
        setTextColor(color);
    }
}
