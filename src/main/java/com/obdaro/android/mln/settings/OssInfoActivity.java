/*
 * Shows a fixed list of bundled libraries and their licences in one padded, scrollable text view
 * built in code, with no layout resource. Up navigation finishes the activity instead of starting
 * a parent, so the user returns to whichever screen opened it.
 */
package com.obdaro.android.mln.settings;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;

/**
 * The open-source libraries the app ships, with their licences.
 */
public class OssInfoActivity extends AppCompatActivity {
    private static final String APACHE_2 = "Apache License 2.0";
    /**
     * Each row is {library name, licence}, and onCreate reads only indexes 0 and 1, so every row
     * needs at least those two entries. The row order here is the order on screen.
     */
    private static final String[][] LIBRARIES = {
            {"Android Jetpack (AndroidX)", APACHE_2},
            {"Material Components for Android", APACHE_2},
            {"ExoPlayer", APACHE_2},
            {"Firebase Android SDK", APACHE_2},
            {"Gson", APACHE_2},
            {"Guava", APACHE_2},
            {"Kotlin Standard Library", APACHE_2},
            {"OkHttp", APACHE_2},
            {"Okio", APACHE_2},
            {"Picasso", APACHE_2},
            {"RxAndroid", APACHE_2},
            {"RxJava", APACHE_2},
            {"Sentry Java", "BSD 3-Clause License"},
            {"ThreeTen Backport", "BSD 3-Clause License"},
            {"Timber", APACHE_2},
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before the window and action bar
        // are created.
        setTheme(R.style.AppTheme_ActionBar);
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_open_source);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final StringBuilder text = new StringBuilder();
        for (String[] library : LIBRARIES) {
            text.append(library[0]).append('\n').append(library[1]).append("\n\n");
        }
        // Converts 16 dp to pixels using the screen density, so density 2.0 gives 32 px; the int
        // cast drops any fraction.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        final TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        // trim removes the blank line left after the last entry.
        textView.setText(text.toString().trim());
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
