/*
 * Base of the Robolectric tests: it runs the local HTTP API for the whole JVM and opens screens
 * from real intents, starting with the manifest's launcher. start() records the last controller in
 * screen, and leaveAndAnswer destroys that one, so a test must start the screen before it leaves
 * it. holdRequests and leaveAndAnswer together stall the app's AsyncTask work on the serial
 * executor, so that an answer arrives only after its screen is gone. waitFor and toastAfterClick
 * pump the main looper until a condition or a new toast shows up.
 */
package belteza.games.miscuentas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** Starts the API stand-in once, and the app as a user does: from the launcher that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Tests that stop the server put a restarted one back here so the next test finds it running.
     */
    static HttpServer api;
    /** The screen that start() made last. */
    static ActivityController<? extends Activity> screen;

    @BeforeClass
    public static void startApi() throws Exception {
        // @BeforeClass runs once per test class, so the null check stops later classes from
        // binding port 80 a second time.
        if (api == null) {
            api = ApiServer.start();
        }
    }

    /**
     * This is null if the manifest names no launcher activity for the package, and start would
     * then fail on getComponent.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("belteza.games.miscuentas");
    }

    static Activity launch() throws Exception {
        return start(launcher());
    }

    static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit. setup()
        // then takes the activity through create, start, resume and visible.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(type, intent).setup();
        return screen.get();
    }

    /** Holds the app's requests (AsyncTask runs them one by one) until leaveAndAnswer. */
    static CountDownLatch holdRequests() {
        CountDownLatch held = new CountDownLatch(1);
        // This task blocks the serial executor's single lane, so every AsyncTask queued after it
        // waits until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Leaves the last screen for good, then lets the held requests run and their answers arrive. */
    static void leaveAndAnswer(CountDownLatch held) throws InterruptedException {
        // The screen is destroyed before the release, so every held answer is delivered to a
        // finished screen.
        screen.pause().stop().destroy();
        CountDownLatch answered = new CountDownLatch(1);
        // The serial executor runs this countdown only after all the held requests, so awaiting it
        // means their background work is done. The idle that follows then delivers their results
        // on the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        held.countDown();
        answered.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app's background work, main looper and delayed deliveries until the check holds. */
    static void waitFor(BooleanSupplier check) throws InterruptedException {
        // Fails after 15 seconds. Each round advances the main looper's clock by 50 ms, running
        // posted and delayed messages, then sleeps 10 ms of real time so background threads can
        // progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (!check.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Clicks and gives the text of the toast that the click leads to. */
    static String toastAfterClick(View view) throws InterruptedException {
        // Counting before the click means an older toast with the same text cannot satisfy the
        // wait.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Fragment> T page(Activity activity, Class<T> type) {
        // Returns the first fragment of that type that the activity's manager holds, and fails the
        // test if there is none.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }
}
