/*
 * The subscriber-code paywall form. It checks the trimmed code is not empty and submits the token
 * service's authorisation through LoginFormFragment.
 */
package com.obdaro.android.mln.articles.paywall.logins;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.paywall.auth.TokenAuthenticationService;

/** Subscriber code form; the host gets the paywall's answer. */
public class TokenAuthLoginFragment extends LoginFormFragment {
    /**
     * The hosting activity must implement this, because getLoginHost casts to it.
     */
    public interface Host extends AuthorizationHost {
        TokenAuthenticationService getTokenAuthService();
    }

    public static Fragment newInstance() {
        return new TokenAuthLoginFragment();
    }

    private EditText tokenView;

    private Host getLoginHost() {
        return (Host) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_token_auth_login, container, false);
        tokenView = (EditText) root.findViewById(R.id.paywall_token);
        // Called after the token view is found, and binds the shared button, progress and assist
        // views from this layout.
        bindForm(root);
        return root;
    }

    @Override
    protected void login() {
        // Surrounding spaces are removed, so a code of only spaces counts as empty and gets the
        // required-field error.
        final String token = tokenView.getText().toString().trim();
        if (token.isEmpty()) {
            tokenView.setError(getString(R.string.paywall_login_required));
            return;
        }
        submit(getLoginHost().getTokenAuthService().authorize(token));
    }
}
