/*
 * Main game activity: it publishes itself in a static field, starts the location plugin once
 * created, and hands both permission results and the provider-settings screen's result on to that
 * plugin.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {

    public static AppActivity sActivity;

    /**
     * Set by EventReport once the ad ID lookup has run; null until then.
     */
    public static String advertisingId;

    public static String getChannel() {
        // Reads through App.instance, so it works only after the Application's onCreate has run.
        return App.instance.getString(R.string.channel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // The plugin is initialised after super.onCreate, with this activity as its host.
        LocationPlugin.getInstance().init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationPlugin.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the provider-settings request code is forwarded, and resultCode and data are
        // ignored. LocationPluginTest shows a cancelled settings screen still gets an answer.
        if (requestCode == LocationPlugin.REQUEST_CODE_LOCATION_PROVIDER) {
            LocationPlugin.getInstance().onRequestCheckProviderAvailable();
        }
    }
}
