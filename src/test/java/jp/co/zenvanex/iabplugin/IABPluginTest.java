/*
 * Robolectric tests for IABPlugin, driven by the static catalogue and purchases lists that
 * BillingClient.addProduct and addPurchase fill. Setup clears those lists and the plugin
 * singleton, launches the activity and then creates the plugin. Recorder implements all four
 * callback interfaces and keeps every answer in arrival order. Each test reads answers by their
 * 1-based position through await, where init's own answer is position 1. The tests expect init's
 * boolean to send answers through UnitySendMessage when true and through the callback when false.
 */
package jp.co.zenvanex.iabplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zenvanex.testing.UnityHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {
    /**
     * GEM is a one-time product and PASS is a subscription with one offer and one pricing phase.
     * Prices are given in micros, where ¥120 becomes 120 × 1,000,000 = 120000000.
     */
    private static final String GEM = "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"description\":\"Gems\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"¥120\",\"priceCurrencyCode\":\"JPY\",\"priceAmountMicros\":120000000}}";
    private static final String PASS = "{\"productId\":\"pass\",\"type\":\"subs\",\"title\":\"Pass\",\"description\":\"Monthly\","
            + "\"subscriptionOfferDetails\":[{\"offerToken\":\"base-plan\",\"pricingPhases\":"
            + "[{\"formattedPrice\":\"¥480\",\"priceCurrencyCode\":\"JPY\",\"priceAmountMicros\":480000000}]}]}";
    /**
     * These are owned purchases with distinct order ids and purchase tokens, matching GEM and PASS
     * by productId.
     */
    private static final String OWNED_GEM = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
    private static final String OWNED_PASS = "{\"orderId\":\"GPA.2\",\"productId\":\"pass\",\"purchaseState\":0,\"purchaseToken\":\"token-2\"}";

    private IABPlugin plugin;
    private final Recorder recorder = new Recorder();

    /** The game's side: every callback it receives, in order. */
    static class Recorder implements InitializeCallback, QueryInventoryCallback, PurchaseCallback, ConsumeCallback {
        /**
         * The list is synchronized because answers can be added from threads other than the test
         * thread while the test reads it.
         */
        final List<String> answers = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSuccess() {
            answers.add("success");
        }

        @Override
        public void onSuccess(String json) {
            answers.add(json);
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }

        @Override
        public void onError(int code, String message) {
            answers.add(code + " " + message);
        }

        /**
         * count is 1-based, so await(2) returns the second answer. It keeps pumping the main
         * looper and fails once UnityHost.waitFor's ten-second deadline passes.
         */
        String await(int count) {
            UnityHost.waitFor(() -> answers.size() >= count);
            return answers.get(count - 1);
        }
    }

    @Before
    public void launch() throws Exception {
        // Without this reset, the singleton and the products or purchases added in one test would
        // carry over into the next.
        UnityHost.setField(IABPlugin.class.getName(), "instance", null);
        for (String store : new String[] {"catalogue", "purchases"}) {
            // The lists are static fields, so they are read with a null target once the field is
            // made accessible.
            Field field = BillingClient.class.getDeclaredField(store);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        // create must run before getInstance, which returns the instance that create made.
        IABPlugin.Companion.create(UnityHost.launch());
        plugin = IABPlugin.Companion.getInstance();
    }

    /** The app's public key: a real RSA key, whose private half signs nothing here. */
    private static String publicKey() throws Exception {
        // Each call makes a new 2048-bit key and returns its encoded public half as single-line
        // Base64. Because of that, no stored signature can ever verify against it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void initAnswersBillingSupportedOrTheCallback() throws Exception {
        // With true, init answers through Unity as "IABManager.BillingSupported" with an empty
        // parameter, and the recorder gets nothing.
        plugin.init(publicKey(), true, recorder);
        assertEquals(List.of("IABManager.BillingSupported: "), UnityHost.unityMessages());

        plugin.init(publicKey(), false, recorder);
        assertEquals("success", recorder.await(1));
    }

    @Test
    public void queryInventoryAnswersTheCatalogueAsJson() throws Exception {
        BillingClient.addProduct(new ProductDetails(GEM));
        BillingClient.addProduct(new ProductDetails(PASS));
        plugin.init(publicKey(), false, recorder);

        // "unknown" is not in the catalogue and is dropped, so three ids give two skus, with
        // gem_100 first.
        plugin.queryInventory(new String[] {"gem_100", "pass", "unknown"}, recorder);
        JSONObject inventory = new JSONObject(recorder.await(2));
        // Nothing is owned, so the inventory JSON has no "purchases" key at all.
        assertFalse(inventory.has("purchases"));
        JSONArray skus = inventory.getJSONArray("skus");
        assertEquals(2, skus.length());
        JSONObject gem = skus.getJSONObject(0);
        assertEquals("gem_100", gem.getString("productId"));
        assertEquals("inapp", gem.getString("type"));
        // The one-time offer's fields are copied under new names: formattedPrice becomes price,
        // priceCurrencyCode becomes price_currency_code, and priceAmountMicros becomes
        // price_amount_micros.
        assertEquals("¥120", gem.getString("price"));
        assertEquals("JPY", gem.getString("price_currency_code"));
        assertEquals(120000000L, gem.getLong("price_amount_micros"));
        assertEquals("100 gems", gem.getString("title"));
        assertEquals("Gems", gem.getString("description"));
        // For a subscription, the price comes from the first pricing phase of the first offer.
        assertEquals("¥480", skus.getJSONObject(1).getString("price"));

        // An empty id array fails and becomes answer 3 in the recorder.
        plugin.queryInventory(new String[0], recorder);
        assertEquals("11020005 product list is empty.", recorder.await(3));
    }

    @Test
    public void purchaseNeedsTheInventoryThenEndsCancelledInTheStore() throws Exception {
        BillingClient.addProduct(new ProductDetails(GEM));
        plugin.init(publicKey(), true, recorder);
        // This purchase comes before any queryInventory, so it is refused and adds no Unity
        // message after init's.
        plugin.purchaseProduct("gem_100", "account-1", recorder);
        UnityHost.idle();
        assertEquals(List.of("IABManager.BillingSupported: "), UnityHost.unityMessages());

        plugin.queryInventory(new String[] {"gem_100"}, recorder);
        // Because init used true, the inventory answer also goes to Unity, so the second message
        // marks the point where the query has finished.
        UnityHost.waitFor(() -> UnityHost.unityMessages().size() == 2);
        plugin.purchaseProduct("gem_100", "account-1", recorder);
        // After the query, the purchase reaches the store and is reported to Unity as cancelled,
        // as the third message.
        assertEquals("IABManager.PurchaseCancelled: ", UnityHost.unityMessages().get(2));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        // This signature was not made with the key that publicKey() generates, so it cannot
        // verify.
        BillingClient.addPurchase(new Purchase(OWNED_GEM, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        plugin.init(publicKey(), false, recorder);

        plugin.queryPurchases(recorder);
        // The rejected purchase is reported first, and then, since it was the only one, "no
        // purchased item" follows as answer 3.
        assertEquals("11040004 Signature is not Valid.", recorder.await(2));
        assertEquals("11030006 There is no purchased item", recorder.await(3));
        // verifyPurchase is also expected to return false when either the signature argument or
        // the key argument is empty.
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey(), OWNED_GEM, ""));
        assertFalse(Security.INSTANCE.verifyPurchase("", OWNED_GEM, "c2lnbmF0dXJl"));
    }

    @Test
    public void consumeNeedsAnOwnedItem() throws Exception {
        plugin.init(publicKey(), false, recorder);
        plugin.consumeProduct("gem_100", recorder);
        // With nothing owned, the error message begins with the product id.
        assertTrue(recorder.await(2).startsWith("11030001 gem_100: you cannot consume product"));

        // Consuming does not check the signature, so any signature string works here.
        BillingClient.addPurchase(new Purchase(OWNED_GEM, "unchecked-when-consuming"));
        plugin.consumeProduct("gem_100", recorder);
        // On success, the answer is the purchase JSON in JSONObject.toString() form.
        assertEquals(new JSONObject(OWNED_GEM).toString(), recorder.await(3));
        plugin.consumeProduct("gem_100", recorder);
        // After the first consume, the item is no longer owned, so consuming it again fails.
        assertTrue(recorder.await(4).startsWith("11030001 "));
    }

    @Test
    public void consumingASubscriptionAcknowledgesItInstead() throws Exception {
        BillingClient.addProduct(new ProductDetails(PASS));
        BillingClient.addPurchase(new Purchase(OWNED_PASS, "unchecked-when-consuming"));
        plugin.init(publicKey(), false, recorder);

        plugin.consumeProduct("pass", recorder);
        // Consuming a subscription succeeds with the purchase JSON.
        assertEquals(new JSONObject(OWNED_PASS).toString(), recorder.await(2));
        // The store refused the consumption and the plug-in acknowledged it: the subscription is still owned.
        plugin.consumeProduct("pass", recorder);
        assertEquals(new JSONObject(OWNED_PASS).toString(), recorder.await(3));
    }

    @Test
    public void debugLogIsSwitchedByTheGame() throws Exception {
        // Two inits run, but only the first has debug logging on, so "connectToPlayBillingService"
        // is logged once under that tag.
        plugin.useDebugLog(true);
        plugin.init(publicKey(), false, recorder);
        plugin.useDebugLog(false);
        plugin.init(publicKey(), false, recorder);

        long debugLines = ShadowLog.getLogsForTag("BillingRepositoryForUnity").stream()
                .filter(item -> item.msg.equals("connectToPlayBillingService")).count();
        assertEquals(1, debugLines);
    }
}
