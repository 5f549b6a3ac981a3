/*
 * Restarts the app process when the foreground UI looks stuck, judged by a heartbeat timestamp in
 * the lorvatia_hb preferences that this class only reads. onCreate tracks the resumed Activity
 * through lifecycle callbacks and starts a main-thread tick that runs check every TICK_MS. check
 * skips background and grace periods, then tests for a boot stall or a stale heartbeat and hands
 * either case to tryHeal. tryHeal applies a cooldown and a persisted per-window limit before
 * restartApp relaunches the app and exits.
 */
package com.lorvatia.shell;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 进程级看门狗。
 *
 * 【看门狗语义】
 * - Activity Resumed 期间，每 TICK_MS 检查心跳年龄。
 * - 心跳超过 BEAT_TIMEOUT_MS 未更新 → 自愈重启。
 * - 启动 BOOT_STALL_MS 后仍无心跳 → 失败启动 → 自愈重启。
 *
 * 【自愈】
 * 清掉当前任务，重新拉起启动 Activity，随后 exit(0) 结束旧进程。
 * 30 分钟内最多自愈 MAX_HEALS 次，两次之间至少间隔 COOLDOWN_MS。
 */
public class WatchdogProvider extends ContentProvider {

    private static final String TAG = "LorvatiaWD";
    private static final String SP  = "lorvatia_hb";
    /**
     * The heartbeat time is in epoch milliseconds and is compared against
     * System.currentTimeMillis. A missing key reads as 0, which is below bootAt and so counts as
     * no heartbeat.
     */
    private static final String KEY_T = "t";
    /**
     * A separate preferences file holds the heal window start and count, so the circuit breaker
     * survives the exit(0) restarts.
     */
    private static final String SP_WD = "lorvatia_wd";
    private static final String SP_HEAL_AT = "heal_at";
    private static final String SP_HEAL_N = "heal_n";

    private static final long TICK_MS        = 4000;   // 巡检周期
    /**
     * Applied to the later of the last heartbeat and the last resume, so the worst-case detection
     * delay is about 16 s plus one 4 s tick.
     */
    private static final long BEAT_TIMEOUT_MS = 16000; // 心跳久未刷新 → 判定卡死
    private static final long RESUME_GRACE_MS = 12000; // 回前台后留给首个心跳的时间，免误判
    private static final long BOOT_STALL_MS  = 12000; // 启动后这么久仍无任何心跳 → 失败启动 → 自愈
    private static final long CIRCUIT_WINDOW_MS = 30 * 60 * 1000L; // 自愈 30 分钟窗
    private static final int  MAX_HEALS = 3;                       // 达此次数即停，不死循环
    private static final long COOLDOWN_MS = 3 * 60 * 1000L;        // 两次自愈最小间隔

    private Handler handler;
    private volatile boolean resumed = false;     // 当前是否有前台 Activity（仅 Resumed 期间巡检）
    private volatile Activity curActivity = null; // 当前前台 Activity，用于自愈前收尾
    private long resumeAt = 0;                    // 最近一次 Activity Resumed 的时刻（免误判锚点）
    private long bootAt = 0;                      // 看门狗启动时刻（失败启动检测锚点）
    /**
     * Held only in memory, so the cooldown resets with each new process; across restarts only the
     * persisted window count limits heals.
     */
    private long lastHealAt = 0;                  // 冷却锚点：上次自愈时刻

    /**
     * Reschedules itself after every check, even when check throws, so ticking never stops once
     * started.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                check();
            } catch (Throwable ignored) {
                // 看门狗绝不崩
            }
            if (handler != null) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        if (ctx == null) return false;
        bootAt = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper());

        // 诊断：记 provider 实际起来了 + pid。
        log(ctx, "provider onCreate pid=" + android.os.Process.myPid());

        // Resumed 信号：无前台 Activity 时跳过自愈巡检。
        try {
            Application app = (Application) ctx.getApplicationContext();
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity a) {
                    resumed = true;
                    curActivity = a;
                    resumeAt = System.currentTimeMillis();
                    log(getContext(), "resume " + a.getClass().getSimpleName());
                }
                // Pausing stops checks at once. curActivity is kept until the Activity is
                // destroyed, so a heal can still remove its task.
                @Override public void onActivityPaused(Activity a) { resumed = false; }
                @Override public void onActivityDestroyed(Activity a) {
                    if (curActivity == a) curActivity = null;
                    log(getContext(), "destroy " + a.getClass().getSimpleName());
                }
                @Override public void onActivityCreated(Activity a, Bundle s) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
            });
        } catch (Throwable t) {
            Log.w(TAG, "register lifecycle failed", t);
        }

        handler.postDelayed(tick, TICK_MS);
        return true;
    }

    /**
     * 追加一行诊断到 wd.log。
     * 路径优先 /sdcard/Android/data/<包名>/files/wd.log，不可用时退到应用私有目录。
     * 任何环节出问题都静默吞掉——诊断绝不影响看门狗本身。
     */
    private void log(Context ctx, String line) {
        if (ctx == null) return;
        try {
            String pkg = ctx.getPackageName();
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/files");
            // If the external directory is missing and can't be created, the app-specific external
            // dir is tried, then the internal files dir. If both are null, nothing is logged.
            if (!dir.exists() && !dir.mkdirs()) {
                // 外部存储不可写时退到应用私有目录
                File alt = null;
                try { alt = ctx.getExternalFilesDir(null); } catch (Throwable ignored) {}
                if (alt == null) alt = ctx.getFilesDir();
                if (alt == null) return;
                dir = alt;
            }
            File f = new File(dir, "wd.log");
            // 控制大小：超 32KB 清零，免日志无限长
            if (f.exists() && f.length() > 32 * 1024) f.delete();
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            FileOutputStream os = new FileOutputStream(f, true);
            try {
                os.write((ts + " " + line + "\n").getBytes("UTF-8"));
            } finally {
                os.close();
            }
        } catch (Throwable ignored) {
        }
    }

    private void check() {
        // 后台不巡检。
        if (!resumed) return;
        Context ctx = getContext();
        if (ctx == null) return;
        long now = System.currentTimeMillis();
        long beat;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
            beat = sp.getLong(KEY_T, 0);
        } catch (Throwable t) {
            return;
        }
        // 免误判：刚回前台的近期内不判卡死。
        if (now - resumeAt < RESUME_GRACE_MS) return;
        // 失败启动：启动后这么久仍无任何心跳 → 自愈。
        if (beat < bootAt && now - bootAt > BOOT_STALL_MS) {
            tryHeal(ctx, now, "boot-stall since_boot=" + (now - bootAt) + "ms beat=" + beat);
            return;
        }
        // 基线取「最近一次心跳」与「最近回前台」中较大者，久无心跳超过阈值 → 自愈。
        long baseline = Math.max(beat, resumeAt);
        long idle = now - baseline;
        if (idle <= BEAT_TIMEOUT_MS) return;
        tryHeal(ctx, now, "beat-lost " + idle + "ms");
    }

    private void tryHeal(Context ctx, long now, String reason) {
        // 冷却：杜绝连续自愈。
        if (now - lastHealAt < COOLDOWN_MS) return;

        SharedPreferences sp = ctx.getSharedPreferences(SP_WD, Context.MODE_PRIVATE);
        long windowStart = sp.getLong(SP_HEAL_AT, 0);
        int n = sp.getInt(SP_HEAL_N, 0);
        // A missing or expired record opens a window at now with count 0. Heals 1 to 3 proceed,
        // and a fourth within 30 minutes is refused.
        if (windowStart == 0 || now - windowStart > CIRCUIT_WINDOW_MS) {
            windowStart = now;
            n = 0;
        }
        if (n >= MAX_HEALS) return;   // 窗口内已达上限：熔断，不再自愈

        sp.edit().putLong(SP_HEAL_AT, windowStart).putInt(SP_HEAL_N, n + 1).apply();
        lastHealAt = now;
        Log.w(TAG, reason + ", self-restart (" + (n + 1) + "/" + MAX_HEALS + ")");
        log(ctx, "HEAL #" + (n + 1) + " " + reason + " resumeAt=" + resumeAt + " bootAt=" + bootAt);

        restartApp(ctx);
    }

    /**
     * 重拉进程：先把当前 Activity 从最近任务抹掉，再以 NEW_TASK | CLEAR_TASK 拉起启动 Activity，
     * 半拍后 exit(0)。
     */
    private void restartApp(final Context ctx) {
        try {
            // Removing the stuck task first keeps it out of recents. A failure here is only
            // logged, and the relaunch still proceeds.
            Activity current = curActivity;
            if (current != null) {
                current.finishAndRemoveTask();
            }
        } catch (Throwable t) {
            Log.w(TAG, "finishAndRemoveTask failed", t);
        }
        try {
            Intent home = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (home != null) {
                // NEW_TASK is needed to start from a non-Activity context, and CLEAR_TASK drops
                // any Activities left in the target task.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ctx.startActivity(home);
                log(ctx, "relaunch issued");
            } else {
                log(ctx, "relaunch intent NULL");
            }
        } catch (Throwable t) {
            Log.w(TAG, "relaunch failed", t);
            log(ctx, "relaunch threw " + t);
        }
        // 稍等启动 Activity 拉起再退出，免 exit 过快赶不上 relaunch。
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                log(getContext(), "exit(0) after heal");
                try { Runtime.getRuntime().exit(0); } catch (Throwable ignored) {}
            }
        }, 1200);
    }

    // --- 以下为 ContentProvider 样板 ---
    /**
     * Data methods are no-ops returning null or 0; the provider is used only for its onCreate
     * startup hook.
     */
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
