/*
 * Shows the metered paywall prompt, or tells the host activity to dismiss it when it is not
 * needed. On each resume it reads the paywall text settings and the session's paywall status. If
 * the paywall is off, the user is authorized, the meter is under its limit or the settings are
 * missing, it asks the host to dismiss it and stops. Otherwise it fills the dialog view with the
 * prompt texts and assist links, sends the login button to PaywallLoginActivity and launches the
 * email or dial intents the links produce. The host activity must implement PaywallStatusListener.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.paywall.config.PromptResources;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.PaywallStatus;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

import timber.log.Timber;

public class PaywallFragment extends Fragment implements PaywallDialogView.Listener, AssistTextUtil.PaywallAssistListener {
    public static final String TAG = PaywallFragment.class.getSimpleName();
    /**
     * Sets an empty argument bundle; the fragment reads no arguments.
     */
    public static PaywallFragment newInstance() {
        final Bundle args = new Bundle();
        final PaywallFragment fragment = new PaywallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private PaywallDialogView mDialogView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_paywall_meter, container, false);
        // The layout must contain paywallDialog; setting the listener here routes its login button
        // to onLoginRequested.
        mDialogView = root.findViewById(R.id.paywallDialog);
        mDialogView.setListener(this);
        return root;
    }

    /**
     * The checks run again on every resume, so a status change made while the fragment was away,
     * such as through the login screen, is picked up on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Optional<PaywallResources> paywallResources = MobileLocalNews.getSettingRetriever()
                .getSettingForKey(
                        "PAYWALL_TEXT_CONFIG_OBJECT",
                        OkUtil.mapJsonFromString(PaywallResources.class)
                );

        final MLNSession mlnSession = MLNSession.getExistingInstance(getActivity());
        final PaywallStatus paywallStatus = mlnSession.getPaywall().getStatus();
        final MeterStatus meterStatus = paywallStatus.getMeterStatus();

        // With count 2 and limit 3, 2 < 3, so the reader is still within the meter and the host is
        // asked to dismiss. At count 3 the prompt is shown. The fragment does not remove itself;
        // the host does.
        if (!paywallStatus.isPaywallEnabled()
                || paywallStatus.isUserAuthorized()
                || meterStatus.getCount() < meterStatus.getLimit()
                || !paywallResources.isPresent()) {
            getListener().onPaywallDismissed(PaywallFragment.this);
            return;
        }

        final PromptResources promptResources = paywallResources.get().getPromptResources();

        mDialogView.setMeterTitle(promptResources.getTitle());
        mDialogView.setMeterDescription(promptResources.getDescription());
        mDialogView.setActionLabel(promptResources.getAction());

        Optional<Spannable> assistSpan = AssistTextUtil.getAssistTextSpan(
                getResources(),
                paywallResources.get(),
                this
        );

        // An absent span, as in mode 0, is passed on unchanged for the view to handle.
        mDialogView.setAssistText(assistSpan);
    }

    @Override
    public void onLoginRequested(final PaywallDialogView view) {
        // Login runs in its own activity and returns no result here; its effect is seen only
        // through the status check in onResume.
        final Context context = getActivity();
        context.startActivity(PaywallLoginActivity.newIntent(context));
    }

    /**
     * The host is checked at each call rather than on attach, so a host that does not implement
     * the interface fails only when a dismissal is due.
     */
    private PaywallStatusListener getListener() {
        final FragmentActivity parent = getActivity();
        if (!(parent instanceof PaywallStatusListener)) {
            throw new RuntimeException(TAG + " Must be contained by an " +
                    "activity that implements " + PaywallStatusListener.class.getCanonicalName());
        }
        return (PaywallStatusListener) parent;
    }

    public interface PaywallStatusListener {
        void onPaywallDismissed(final PaywallFragment dialog);
    }

    /**
     * Catches any exception, such as having no app to handle the intent, and only logs it, so the
     * tap then does nothing visible. The address and subject are not used here because the intent
     * already carries them.
     */
    @Override
    public void sendEmail(String address, String subject, Intent emailIntent) {
        try {
            startActivity(emailIntent);
        } catch(Exception e) {
            Timber.e("Could not launch email intent!");
        }
    }

    @Override
    public void callPhoneNumber(String number, Intent dialIntent) {
        try {
            startActivity(dialIntent);
        } catch(Exception e) {
            Timber.e("Could not launch dial intent!");
        }
    }
}
