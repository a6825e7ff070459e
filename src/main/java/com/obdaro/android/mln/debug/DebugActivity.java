/*
 * Shows the debug text from DebugUtils as selectable text in a scrolling view built in code, under
 * an action bar whose up button closes the screen. The theme is set before super.onCreate, because
 * the window takes its theme from that call. When the base class is already finishing or expiring
 * the screen, no content is built.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;

/**
 * The debug menu: the device, app, session, location, push and weather state from DebugUtils.
 */
public class DebugActivity extends CrossSubscribableActivity {

    public static Intent newIntent(final Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_ActionBar);
        super.onCreate(savedInstanceState);
        if (isFinishing() || isExpiring()) {
            return;
        }
        setTitle(R.string.home_debug);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // 16 dp converted to pixels: on a density-2.0 screen this gives 16 * 2.0 = 32 px on each
        // side, and the cast drops any fraction.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        final TextView textView = new TextView(this);
        textView.setId(R.id.debug_text);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        textView.setText(DebugUtils.getDebugTextBlob(this));
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen rather than starting a parent activity.
        finish();
        return true;
    }
}
