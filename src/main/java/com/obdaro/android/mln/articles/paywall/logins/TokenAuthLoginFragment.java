package com.obdaro.android.mln.articles.paywall.logins;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.AssistTextUtil;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.google.common.base.Optional;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/** Subscriber code form; the host gets the paywall's answer. */
public class TokenAuthLoginFragment extends Fragment implements AssistTextUtil.PaywallAssistListener {
    public interface Host {
        TokenAuthenticationService getTokenAuthService();

        void onPaywallAuthorization(PaywallAuthorization authorization);

        void onPaywallError(Throwable throwable);
    }

    public static Fragment newInstance() {
        return new TokenAuthLoginFragment();
    }

    private EditText tokenView;
    private Button loginButton;
    private View progressView;
    private Subscription loginSubscription;

    private Host getLoginHost() {
        return (Host) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_token_auth_login, container, false);
        tokenView = (EditText) root.findViewById(R.id.paywall_token);
        loginButton = (Button) root.findViewById(R.id.paywall_login_button);
        progressView = root.findViewById(R.id.paywall_login_progress);

        final TextView assistView = (TextView) root.findViewById(R.id.paywall_login_assist);
        final Optional<PaywallResources> resources = MobileLocalNews.getSettingRetriever()
                .getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources.class));
        final Optional<Spannable> assist = resources.isPresent()
                ? AssistTextUtil.getAssistTextSpan(getResources(), resources.get(), this)
                : Optional.<Spannable>absent();
        assistView.setText(assist.orNull());
        assistView.setMovementMethod(LinkMovementMethod.getInstance());
        assistView.setVisibility(assist.isPresent() ? View.VISIBLE : View.GONE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                login();
            }
        });
        return root;
    }

    private void login() {
        final String token = tokenView.getText().toString().trim();
        if (token.isEmpty()) {
            tokenView.setError(getString(R.string.paywall_login_required));
            return;
        }
        setBusy(true);
        loginSubscription = getLoginHost().getTokenAuthService()
                .authorize(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PaywallAuthorization>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        setBusy(false);
                        getLoginHost().onPaywallError(e);
                    }

                    @Override
                    public void onNext(final PaywallAuthorization authorization) {
                        setBusy(false);
                        getLoginHost().onPaywallAuthorization(authorization);
                    }
                });
    }

    private void setBusy(final boolean busy) {
        loginButton.setEnabled(!busy);
        progressView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void sendEmail(final String address, final String subject, final Intent emailIntent) {
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Timber.e("Could not launch email intent!");
        }
    }

    @Override
    public void callPhoneNumber(final String number, final Intent dialIntent) {
        try {
            startActivity(dialIntent);
        } catch (Exception e) {
            Timber.e("Could not launch dial intent!");
        }
    }
}
