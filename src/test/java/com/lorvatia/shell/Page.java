package com.lorvatia.shell;

import android.app.Activity;

/** An app page's Activity that tells whether its task was removed; Robolectric only marks it finished. */
public class Page extends Activity {

    boolean taskRemoved;

    @Override
    public void finishAndRemoveTask() {
        taskRemoved = true;
        super.finishAndRemoveTask();
    }
}
