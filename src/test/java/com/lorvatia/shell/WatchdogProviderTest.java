/*
 * Tests the watchdog provider. It logs to wd.log and logs Activity resumes and destroys. On a tick
 * it heals a stalled foreground page by removing its task, relaunching EntryActivity and exiting.
 * A page that never beat counts as a boot stall, and a page whose beat in "lorvatia_hb" went stale
 * counts as a lost beat. Heals are limited by a count and time window kept in "lorvatia_wd" and by
 * a cooldown. Each test starts the watchdog itself, builds a Page, moves wall time with sleep()
 * and looper time with tick() or idle(), then reads the log and the started intents.
 */
package com.lorvatia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import io.dcloud.EntryActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the watchdog the way a run here does: through its manifest authority. The watchdog reads
 * System.currentTimeMillis, which the looper clock does not move, so its thresholds are passed by
 * sleeping; its 4 s tick and the exit 1.2 s after a heal run on the looper clock.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchdogProviderTest {

    /**
     * assertHealed masks the relaunch flags with this value, so other flags may be set too; only
     * these two must be present.
     */
    private static final int RELAUNCH_FLAGS =
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExitTrap exit = new ExitTrap();

    @After
    public void release() {
        exit.release();
    }

    private void startWatchdog() {
        // Creating the provider through this authority is what starts the watchdog.
        assertNotNull(app.getContentResolver().acquireContentProviderClient("com.lorvatia.app.watchdog"));
    }

    private File logFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorvatia.app/files/wd.log");
    }

    private static String read(File f) throws Exception {
        // A missing log reads as an empty string, so contains() checks fail cleanly instead of
        // throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private String log() throws Exception {
        return read(logFile());
    }

    private void beat() {
        // commit() writes synchronously, so the next tick already sees this wall-clock beat.
        app.getSharedPreferences("lorvatia_hb", Context.MODE_PRIVATE).edit()
                .putLong("t", System.currentTimeMillis()).commit();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tick() {
        idle(4000);
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    private void assertHealed(Page page, String reason) throws Exception {
        assertTrue(page.taskRemoved);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(RELAUNCH_FLAGS, relaunch.getFlags() & RELAUNCH_FLAGS);
        // The whole log is the failure message, so a wrong or missing heal reason shows what was
        // written instead.
        assertTrue(log(), log().contains("HEAL #1 " + reason));
        assertTrue(log().contains("relaunch issued"));
        // No exit after 1100 ms but status 0 at 1200 ms pins the exit to 1.2 s after the heal.
        idle(1100);
        assertNull(exit.status);
        idle(100);
        assertEquals(Integer.valueOf(0), exit.status);
    }

    private void assertNotHealed(Page page) throws Exception {
        assertFalse(log().contains("HEAL"));
        assertFalse(page.isFinishing());
        // No started Activity means no relaunch was issued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startLogsRegistersLifecycleCallbacksAndTicksEvery4s() throws Exception {
        startWatchdog();

        assertTrue(log().contains("provider onCreate pid=" + Process.myPid()));
        long next = SystemClock.uptimeMillis() + 4000;
        // The first tick is due exactly 4000 ms after start, and after it runs the next is due at
        // +8000 ms, so the tick reschedules itself.
        assertEquals(next, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        tick();
        assertEquals(next + 4000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        Robolectric.buildActivity(Page.class).setup();
        assertTrue(log().contains("resume Page"));
    }

    @Test
    public void foregroundActivityIsTrackedUntilDestroyed() throws Exception {
        startWatchdog();
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();

        assertTrue(log().contains("resume Page"));
        page.pause().stop().destroy();
        assertTrue(log().contains("destroy Page"));
    }

    /** Pausing stops the checks, and a fresh resume gets its grace before any check. */
    @Test
    public void noChecksWhilePausedNorInTheGraceAfterAResume() throws Exception {
        startWatchdog();
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class).setup();
        controller.pause();
        // 12.5 s of wall time is the same gap that triggers a boot-stall heal below, so only the
        // pause prevents the heal here.
        sleep(12_500);

        tick();
        assertNotHealed(controller.get());
        controller.resume();
        // Wall time already exceeds the stall gap, yet this tick after resume does not heal, so
        // resuming restarts the timing.
        tick();
        assertNotHealed(controller.get());
    }

    @Test
    public void bootStallRemovesTheTaskRelaunchesAndExits() throws Exception {
        startWatchdog();
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        sleep(12_500);

        tick();
        // With no beat ever written, the reason logged is boot-stall.
        assertHealed(page, "boot-stall");
    }

    @Test
    public void lostHeartbeatRemovesTheTaskRelaunchesAndExits() throws Exception {
        startWatchdog();
        beat();
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        // Because a beat exists, 16.5 s of silence is reported as beat-lost rather than
        // boot-stall.
        sleep(16_500);

        tick();
        assertHealed(page, "beat-lost");
    }

    @Test
    public void heartbeatsKeepTheAppFromHealing() throws Exception {
        startWatchdog();
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        for (int i = 0; i < 5; i++) {
            // 17.5 s pass in total, which is longer than either healing gap, but no heal happens
            // because the gap between beats stays at 3.5 s.
            sleep(3_500);
            beat();
            tick();
        }
        assertNotHealed(page);
    }

    /** A full window read back from preferences is refused, an expired one opens anew, then the cooldown holds. */
    @Test
    public void healsAreLimitedByWindowAndCooldown() throws Exception {
        startWatchdog();
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        sleep(12_500);
        SharedPreferences wd = app.getSharedPreferences("lorvatia_wd", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // A heal count of 3 whose window opened a minute ago counts as full, so this tick must
        // refuse even though the page is stalled.
        wd.edit().putLong("heal_at", now - 60_000).putInt("heal_n", 3).commit();
        tick();
        assertNotHealed(page);

        // Moving the window start back 31 minutes expires it, so the next heal opens a new window:
        // heal_n resets to 1 and heal_at is set to now.
        wd.edit().putLong("heal_at", now - 31 * 60_000).commit();
        tick();
        assertTrue(log().contains("HEAL #1 boot-stall"));
        assertEquals(1, wd.getInt("heal_n", 0));
        assertTrue(wd.getLong("heal_at", 0) >= now);

        // The page is still stalled, but the cooldown after heal #1 blocks a second heal.
        tick();
        assertFalse(log().contains("HEAL #2"));
        assertEquals(1, wd.getInt("heal_n", 0));
    }

    @Test
    public void logIsClearedOncePast32Kb() throws Exception {
        File log = logFile();
        log.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(log)) {
            // 33 KiB is over the 32 KiB limit, so on start the log is emptied and only the
            // onCreate line remains.
            os.write(new byte[33 * 1024]);
        }

        startWatchdog();

        assertEquals(1, log().split("\n").length);
        assertTrue(log().contains("provider onCreate"));
    }

    @Test
    public void logFallsBackToTheAppsExternalFilesDir() throws Exception {
        File blocked = new File(Environment.getExternalStorageDirectory(), "Android");
        blocked.delete();
        // A plain file named "Android" blocks creation of the log's directory path, which forces
        // the fallback to the app's external files directory.
        assertTrue(blocked.createNewFile());

        startWatchdog();

        assertTrue(read(new File(app.getExternalFilesDir(null), "wd.log")).contains("provider onCreate"));
    }
}
