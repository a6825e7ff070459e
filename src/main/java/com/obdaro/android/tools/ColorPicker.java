/*
 * Dialog for entering a colour as "#RRGGBB". show builds an AlertDialog with a text field
 * prefilled from the current colour. The OK button parses the field, stores the result as opaque
 * and passes it to the listener. Invalid text keeps the dialog open with an error. setColor and
 * setListener must be called before show to take effect for that dialog.
 */
package com.obdaro.android.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;

/** A plain colour dialog: type a "#RRGGBB" value and press OK. */
public class ColorPicker {
    public interface OnColorSelected {
        void onColorSelected(@ColorInt int color);
    }

    private final Context context;
    private OnColorSelected listener;
    @ColorInt
    private int color = Color.BLACK;
    /**
     * The dialog on screen, or null when none is shown; dismiss clears it.
     */
    private AlertDialog dialog;

    public ColorPicker(Context context) {
        this.context = context;
    }

    public ColorPicker setListener(OnColorSelected listener) {
        this.listener = listener;
        return this;
    }

    /** The colour the field starts with. */
    public ColorPicker setColor(@ColorInt int color) {
        this.color = color;
        return this;
    }

    public void show() {
        // Any dialog already open is closed first, so one picker shows at most one dialog.
        dismiss();
        final EditText hex = new EditText(context);
        hex.setSingleLine();
        // The alpha byte is masked off, so the field shows only RGB. For example 0x80FF8800 is
        // shown as "#FF8800".
        hex.setText(String.format("#%06X", 0xFFFFFF & color));
        dialog = new AlertDialog.Builder(context)
                .setTitle("Tint color")
                .setView(hex)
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
                    // Text without "#" gets one added, so "ff8800" parses. OR-ing 0xFF000000
                    // forces full opacity, so an "#AARRGGBB" entry such as "#80FF8800" is stored
                    // as 0xFFFF8800.
                    color = Color.parseColor(text.startsWith("#") ? text : "#" + text) | 0xFF000000;
                } catch (IllegalArgumentException e) {
                    // The error hint shows the expected form, and returning here leaves the dialog
                    // and the stored colour as they were.
                    hex.setError("#RRGGBB");
                    return;
                }
                // The dialog is closed before the listener runs, so a listener that calls show
                // again opens a fresh dialog.
                dismiss();
                if (listener != null) {
                    listener.onColorSelected(color);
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
}
