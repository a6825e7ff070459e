/*
 * Base of the two paywall login forms. A subclass inflates its layout, calls bindForm, and
 * implements login to validate its fields and pass the service's Observable to submit. bindForm
 * fills the assist links from the PAYWALL_TEXT_CONFIG_OBJECT setting and wires the login button to
 * login. submit shows progress, runs the check on the io scheduler and gives the answer or error
 * to the activity on the main thread. onDestroyView cancels a pending check.
 */
package com.obdaro.android.mln.articles.paywall.logins;

import android.content.Intent;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.AssistTextUtil;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.PaywallAuthorization;
import com.google.common.base.Optional;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/** What the two login forms share: the assist links, the login button and the answer for the host. */
public abstract class LoginFormFragment extends Fragment implements AssistTextUtil.PaywallAssistListener {
    /** The part of both forms' hosts that receives the paywall's answer. */
    public interface AuthorizationHost {
        /**
         * Called on the main thread with the answer of a completed check.
         */
        void onPaywallAuthorization(PaywallAuthorization authorization);

        /**
         * Called on the main thread when the check fails; the form is enabled again first.
         */
        void onPaywallError(Throwable throwable);
    }

    /**
     * Set by bindForm; setBusy needs it to have run first.
     */
    private View loginButton;
    private View progressView;
    /**
     * Kept only so that onDestroyView can cancel a check still in flight.
     */
    private Subscription loginSubscription;

    /** Binds the login button, progress and assist views that both layouts hold. */
    protected void bindForm(final View root) {
        // Both layouts must use these same ids, since this lookup is shared.
        loginButton = root.findViewById(R.id.paywall_login_button);
        progressView = root.findViewById(R.id.paywall_login_progress);
        final TextView assistView = (TextView) root.findViewById(R.id.paywall_login_assist);
        final Optional<PaywallResources> resources = MobileLocalNews.getSettingRetriever()
                .getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources.class));
        // Absent when the setting is missing or unparsable as PaywallResources, or when
        // AssistTextUtil returns nothing; the view is then hidden.
        final Optional<Spannable> assist = resources.isPresent()
                ? AssistTextUtil.getAssistTextSpan(getResources(), resources.get(), this)
                : Optional.<Spannable>absent();
        assistView.setText(assist.orNull());
        // Needed for the ClickableSpans in the assist text to respond to taps.
        assistView.setMovementMethod(LinkMovementMethod.getInstance());
        assistView.setVisibility(assist.isPresent() ? View.VISIBLE : View.GONE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                login();
            }
        });
    }

    /**
     * Called on each button press. An implementation validates its fields and calls submit only
     * with valid input.
     */
    protected abstract void login();

    /** Runs the check off the main thread and hands its answer, or its failure, to the host. */
    protected void submit(final Observable<PaywallAuthorization> authorization) {
        // Disables the button before subscribing, so a second press cannot start a parallel check.
        setBusy(true);
        loginSubscription = authorization
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PaywallAuthorization>() {
                    @Override
                    public void onCompleted() {
                    }

                    // The activity is cast to AuthorizationHost here, so it must implement that
                    // interface.
                    @Override
                    public void onError(final Throwable e) {
                        setBusy(false);
                        ((AuthorizationHost) getActivity()).onPaywallError(e);
                    }

                    @Override
                    public void onNext(final PaywallAuthorization answer) {
                        setBusy(false);
                        ((AuthorizationHost) getActivity()).onPaywallAuthorization(answer);
                    }
                });
    }

    private void setBusy(final boolean busy) {
        loginButton.setEnabled(!busy);
        progressView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Unsubscribing stops a late answer from reaching views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * The address and subject are not used; only the prepared intent is launched, and a failure to
     * launch is logged, not thrown.
     */
    @Override
    public void sendEmail(final String address, final String subject, final Intent emailIntent) {
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Timber.e("Could not launch email intent!");
        }
    }

    /**
     * As with email, a missing dialer is only logged.
     */
    @Override
    public void callPhoneNumber(final String number, final Intent dialIntent) {
        try {
            startActivity(dialIntent);
        } catch (Exception e) {
            Timber.e("Could not launch dial intent!");
        }
    }
}
