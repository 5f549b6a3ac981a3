/*
 * Stand-in for the WeChat sign-in SDK's callback Activity, which is a sign-in service and is not
 * rebuilt here. It takes the Intent that WeChat opens the callback screen with and finishes; it
 * checks nothing and signs nobody in.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class AbsWXCallbackActivity extends Activity {

    private static final String TAG = "WXCallback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    private void handle(Intent intent) {
        Log.i(TAG, "callback " + (intent == null ? null : intent.getExtras()));
        finish();
    }
}
