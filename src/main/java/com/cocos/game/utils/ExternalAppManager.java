/*
 * Sends the user to this app's details page in the system settings.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cocos.lib.GlobalObject;

public class ExternalAppManager {

    /**
     * Opens this app's details screen in the system settings, where its permissions are changed.
     */
    public static void openAppPermissionCenter() {
        Activity activity = GlobalObject.getActivity();
        // With no current activity, nothing is started and the call returns quietly.
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
