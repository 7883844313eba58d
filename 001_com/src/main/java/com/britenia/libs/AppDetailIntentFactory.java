/*
 * Lets callers choose the intent that opens the app's settings page. DEFAULT builds the standard
 * Android details screen, and EasyPermission.openAppDetailSettings starts whatever intent the
 * factory returns.
 */
package com.britenia.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Builds the intent that opens the app's details page in the system settings, where the user can
 * grant permissions by hand. Devices with their own settings app provide their own factory.
 */
public interface AppDetailIntentFactory {

    /**
     * The standard Android app details screen of the context's package.
     */
    AppDetailIntentFactory DEFAULT = new AppDetailIntentFactory() {
        @Override
        public Intent createIntent(Context context) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The data must be a package URI whose scheme-specific part is the package name, with
            // no fragment.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        }
    };

    /**
     * Create the intent to show the app details page
     *
     * @param context context
     * @return the intent
     */
    Intent createIntent(Context context);
}
