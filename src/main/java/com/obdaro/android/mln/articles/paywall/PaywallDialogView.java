/*
 * A vertical LinearLayout that inflates the paywall prompt layout into itself and exposes setters
 * for its texts. The one button reports a login request to an optional Listener.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.R;
import com.google.common.base.Optional;

/** The metered-paywall prompt: title, description, a login button and the support links. */
public class PaywallDialogView extends LinearLayout {
    /**
     * Receives the view whose login button was pressed.
     */
    public interface Listener {
        void onLoginRequested(PaywallDialogView view);
    }

    private final TextView titleView;
    private final TextView descriptionView;
    private final Button actionButton;
    private final TextView assistView;
    /**
     * Set after construction; until then, or when it is set to null, button presses do nothing.
     */
    private Listener listener;

    public PaywallDialogView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflates into this view, so the four ids below must exist in paywall_dialog_view or the
        // casts and calls that follow fail.
        inflate(context, R.layout.paywall_dialog_view, this);
        titleView = (TextView) findViewById(R.id.paywall_meter_title);
        descriptionView = (TextView) findViewById(R.id.paywall_meter_description);
        actionButton = (Button) findViewById(R.id.paywall_action);
        assistView = (TextView) findViewById(R.id.paywall_assist);
        // The assist text carries ClickableSpans
        assistView.setMovementMethod(LinkMovementMethod.getInstance());
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onLoginRequested(PaywallDialogView.this);
                }
            }
        });
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public void setMeterTitle(final String title) {
        titleView.setText(title);
    }

    public void setMeterDescription(final String description) {
        descriptionView.setText(description);
    }

    public void setActionLabel(final String label) {
        actionButton.setText(label);
    }

    /**
     * An absent text clears the view and hides it with GONE, so it takes no space in the layout.
     */
    public void setAssistText(final Optional<Spannable> assistText) {
        assistView.setText(assistText.orNull());
        assistView.setVisibility(assistText.isPresent() ? VISIBLE : GONE);
    }
}
