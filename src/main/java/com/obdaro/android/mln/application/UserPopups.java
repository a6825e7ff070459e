package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.settings.ccpa.CcpaActivity;
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration;

/**
 * Pop-ups shown on the front page. The only one is the CCPA notice, shown once while CCPA is live.
 */
public final class UserPopups {

    private UserPopups() {
    }

    public static void launchUserPopups(final Activity activity) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        final ComplianceModule compliance = MobileLocalNews.getComplianceModule();
        // The module's flag was read at loading; the preference also covers a notice shown since.
        if (compliance == null || !compliance.shouldShowCcpaNotice() || Persistence.hasShownCcpa(prefs)) {
            return;
        }
        // Marked before the dialog is shown, so a dismissed dialog or a closed screen never brings
        // the notice back.
        Persistence.setHasShownCcpa(prefs);
        final CcpaConfiguration config = compliance.getCcpaConfig();
        // OK only dismisses; the neutral button opens the CCPA controls page.
        new AlertDialog.Builder(activity)
                .setTitle(config.getSettingsText().getControlSettingText())
                .setMessage(config.getSettingsText().getControlSummary())
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.home_ccpa_controls, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        activity.startActivity(CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.CONTROLS, false));
                    }
                })
                .show();
    }
}
