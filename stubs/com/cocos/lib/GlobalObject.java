// Stand-in for the Cocos engine's GlobalObject (not served by any registry): only the members this
// project calls. The engine's activity, CocosActivity here, sets it up.
package com.cocos.lib;

import android.app.Activity;
import android.content.Context;

public class GlobalObject {
    private static Activity sActivity;

    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static Context getContext() {
        return sActivity;
    }
}
