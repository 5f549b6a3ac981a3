/*
 * Tests that AppQuitter.quitNow closes the given Activity, removing its task where it can, and
 * kills the process 80 ms later on the main looper. Time moves only when idle() advances the
 * looper clock. Each test instance installs its own ExitTrap, which records the requested exit
 * status, and release() restores the previous security manager after every test.
 */
package com.lorvatia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppQuitterTest {

    /**
     * The field initializer installs the trap when JUnit builds the instance, which happens before
     * every test method.
     */
    private final ExitTrap exit = new ExitTrap();

    @After
    public void release() {
        exit.release();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void quitNowRemovesTheTaskThenKillsTheProcess80msLater() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();

        AppQuitter.quitNow(page);

        assertTrue(page.taskRemoved);
        assertTrue(page.isFinishing());
        // Idling 79 ms and then 1 ms fixes the kill at exactly 80 ms, not merely at some time
        // after the call.
        idle(79);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Status 0 shows quitNow also asked for System.exit(0), which ExitTrap refused and
        // recorded.
        assertEquals(Integer.valueOf(0), exit.status);
    }

    @Test
    public void quitNowWithoutAnActivityStillKillsTheProcess() {
        // With no Activity there is nothing to close, but the delayed kill must still be
        // scheduled.
        AppQuitter.quitNow(null);

        idle(80);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Where finishAndRemoveTask throws, finish() still closes the Activity. */
    public static class StuckTask extends Page {
        @Override
        public void finishAndRemoveTask() {
            throw new IllegalStateException("no task");
        }
    }

    @Test
    public void finishIsUsedWhereFinishAndRemoveTaskThrows() {
        StuckTask page = Robolectric.buildActivity(StuckTask.class).setup().get();

        AppQuitter.quitNow(page);

        // finishAndRemoveTask threw, so isFinishing being true can only come from the fallback
        // finish().
        assertTrue(page.isFinishing());
        idle(80);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
