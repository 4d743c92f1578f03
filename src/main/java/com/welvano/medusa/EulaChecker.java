/*
 * Shows a license agreement dialog once per app version code and records acceptance in the default
 * shared preferences under a key made of "eula_" plus the version code. showEulaIfNeeded first
 * reads the current key; if it is unset, it searches keys for lower version codes and carries any
 * acceptance found forward to the current key. If no acceptance exists, it builds an AlertDialog.
 * Accepting stores the key and reruns the activity's pause and resume code. Declining or
 * cancelling finishes the activity without storing anything.
 */
package com.welvano.medusa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class EulaChecker {
    Medusa_Activity activity;
    /**
     * The backward search stops at this version code, so acceptance stored only under keys below
     * eula_10 is not counted.
     */
    private final int minEulaVersion = 10;
    private String eulaKeyPrefix = "eula_";

    public EulaChecker(Medusa_Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads this app's own PackageInfo. If the package manager throws NameNotFoundException, the
     * exception is swallowed and null is returned.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pi;
    }

    public void showEulaIfNeeded() {
        PackageInfo versionInfo = getPackageInfo();

        // the eulaKey changes every time you increment the version code in the
        // AndroidManifest.xml
        final String key = eulaKeyPrefix + versionInfo.versionCode;
        // The accept button's listener captures this same preferences object, so it writes to the
        // store this check reads.
        final SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        boolean hasBeenShown = defaultSharedPreferences.getBoolean(key, false);
        if (!hasBeenShown) {
            // Walks from versionCode - 1 down to 10; once true it stays true. With versionCode 14
            // it checks eula_13 to eula_10, and acceptance under eula_11 is enough. An old
            // acceptance is then stored under the current key, which the scanner reads.
            for (int i = versionInfo.versionCode - 1; i >= minEulaVersion; i--) {
                String prefKey = eulaKeyPrefix + i;
                if (hasBeenShown == true
                        || defaultSharedPreferences.getBoolean(prefKey, false)) {
                    hasBeenShown = true;
                } else {
                    hasBeenShown = false;
                }
            }
            if (hasBeenShown) {
                // commit() writes synchronously. On the next call the current key is found
                // directly and the backward search is skipped.
                defaultSharedPreferences.edit().putBoolean(key, true).commit();
            }
        }
        if (!hasBeenShown) { // this will be triggered on install
            // For a versionName of "1.4" the title reads as the app name followed by " v1.4 EULA".
            String title = activity.getString(R.string.app_name) + " v"
                    + versionInfo.versionName + " EULA";
            String message = activity.getString(R.string.EULA);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.EULA_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    // Mark this version as read.
                                    SharedPreferences.Editor sharedPreferencesEditor = defaultSharedPreferences
                                            .edit();
                                    sharedPreferencesEditor
                                            .putBoolean(key, true);
                                    sharedPreferencesEditor.commit();
                                    dialogInterface.dismiss();
                                    // Runs only after the key is committed and the dialog is
                                    // dismissed. Calling onPause and then onResume directly reruns
                                    // the activity's own code for those two methods with
                                    // acceptance already recorded.
                                    activity.onPause();
                                    activity.onResume();
                                }
                            })
                    .setNegativeButton(R.string.EULA_cancel,
                            new DialogInterface.OnClickListener() {
                                // Declining stores nothing, so the dialog appears again on the
                                // next call to showEulaIfNeeded.
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    // Close the activity as they have declined
                                    // the EULA
                                    activity.finish();
                                }

                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                // Cancelling the dialog is handled like declining: the activity
                                // finishes and no key is written.
                                @Override
                                public void onCancel(
                                        DialogInterface dialogInterface) {
                                    activity.finish();
                                }

                            });
            // show() returns at once, so showEulaIfNeeded returns before the user chooses; the
            // choice arrives later through the listeners above.
            builder.create().show();
        }
    }
}
