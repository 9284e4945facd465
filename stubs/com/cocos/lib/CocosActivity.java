// Stand-in for the Cocos engine's base activity: it renders nothing and only does what this project
// relies on, making GlobalObject return the current activity and context.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
    }
}
