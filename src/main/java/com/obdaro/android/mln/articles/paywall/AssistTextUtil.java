/*
 * Builds the clickable support prompt for the paywall dialog and turns taps on it into email or
 * dial intents. getAssistTextSpan reads the login settings and appends the assist text and a
 * lead-in. It then adds one or two underlined, tinted links, depending on the assist mode. Each
 * link holds an Action0 that, on tap, builds an Intent from the paywall settings and hands it to
 * the PaywallAssistListener, which decides how to launch it. Settings are read only at tap time,
 * so a missing address or number fails on the tap, not while the text is built.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import rx.functions.Action0;

public class AssistTextUtil {
    /**
     * Receives the ready-made intent together with the raw address or number; implementations
     * choose how, or whether, to start it.
     */
    public interface PaywallAssistListener {
        void sendEmail(String address, String subject, Intent emailIntent);
        void callPhoneNumber(String number, Intent dialIntent);
    }

    /**
     * Returns absent for mode 0. Otherwise it returns "assist", a newline, the tap-to string and a
     * space, then the links for the mode. A mode outside 0 to 3 still yields the lead-in with no
     * link rather than absent.
     */
    public static Optional<Spannable> getAssistTextSpan(
            final Resources resources,
            final PaywallResources paywallResources,
            final PaywallAssistListener paywallAssistListener
    ) {
        final LoginResources loginResources = paywallResources.getLoginResources();
        final String assist = loginResources.getAssist();
        // Assist modes: 0 = none, 1 = email only, 2 = phone only, 3 = email and phone
        final int mode = loginResources.getAssistMode();

        if (mode == 0) {
            return Optional.absent();
        }

        final SpannableStringBuilder out = new SpannableStringBuilder();

        out.append(assist)
                .append('\n')
                .append(resources.getString(R.string.paywall_support_tap_to))
                .append(' ');

        final String emailLabel = resources.getString(R.string.paywall_support_email_link);
        // Both actions are created for every nonzero mode even when only one is used; creating
        // them reads nothing, as they only capture the arguments.
        final Action0 sendEmailAction = getSendSupportEmailAction(resources, paywallResources, paywallAssistListener);
        final String callSupportLabel = resources.getString(R.string.paywall_support_call_link);
        final Action0 callSupportAction = getDialSupportAction(paywallResources, paywallAssistListener);

        // Mode 3 joins the two links with a literal separator; only the links carry spans, not the
        // separator.
        if (mode == 3) {
            out.append(buildHighlightActionSpan(emailLabel, resources, sendEmailAction))
                    .append(" or ")
                    .append(buildHighlightActionSpan(callSupportLabel, resources, callSupportAction));
        } else if (mode == 2) {
            out.append(buildHighlightActionSpan(callSupportLabel, resources, callSupportAction));
        } else if (mode == 1) {
            out.append(buildHighlightActionSpan(emailLabel, resources, sendEmailAction));
        }

        return Optional.of((Spannable)out);
    }

    /**
     * Covers the whole label, from 0 to its length, with three spans: underline, tint colour and a
     * click handler. EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge from taking on
     * the styling.
     */
    private static SpannableString buildHighlightActionSpan(
            final String label,
            final Resources resources,
            Action0 clickAction
    ) {
        final SpannableString out = new SpannableString(label);

        out.setSpan(new UnderlineSpan(), 0, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The tint is read once when the span is built, so the colour is fixed from then on.
        out.setSpan(
                new ForegroundColorSpan(MobileLocalNews.getAppThemeTinter().getColor()),
                0,
                out.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        out.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                clickAction.call();
            }
        }, 0, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return out;
    }

    /**
     * The closure captures the arguments; paywall settings are read only when call runs.
     */
    private static Action0 getSendSupportEmailAction(
            final Resources resources,
            final PaywallResources paywallResources,
            final PaywallAssistListener paywallAssistListener
    ) {
        return new Action0() {
            @Override
            public void call() {
                sendSupportEmail(resources, paywallResources, paywallAssistListener);
            }
        };
    }

    private static void sendSupportEmail(
            final Resources resources,
            final PaywallResources paywallResources,
            final PaywallAssistListener paywallAssistListener
    ) {
        // Throws NullPointerException from inside the click handler when no support email is
        // configured.
        final String supportEmail = Preconditions.checkNotNull(
                paywallResources.getSupportEmail(),
                "Unable to send support email without a specific address"
        );

        // A configured subject wins; otherwise the resource string is formatted with a fixed app
        // name. The fallback is formatted even when it is not needed.
        final String emailSubject = MoreObjects.firstNonNull(
                paywallResources.getEmailSubject(),
                resources.getString(R.string.paywall_support_subject, "Sample Local News")
        );

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type targets mail handlers; EXTRA_EMAIL takes an array even for a
        // single recipient.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,  emailSubject);

        paywallAssistListener.sendEmail(supportEmail, emailSubject, emailIntent);
    }

    private static Action0 getDialSupportAction(
            final PaywallResources paywallResources,
            final PaywallAssistListener paywallAssistListener
    ) {
        return new Action0() {
            @Override
            public void call() {
                callSupport(paywallResources, paywallAssistListener);
            }
        };
    }

    private static void callSupport(
            final PaywallResources paywallResources,
            final PaywallAssistListener paywallAssistListener
    ) {
        // Throws NullPointerException at tap time when no support phone is configured.
        final String supportPhone = Preconditions.checkNotNull(
                paywallResources.getSupportPhone(),
                "Unable to send support email without a specific address"
        );

        // For example, "555-0100" becomes tel:555-0100. ACTION_DIAL only opens the dialer with the
        // number filled in.
        final String telUrl = "tel:" + supportPhone;
        final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse(telUrl));
        paywallAssistListener.callPhoneNumber(supportPhone, dialIntent);
    }
}
