/*
 * Robolectric tests for three device helpers, each run against the activity that UnityHost
 * launches. The first reads back the app signature, the second writes a picture through the
 * content resolver, and the third makes two AABB calls whose answers reach a BBCC callback. Those
 * two calls run on a separate thread and are joined before their answers are checked.
 */
package jp.co.zenvanex.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenvanex.androidroot.CheckApp;
import jp.co.zenvanex.b.AABB;
import jp.co.zenvanex.b.BBCC;
import jp.co.zenvanex.signatureplugin.SignaturePlugin;
import jp.co.zenvanex.testing.UnityHost;
import jp.co.zenvanex.umamusume.SavePictureFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = UnityHost.launch();
    }

    @Test
    public void signatureOfTheInstalledPackage() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // The package's signatures are replaced with one fake value, and both helpers are expected
        // to return exactly that string.
        info.signatures = new Signature[] {new Signature("3082abcd")};

        assertEquals("3082abcd", CheckApp.checkSignatures());
        assertEquals("3082abcd", SignaturePlugin.GetSignature(activity));
    }

    @Test
    public void pictureIsWrittenToTheGallery() throws Exception {
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

        // The arguments are relative folder, base name, extension and bytes, and a null return is
        // what the test expects on success.
        assertNull(SavePictureFile.SaveFile(activity, "Pictures/Umamusume", "shot", "png", picture));

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The display name joins the base name and the extension with a dot: "shot" and "png" give
        // "shot.png".
        assertEquals("shot.png", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The test appends "1" to the URI of the recorded insert to open the written item, whose
        // bytes must match the input exactly.
        try (InputStream written = activity.getContentResolver().openInputStream(Uri.withAppendedPath(inserts.get(0).getUri(), "1"))) {
            assertArrayEquals(picture, written.readAllBytes());
        }
    }

    @Test
    public void attestationAnswersAJwsCarryingTheNonceOrTheError() throws Exception {
        List<String> answers = new ArrayList<>();
        // A stores its argument as it is, while B stores its argument with an "error " prefix, so
        // both outcomes end up in one ordered list.
        BBCC callback = new BBCC() {
            @Override
            public void A(String jwsResult) {
                answers.add(jwsResult);
            }

            @Override
            public void B(String message) {
                answers.add("error " + message);
            }
        };
        // Unity はメインスレッド以外から呼ぶ（Tasks.await はメインスレッドでは使えない）
        Thread unity = new Thread(() -> {
            new AABB().A(activity, "api-key", "nonce-123", callback, 5);
            // The second call differs only in the key argument and is expected to end on the error
            // path as answer 1.
            new AABB().A(activity, "", "nonce-123", callback, 5);
        });
        unity.start();
        // join makes the assertions wait until the thread has finished both calls.
        unity.join();

        // The test expects three dot-separated parts, with the middle one being URL-safe Base64
        // JSON. In that JSON, the nonce field is itself Base64 of the nonce passed in, and
        // apkPackageName is this app's package.
        String[] jws = answers.get(0).split("\\.");
        assertEquals(3, jws.length);
        JSONObject payload = new JSONObject(new String(Base64.decode(jws[1], Base64.URL_SAFE)));
        assertEquals("nonce-123", new String(Base64.decode(payload.getString("nonce"), Base64.DEFAULT)));
        assertEquals(activity.getPackageName(), payload.getString("apkPackageName"));
        assertEquals("error 10: DEVELOPER_ERROR", answers.get(1));
    }
}
