/*
 * Stand-in for the entry Activity of the hybrid-app runtime that shows the app's pages. The
 * runtime is a host program and is not rebuilt here: this is a plain, empty launcher Activity, so
 * that the app's launch intent resolves and a watchdog heal's relaunch lands.
 */
package io.dcloud;

import android.app.Activity;

public class EntryActivity extends Activity {
}
