/*
 * Base for Robolectric tests that launch UnityPlayerActivity fresh for each test and read the
 * messages the app sends to Unity. waitFor polls a condition and runs the main looper between
 * checks. await takes messages in list order and marks each one consumed, so repeated awaits on
 * the same object and method return successive messages.
 */
package com.tordedex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.usb.UsbConnector;
import com.obvabex.gamepad.DeviceManager;
import com.tordedex.CyberSdk.UnityPlayerActivity;
import com.tordedex.CyberSdk.tiganNetMgr;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, each test with fresh singletons; Unity's side is UnityPlayer.sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The set compares by identity, so two messages with equal text stay distinct. It holds the
     * arrays that await has already returned.
     */
    private static final Set<String[]> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void startApp() throws Exception {
        // The static singletons are nulled so that state from an earlier test in the same JVM does
        // not carry into this one.
        reset(UsbConnector.class, "instance");
        reset(DeviceManager.class, "instance");
        reset(tiganNetMgr.class, "g_instance");
        UnityPlayer.sent.clear();
        consumed.clear();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier cond) {
        // Waits up to 20 s. Idling first in each round runs posted work and broadcasts, and the 10
        // ms sleep lets background threads progress. fail throws an AssertionError, which ends the
        // loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs task on a thread of its own; a TimeoutException if it runs over 20 s. */
    protected static <T> T inTime(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        new Thread(f).start();
        // FutureTask.get wraps anything the task throws in an ExecutionException.
        return f.get(20, TimeUnit.SECONDS);
    }

    private static String[] next(String object, String method) {
        // The scan runs under the list's monitor, so appends made under the same lock cannot
        // interleave with it. The earliest unconsumed match wins.
        synchronized (UnityPlayer.sent) {
            for (String[] m : UnityPlayer.sent) {
                if (!consumed.contains(m) && m[0].equals(object) && m[1].equals(method)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Whether Unity has a message from object.method not yet taken by await. */
    protected static boolean sent(String object, String method) {
        return next(object, method) != null;
    }

    /** Waits for the next message to object.method and takes it: {object, method, text}. */
    protected static String[] await(String object, String method) {
        waitFor(() -> sent(object, method));
        // This repeats the lookup the wait succeeded with. Nothing else consumes messages in
        // between, so it cannot return null.
        String[] m = next(object, method);
        consumed.add(m);
        return m;
    }
}
