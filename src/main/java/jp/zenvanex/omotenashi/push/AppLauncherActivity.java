/*
 * Sits between a notification tap and the app's real launch activity. onCreate stores the incoming
 * Intent in a process-wide holder. onResume builds a new MAIN Intent for the activity named by
 * ConfigModel and copies across the payload extra that matches the notification type. It then
 * starts that activity and finishes itself, so this activity is never left on screen.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class AppLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentHolder.getInstance().setIntent(getIntent());

        OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", getIntent().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent newIntent = new Intent();
        newIntent.setAction(Intent.ACTION_MAIN);
        // Building a ConfigModel rereads the manifest and throws if no launch activity can be
        // resolved, so this screen fails here in that case.
        ConfigModel configModel = new ConfigModel(getApplicationContext());
        String targetActivityName = configModel.getLaunchActivityName();
        newIntent.setClassName(this.getApplicationContext().getPackageName(), targetActivityName);
        // NEW_TASK gives the target a task of its own rather than relying on this activity, which
        // finishes immediately after.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent intent = IntentHolder.getInstance().getIntent();
        if (intent != null) {
            // The action extra decides what is forwarded: remote notifications pass the extra
            // string and local ones the envelop JSON. Any other result forwards nothing.
            NotificationType.Type notificationType = NotificationType.getNotificationTypeFromAction(intent.getStringExtra("action"));
            if (notificationType == NotificationType.Type.Remote) {
                if (intent.hasExtra("extra")) {
                    newIntent.putExtra("extra", intent.getStringExtra("extra"));
                }
            } else if (notificationType == NotificationType.Type.Local) {
                if (intent.hasExtra("envelop")) {
                    newIntent.putExtra("envelop", intent.getStringExtra("envelop"));
                }
            }
        }

        startActivity(newIntent);
        finish();
    }

    static class IntentHolder {

        private static class Holder {
            private static final IntentHolder sInstance = new IntentHolder();
        }

        public static IntentHolder getInstance() {
            return Holder.sInstance;
        }

        private Intent mIntent;

        public Intent popIntent() {
            if (mIntent == null) {
                return null;
            }
            // Hands back a copy and clears the holder, so a second call returns null. getIntent,
            // by contrast, leaves the stored Intent in place.
            Intent retIntent = (Intent) mIntent.clone();
            mIntent = null;
            return retIntent;
        }

        public void setIntent(Intent intent) {
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
