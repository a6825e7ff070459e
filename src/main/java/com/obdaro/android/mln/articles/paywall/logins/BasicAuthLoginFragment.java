/*
 * The user-name-and-password paywall form. It checks that both fields are filled, then hands the
 * basic-auth service's authorisation to LoginFormFragment.submit. A short mode hides the in-form
 * title and shows the action bar instead.
 */
package com.obdaro.android.mln.articles.paywall.logins;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.paywall.auth.BasicAuthenticationService;

/** User name and password form; the host gets the paywall's answer. */
public class BasicAuthLoginFragment extends LoginFormFragment {
    /**
     * Argument key read by isShortMode.
     */
    private static final String ARG_SHORT_MODE = "shortMode";

    /**
     * The activity hosting this fragment must implement this interface, because getLoginHost casts
     * to it.
     */
    public interface Host extends AuthorizationHost {
        void setActionBarVisible(boolean show);

        BasicAuthenticationService getBasicAuthService();
    }

    /**
     * Stores the short-mode flag in the arguments, so it survives fragment re-creation.
     */
    public static Fragment newInstance(final boolean shortMode) {
        final Bundle args = new Bundle();
        args.putBoolean(ARG_SHORT_MODE, shortMode);
        final BasicAuthLoginFragment fragment = new BasicAuthLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private EditText usernameView;
    private EditText passwordView;

    /**
     * Without arguments, as when the fragment is built directly and not through newInstance, short
     * mode is off.
     */
    private boolean isShortMode() {
        return getArguments() != null && getArguments().getBoolean(ARG_SHORT_MODE);
    }

    /**
     * Throws ClassCastException if the activity does not implement Host.
     */
    private Host getLoginHost() {
        return (Host) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_basic_auth_login, container, false);
        usernameView = (EditText) root.findViewById(R.id.paywall_username);
        passwordView = (EditText) root.findViewById(R.id.paywall_password);
        // On a short screen the title moves to the action bar to leave room for the keyboard
        root.findViewById(R.id.paywall_login_title).setVisibility(isShortMode() ? View.GONE : View.VISIBLE);
        // Must follow the inflation, because bindForm looks up the shared button, progress and
        // assist views inside this root.
        bindForm(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the action bar follows this form's mode after another screen has
        // changed it.
        getLoginHost().setActionBarVisible(isShortMode());
    }

    @Override
    protected void login() {
        // The user name is trimmed but the password is not, so spaces in a password are kept.
        final String username = usernameView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        // Only the first empty field gets an error; for example, with both fields empty only the
        // user name is marked, and nothing is submitted.
        if (username.isEmpty()) {
            usernameView.setError(getString(R.string.paywall_login_required));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.paywall_login_required));
            return;
        }
        submit(getLoginHost().getBasicAuthService().authorize(username, password));
    }
}
