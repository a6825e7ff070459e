/*
 * Hosts the paywall login screen. It picks a basic or token login fragment to match the session
 * paywall's authentication service and reacts to the outcome the fragment reports through its Host
 * callbacks. Success records an event and closes the screen, and an unauthorized answer shows an
 * error dialog with configurable text. A service error records a failure, then either shows the
 * details in test builds or closes the screen, first calling triggerFailThroughMode on a
 * FailSafePaywall. isRunning follows the resumed state so dialogs appear only in the foreground,
 * and loginResources holds optional texts from settings.
 */
package com.obdaro.android.mln.articles.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.paywall.logins.BasicAuthLoginFragment;
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.google.common.base.Optional;

import timber.log.Timber;

public class PaywallLoginActivity extends CrossSubscribableActivity
        implements BasicAuthLoginFragment.Host, TokenAuthLoginFragment.Host  {

    public static Intent newIntent(final Context context) {
        return new Intent(context, PaywallLoginActivity.class);
    }

    private Paywall paywall;
    /**
     * Set to true in onResume and false in onPause; both dialog helpers check it and drop the
     * dialog when the activity is not in front.
     */
    private Boolean isRunning = false;
    /**
     * Stays null when the paywall text settings are absent, and displayAuthorizationError then
     * falls back to built-in strings.
     */
    private LoginResources loginResources = null;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return leaves the activity without a layout or login fragment, and paywall
        // stays null.
        if (isFinishing() || isExpiring()) {
            return;
        }

        setContentView(R.layout.activity_paywall_login);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Sample Local News");
            // The bar starts hidden; login fragments can show it again through
            // setActionBarVisible.
            actionBar.hide();
        }

        paywall = MLNSession.getExistingInstance(this).getPaywall();

        if (paywall == null) {
            throw new IllegalStateException("Unable to run PaywallLoginActivity without a paywall to log into");
        }

        // Fetch dynamic text
        final Optional<PaywallResources> paywallResources = MobileLocalNews.getSettingRetriever()
                .getSettingForKey(
                        "PAYWALL_TEXT_CONFIG_OBJECT",
                        OkUtil.mapJsonFromString(PaywallResources.class)
                );
        if (paywallResources.isPresent()) {
            loginResources = paywallResources.get().getLoginResources();
        }

        final Fragment authFragment;
        // Only BASIC and TOKEN have a login screen; any other type throws during creation.
        final AuthenticationService.ProcessType authenticationType = paywall.getAuthenticationService().getType();
        switch (authenticationType) {
            case BASIC:
                // Short mode tells the basic form that the display is shorter than the configured
                // minimum height.
                authFragment = BasicAuthLoginFragment.newInstance(isInShortMode());
                break;
            case TOKEN:
                authFragment = TokenAuthLoginFragment.newInstance();
                break;
            default:
                throw new IllegalStateException(
                        "Unable to support authentication service of type " + authenticationType
                );
        }

        // replace puts the chosen fragment into paywall_root_view, removing whatever fragment was
        // there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.paywall_root_view, authFragment)
                .commit();

        // PROMPTED is recorded each time setup reaches this point.
        sendPaywallLoginEvent(PaywallEvent.Status.PROMPTED);
    }

    /**
     * The event is stamped with the app clock's instant at the moment it is recorded.
     */
    private void sendPaywallLoginEvent(final PaywallEvent.Status status) {
        MLNSession.getExistingInstance(this)
                .recordEvent(
                        new PaywallEvent(MobileLocalNews.getClock().instant(), status)
                );
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void setActionBarVisible(final boolean show) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        if (show) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public BasicAuthenticationService getBasicAuthService() {
        return (BasicAuthenticationService) paywall.getAuthenticationService();
    }

    @Override
    public TokenAuthenticationService getTokenAuthService() {
        return (TokenAuthenticationService) paywall.getAuthenticationService();
    }

    /**
     * AUTHORIZED and UNAUTHORIZED are handled explicitly, and any other status counts as a service
     * error. UNAUTHORIZED records no event and keeps the screen open until OK is tapped in the
     * dialog.
     */
    @Override
    public void onPaywallAuthorization(PaywallAuthorization authorization) {
        switch (authorization.getStatus()) {
            case AUTHORIZED:
                Timber.i("User successfully authenticated and was authorized to paywall content");
                sendPaywallLoginEvent(PaywallEvent.Status.SUCCESS);
                finish();
                break;
            case UNAUTHORIZED:
                Timber.i("User is not authorized to paywall content");
                displayAuthorizationError();
                break;
            default:
                Timber.w("Authorization returned error %s", authorization.getMessage());
                sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
                // In test builds the message is shown, and the screen closes from the dialog's OK
                // button. In other builds it closes at once.
                if (BuildConfig.TEST_MODE) {
                    displayServiceError(authorization.getMessage());
                } else {
                    if (paywall instanceof FailSafePaywall) {
                        ((FailSafePaywall)paywall).triggerFailThroughMode();
                    }
                    finish();
                }
        }
    }

    /**
     * Follows the same path as the default branch above, but without the fail-safe trigger.
     */
    @Override
    public void onPaywallError(final Throwable throwable) {
        Timber.w(throwable, "Error while attempting to authorize user");
        sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
        if (BuildConfig.TEST_MODE) {
            displayServiceError(throwable.getMessage());
        } else {
            finish();
        }
    }

    /**
     * Compares the display height in pixels with the dimension resource, which getDimension also
     * returns in pixels. For example, 700 px against a 720 px threshold gives short mode.
     */
    private boolean isInShortMode() {
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size.y < getResources().getDimension(R.dimen.paywall_login_min_screen_height);
    }

    private void displayAuthorizationError() {
        // When paused, for example because a result arrives while another app is in front, the
        // dialog is skipped and the activity stays open.
        if (!isRunning) {
            return;
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        String title;
        String errorDescription;
        // Title and description both come from settings or both from resources; they are never
        // mixed.
        if (loginResources != null) {
            title = loginResources.getErrorTitle();
            errorDescription = loginResources.getErrorDescription();
        } else {
            title = getResources().getString(R.string.paywall_login_dialog_title);
            errorDescription = getString(R.string.paywall_login_fail);
        }

        dialogBuilder
                .setMessage(errorDescription)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
        dialogBuilder.show();
    }

    private void displayServiceError(final @Nullable String authErrorMessage) {
        if (!isRunning) {
            return;
        }

        // With the message "timeout", the text is the base error text, a space, then the
        // auth-message resource formatted with "timeout". With null, only the base text shows.
        String errorText = getString(R.string.paywall_error_text);
        if (authErrorMessage != null) {
            errorText += " " + getString(R.string.paywall_error_auth_message, authErrorMessage);
        }
        final AlertDialog errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.paywall_error_title)
                .setCancelable(false)
                .setMessage(errorText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                }).create();
        errorDialog.show();
    }
}
