/*
 * Ends the app from outside its normal flow. It finishes the given Activity and removes its task
 * from recents, then kills the process after a short delay on the main thread, and falls back to
 * immediate steps whenever one of these throws.
 */
package com.lorvatia.shell;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 统一退出：先把整个 App 从多任务清掉，再结束进程。
 */
public final class AppQuitter {

    private static final String TAG = "LorvatiaQuit";

    /** finish 之后等待多久再结束进程，让 Activity 关闭生效。 */
    private static final long KILL_DELAY_MS = 80;

    private AppQuitter() {}

    /**
     * 立即从多任务清掉自己并退出进程。
     */
    public static void quitNow(Activity activity) {
        try {
            // A null or already-finishing Activity is skipped, but the process is still killed
            // below.
            if (activity != null && !activity.isFinishing()) {
                activity.finishAndRemoveTask();
            }
        } catch (Throwable t) {
            Log.w(TAG, "finishAndRemoveTask failed", t);
            if (activity != null) {
                try {
                    activity.finish();
                } catch (Throwable ignored) {
                }
            }
        }
        killLater();
    }

    private static void killLater() {
        try {
            // The 80 ms delay lets the finish reach the system before the process dies.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    killSelf();
                }
            }, KILL_DELAY_MS);
        } catch (Throwable t) {
            Log.w(TAG, "schedule kill failed, kill immediately", t);
            killSelf();
        }
    }

    private static void killSelf() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignored) {
        }
        try {
            // A second way to end the process if killProcess returned or threw.
            System.exit(0);
        } catch (Throwable ignored) {
        }
    }
}
