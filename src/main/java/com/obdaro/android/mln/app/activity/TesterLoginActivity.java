/*
 * Lets a tester enter credentials, saves them in the app's shared preferences, and shows an
 * AppSelectionFragment listing the apps those credentials allow. The fragment calls back through
 * AppSelectionFragment.Host: getLoginInteractor supplies the network call, removeSearch closes the
 * list and onAppSelected switches apps. Choosing an app stores its id, starts the loading screen
 * at the root uri and closes this screen. The static getters let callers read the saved
 * credentials without opening this screen.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Test builds: the tester logs in to the app list service and picks the app to run. The
 * credentials are cached for the home screen's "set app id" item.
 */
public class TesterLoginActivity extends AppCompatActivity implements AppSelectionFragment.Host {
    /**
     * These preference keys are written by login and read by the two cached getters.
     */
    private static final String PREFS_TESTER_USER = "TESTER_USER";
    private static final String PREFS_TESTER_PASSWORD = "TESTER_PASSWORD";

    private EditText userView;
    private EditText passwordView;

    public static Intent newIntent(final Context context) {
        return new Intent(context, TesterLoginActivity.class);
    }

    public static Optional<String> getCachedUser(final SharedPreferences prefs) {
        // A missing key and a stored empty string both give absent. For example, a tester who
        // saved an empty user name gets Optional.absent().
        return Optional.fromNullable(Strings.emptyToNull(prefs.getString(PREFS_TESTER_USER, null)));
    }

    public static Optional<String> getCachedPassword(final SharedPreferences prefs) {
        // Same rule as getCachedUser: an empty stored password counts as absent.
        return Optional.fromNullable(Strings.emptyToNull(prefs.getString(PREFS_TESTER_PASSWORD, null)));
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_ActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tester_login);
        setTitle(R.string.home_tester_login);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        userView = findViewById(R.id.tester_user);
        passwordView = findViewById(R.id.tester_password);
        // Prefills the fields from the cache and leaves them empty when nothing is stored.
        userView.setText(getCachedUser(prefs).or(""));
        passwordView.setText(getCachedPassword(prefs).or(""));
        findViewById(R.id.tester_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                login();
            }
        });
    }

    private void login() {
        // Only the user name is trimmed. The password is sent and stored exactly as typed, spaces
        // included.
        final String user = userView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        // The credentials are saved before the request starts, so they stay cached even when that
        // login then fails.
        MobileLocalNews.getSharedPreferences(this).edit()
                .putString(PREFS_TESTER_USER, user)
                .putString(PREFS_TESTER_PASSWORD, password)
                .apply();
        // A new login replaces the list of the previous one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tester_app_list, AppSelectionFragment.newFragment(false, user, password))
                .commit();
    }

    @NonNull
    @Override
    public AppListLoginInteractor getLoginInteractor() {
        // Each call builds a fresh interactor on top of the app's network service.
        return new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
    }

    @Override
    public void removeSearch() {
        final Fragment list = getSupportFragmentManager().findFragmentById(R.id.tester_app_list);
        // The list may not exist yet, for example before the first login, and then nothing is
        // removed.
        if (list != null) {
            getSupportFragmentManager().beginTransaction().remove(list).commit();
        }
    }

    @Override
    public void onAppSelected(@NonNull final String appId) {
        // The app id is stored first, so the loading screen loads the chosen app, then opens home.
        MobileLocalNews.getInstance(this).setAppId(appId);
        startActivity(AppLoadingActivity.newIntent(this, MlnUriIntents.forRoot(this)));
        // finish takes this screen off the back stack, so pressing back from the loading screen
        // does not return here.
        finish();
    }
}
