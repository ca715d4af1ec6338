package jp.co.zenvanex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's part in the tests: Android launches the game, Unity reads what UnitySendMessage sent. */
public final class UnityHost {
    private UnityHost() {
    }

    /** Launches the game's activity as Android does; it becomes UnityPlayer.currentActivity. */
    public static UmamusumeActivity launch() {
        // setup() runs create, start, resume and visible, as a real launch would.
        return Robolectric.buildActivity(UmamusumeActivity.class).setup().get();
    }

    /** What the game received through UnitySendMessage, as "gameObject.method: parameter". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages are taken from the "Unity" log tag, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back to it). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds in all, checking every 20 ms and idling the main looper before each check.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met at the deadline
            // still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    /** Sets a field of an object, or a static field when target is a class name: the plug-ins keep singletons. */
    public static void setField(Object target, String name, Object value) {
        try {
            Class<?> type = (target instanceof String) ? Class.forName((String) target) : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A static field takes null as its receiver.
            field.set((target instanceof String) ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
