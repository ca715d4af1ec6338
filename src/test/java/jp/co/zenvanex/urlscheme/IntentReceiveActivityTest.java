/*
 * Robolectric tests for URL-scheme handling. IntentReceiveActivity, launched with a VIEW intent,
 * stores the link's scheme, host and full text in preferences, starts the game activity and
 * finishes. CustomUncaughtExceptionHandler stores the crash's stack trace in the package-named
 * preferences and then passes the crash on to the default handler that was in place when it was
 * built.
 */
package jp.co.zenvanex.urlscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.zenvanex.testing.UnityHost;
import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {

    @Test
    public void deepLinkIsStoredAndStartsTheGame() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("umamusume://deeplink/12345/"));
        IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class, view).setup().get();
        Context context = RuntimeEnvironment.getApplication();

        // Scheme and host are the URI's own parts, while the full entry is the whole link string,
        // trailing slash included.
        assertEquals("umamusume", activity.getPreferenceString(context, "androidUrlSchemeScheme"));
        assertEquals("deeplink", activity.getPreferenceString(context, "androidUrlSchemeHost"));
        assertEquals("umamusume://deeplink/12345/", activity.getPreferenceString(context, "androidUrlSchemeFull"));
        // 新しいプロセスでは packagename は "" に戻る
        UnityHost.setField(IntentReceiveActivity.class.getName(), "packagename", "");
        // Reading still finds the stored host after packagename has been reset.
        assertEquals("deeplink", activity.getPreferenceString(context, "androidUrlSchemeHost"));

        // Starting the game activity is posted, so the looper has to run before the started intent
        // can be inspected.
        UnityHost.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UmamusumeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity.deletePreferenceString(context, "androidUrlSchemeFull");
        // A deleted key reads back as an empty string.
        assertEquals("", activity.getPreferenceString(context, "androidUrlSchemeFull"));
    }

    @Test
    public void crashStackTraceIsStoredThenHandedOn() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler picks up the default handler when it is constructed. The recorder is
        // therefore installed first, the handler is built, and only then is the previous default
        // restored.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        Context context = RuntimeEnvironment.getApplication();
        CustomUncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler(context);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        IllegalStateException crash = new IllegalStateException("crash in the game");

        // The handler is called directly, so no thread actually dies.
        handler.uncaughtException(Thread.currentThread(), crash);

        String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("exStackTrace", "");
        // The stored text begins with the exception class and its message, in the usual
        // stack-trace format.
        assertTrue(stored.startsWith("java.lang.IllegalStateException: crash in the game"));
        assertEquals(crash, handedOn.get());
    }
}
