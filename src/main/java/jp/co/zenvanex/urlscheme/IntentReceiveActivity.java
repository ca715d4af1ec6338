/*
 * Handles a launch from a URL-scheme link and stores the link's scheme, host and full text in the
 * app's private shared preferences. It then starts the game activity and closes itself. That
 * switch runs from a static handler message sent 10 ms later, using the activity kept in a static
 * field, which the handler clears after use. The activity also installs the crash handler that
 * writes stack traces to the same preferences file.
 */
package jp.co.zenvanex.urlscheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;

public class IntentReceiveActivity extends Activity {
    private static String packagename = "";
    private static Activity mThisActivity;
    private static Handler mMoveActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The null check stops a second message from starting the game activity twice.
            if (mThisActivity != null) {
                Intent intent = new Intent(mThisActivity.getApplication(), UmamusumeActivity.class);
                mThisActivity.startActivity(intent);
                mThisActivity.finish();

                mThisActivity = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The new handler keeps whatever default handler is current at this moment as its
        // fallback.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

        //SharedPreferencesにAndroidのURLスキームを保存 (Editor)
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        //URLスキームを取得 (例: myapp://deeplink/12345/)
        Uri intentUri = getIntent().getData();

        //Scheme/Host/Fullを取得
        String value_scheme = intentUri.getScheme(); //例: myapp
        String value_host = intentUri.getHost(); //例: deeplink
        String value_full = intentUri.toString(); //例: myapp://deeplink/12345/

        editor.putString("androidUrlSchemeScheme", value_scheme);
        editor.putString("androidUrlSchemeHost", value_host);
        editor.putString("androidUrlSchemeFull", value_full);
        // commit writes synchronously, so the values are stored before the activity switch.
        editor.commit();

        mThisActivity = this;
        packagename = context.getPackageName();

        mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
   }

    //SharedPreferencesからAndroidのURLスキームを取得
    public String getPreferenceString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        // Returns an empty string when the key is missing.
        return pref.getString(key, "");
    }

    //SharedPreferencesからAndroidのURLスキームを削除
    public void deletePreferenceString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key).commit();
    }

    //バックキーを押してもfinishをしないようにする。
    @Override
    public void onBackPressed() {
    }
}
