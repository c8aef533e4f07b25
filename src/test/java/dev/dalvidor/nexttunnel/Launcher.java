package dev.dalvidor.nexttunnel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.tunnel.SshTunnelTest;
import dev.dalvidor.nexttunnel.activity.MainActivity;

/**
 * Starts the app under Robolectric, its host here: MainActivity with the stubs/ helper in place,
 * printing what the screen shows for a few seconds. Run by README's start command, not by the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        SshTunnelTest.installHelper(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int second = 1; second <= 5; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            System.out.println("---- screen after " + second + " s ----\n" + controller.get().getScreenText());
        }
        controller.destroy();
    }
}
