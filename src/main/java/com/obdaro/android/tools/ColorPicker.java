package com.obdaro.android.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;

/** A plain colour dialog: tap a preset swatch, or type a "#RRGGBB" value and press OK. */
public class ColorPicker {
    public interface OnColorSelected {
        void onColorSelected(@ColorInt int color);
    }

    private static final int[] PRESETS = {
            0xFF1565C0, 0xFFC62828, 0xFF2E7D32, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFF37474F, 0xFF000000
    };

    private final Context context;
    private OnColorSelected listener;
    @ColorInt
    private int color = PRESETS[0];
    private AlertDialog dialog;

    public ColorPicker(Context context) {
        this.context = context;
    }

    public ColorPicker setListener(OnColorSelected listener) {
        this.listener = listener;
        return this;
    }

    /** The colour the hex field starts with. */
    public ColorPicker setColor(@ColorInt int color) {
        this.color = color;
        return this;
    }

    public void show() {
        dismiss();
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        LinearLayout swatches = new LinearLayout(context);
        for (final int preset : PRESETS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(preset);
            swatch.setContentDescription(format(preset));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(preset);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1f);
            lp.setMargins(dp(2), 0, dp(2), 0);
            swatches.addView(swatch, lp);
        }
        root.addView(swatches);

        final EditText hex = new EditText(context);
        hex.setSingleLine();
        hex.setHint("#RRGGBB");
        hex.setText(format(color));
        root.addView(hex);

        dialog = new AlertDialog.Builder(context)
                .setTitle("Tint color")
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        // Set after show() so that an invalid value keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = hex.getText().toString().trim();
                try {
                    select(Color.parseColor(text.startsWith("#") ? text : "#" + text));
                } catch (IllegalArgumentException e) {
                    hex.setError("#RRGGBB");
                }
            }
        });
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void select(@ColorInt int selected) {
        color = selected | 0xFF000000;
        dismiss();
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static String format(@ColorInt int c) {
        return String.format("#%06X", 0xFFFFFF & c);
    }
}
