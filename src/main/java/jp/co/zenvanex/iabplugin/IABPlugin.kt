/*
 * Connects a Unity game to the Google Play Billing client through one shared instance. That
 * instance connects to Play, fetches product details and owned purchases, launches purchase flows,
 * and consumes or acknowledges purchases. Every result goes back either by UnitySendMessage to the
 * IABManager GameObject or through the callback object the caller supplied, depending on the
 * useSendMessage flag given to init. The required order is create, then init, then queryInventory,
 * then purchaseProduct, because purchaseProduct searches the products list that queryInventory
 * fills. Owned purchases are cached in purchasesResult, which queryPurchasesAsync rebuilds and the
 * purchase and consume paths read and prune.
 */
package jp.co.zenvanex.iabplugin

import android.app.Activity
import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException
import java.lang.reflect.Field
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both Play listener interfaces itself, so the client built in
 * instantiateAndConnectToPlayBillingService delivers purchase updates to onPurchasesUpdated and
 * connection events to onBillingSetupFinished and onBillingServiceDisconnected. The private
 * constructor leaves create as the way to build the shared object from outside the class.
 */
class IABPlugin private constructor() : PurchasesUpdatedListener, BillingClientStateListener {
    // call this function from unity once to activate the BillingManager
    // activity needs to be passed in from unity
    companion object {
        /**
         * Tag passed to the pluginLogger calls in this class.
         */
        private const val LOG_TAG = "BillingRepositoryForUnity"

        /**
         * Assigned only by create. As with any lateinit property, getInstance throws
         * UninitializedPropertyAccessException if it is called before create.
         */
        private lateinit var instance: IABPlugin
        fun getInstance(): IABPlugin {
            return instance
        }

        /**
         * Only the first call builds the instance and stores its activity. Later calls return
         * early, so a different activity passed later is not kept.
         */
        fun create(activity: Activity) {
            if (::instance.isInitialized) {
                // 既に生成済みなら何もしない
                return
            }

            // Running the constructor also runs the init block below, which looks up UnityPlayer
            // by reflection before appActivity is assigned.
            instance = IABPlugin()
            instance.appActivity = activity
        }
    }

    // Unity から渡されたActivity
    private var appActivity: Activity? = null

    /**
     * Built in init via instantiateAndConnectToPlayBillingService. querySkuDetailsAsync,
     * queryPurchasesAsync and consumeProduct check isInitialized first, and they return with only
     * a warning if init has not run.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Chooses the channel for notifications: true sends UnitySendMessage calls to IABManager,
     * false calls the stored callback objects.
     */
    private var useSendMessage = false
    /**
     * Each public entry point overwrites its callback field, so only the most recent caller of
     * purchaseProduct or queryPurchases receives the purchase results that follow.
     */
    private var purchaseCallback: PurchaseCallback? = null
    private var consumeCallback: ConsumeCallback? = null
    private var queryInventoryCallback: QueryInventoryCallback? = null

    // queryInventory() が呼ばれたフラグを保持する（ purchaseProduct() 実行時のバリデーションで使用）
    private var hasQueriedInventory = false
    /**
     * Insertion-ordered cache of known purchases; duplicates are dropped by Purchase equality.
     * queryPurchasesAsync clears and refills it, handlePurchasedState and handlePendingState add
     * to it, and a successful consume or acknowledge removes the entry. getPurchasedProductForSku
     * searches it.
     */
    private val purchasesResult = LinkedHashSet<Purchase>()
    /**
     * Replaced by the INAPP details in handleSkuDetailsResponse and extended with SUBS details in
     * handleSubscriptionDetailsResponse, so INAPP entries come first. purchaseProduct and
     * handleSkuDetails read it.
     */
    private var products = listOf<ProductDetails>()

    /**
     * Time of the last onPurchasesUpdated call that isTimeElapsed accepted. It starts at 0, so the
     * first call always passes.
     */
    private var beginTime = 0L

    private var initializeCallback: InitializeCallback? = null
    /**
     * Internal and mutable, so code in the same module can swap in another logger.
     */
    internal var pluginLogger: IABPluginLogger = IABPluginLogger()
    
    // 購買エラー番号定義
    private val CAN_NOT_CONSUME_WITHOUT_PURCHASED = 11030001
    /**
     * Plugin error code passed to onError by handlePendingPurchase when the only purchase found is
     * still pending.
     */
    private val PENDING_PURCHASE_RECEIVED = 11030002
    /**
     * Passed to onError by handleNoOfferToken when a subscription has no offer to launch with.
     */
    private val NO_OFFER_TOKEN = 11020003
    /**
     * Passed to onError by handlePurchasedState for each purchase whose signature fails
     * verification.
     */
    private val SIGNATURE_IS_NOT_VALID = 11040004
    /**
     * Passed to onError when queryInventory receives an empty SKU array.
     */
    private val PRODUCT_LIST_EMPTY = 11020005
    /**
     * Passed to onError when the purchase path finds neither a purchased nor a pending item.
     */
    private val NO_PURCHASED_ITEM = 11030006

    /**
     * Main-looper handler used only to schedule reconnect attempts after a delay.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delay before the next reconnect attempt; it doubles after each scheduled retry. Delays run 1
     * s, 2 s, 4 s and so on up to 512 s; the next doubling would give 1,024,000 ms, which is
     * capped to 900,000 ms (15 minutes).
     */
    private var reconnectMilliseconds = 1000L

    // Unity関係
    private var unityPlayerClass: Class<*>? = null
    /**
     * The static UnityPlayer.currentActivity field, which getActivity reads when create received
     * no activity. Both this field and unityPlayerClass stay null when the class or field cannot
     * be found.
     */
    private var unityPlayerActivityField: Field? = null

    /**
     * Property initializers and init blocks run in declaration order, so pluginLogger is already
     * set when these catch blocks log. A failed lookup is only logged and never thrown.
     */
    init {
        // Unityから実行された時に、currentActivityを動的に取得する
        // in case this was initialized via a unity event handler class
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayerActivityField = unityPlayerClass?.getField("currentActivity")
        } catch (e: ClassNotFoundException) {
            pluginLogger.infomation(LOG_TAG,"could not find UnityPlayer class: " + e.message)
        } catch (e: NoSuchFieldException) {
            pluginLogger.infomation(LOG_TAG,"No such field : " + e.message)
        }
    }

    /**
     * Holder used only by instance(); it is a separate property from the companion's lateinit
     * instance that create sets.
     */
    private var instance: IABPlugin? = null

    /**
     * Builds an IABPlugin on the first call and caches it in this object's own instance property.
     * It does not read the companion's shared instance.
     */
    fun instance(): IABPlugin {
        if (instance == null) {
            instance = IABPlugin()
            Log.i(ContentValues.TAG,"instance created")
        }
        return instance as IABPlugin
    }

    // Unity から currentActivity を経由して渡されたActivityを取得する
    private fun getActivity(): Activity? {
        // An activity passed to create wins; the reflected Unity field is read only as a fallback.
        try {
            if (appActivity != null) {
                return appActivity
            }

            // in case this was initialized via a unity event handler class
            val currentActivity = unityPlayerActivityField?.get(null)
            val activity = currentActivity as? Activity
            if (activity == null) {
                pluginLogger.error(LOG_TAG,"Something has gone terribly wrong. The Unity Activity does not exist. This could be due to onSuccess low memory situation")
            }

            return activity
        } catch (e: Exception) {
            pluginLogger.error(LOG_TAG, "error getting currentActivity: ${e.message}")
        }
        // Reached only after an exception. Callers apply !! to the result, so a null here turns
        // into a NullPointerException at the call site.
        return null
    }

    /**
     * Stores the flag and callback before connecting, because onBillingSetupFinished reads both
     * when the connection completes. The public key is stored for isSignatureValid to use later.
     * An activity must be available, or the connect step throws.
     */
    fun init(publicKey: String, useSendMessage: Boolean, callback: InitializeCallback) {
        this.useSendMessage = useSendMessage
        this.initializeCallback = callback

        // Unity側からこの関数を叩かせる
        Security.BASE_64_ENCODED_PUBLIC_KEY = publicKey

        // ライブラリの初期化
        pluginLogger.debug(LOG_TAG, "start instantiateAndConnectToPlayBillingService")
        instantiateAndConnectToPlayBillingService()
    }

    /**
     * Builds the client from the activity's application context, with pending purchases enabled
     * for one-time products and prepaid plans. Passing this as the listener routes every purchase
     * update to onPurchasesUpdated.
     */
    private fun instantiateAndConnectToPlayBillingService() {
        // このインスタンスでListenerをセットアップ
        val activity = getActivity()!!
        playStoreBillingClient = BillingClient.newBuilder(activity.applicationContext)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans()
                    .build()
            )
            .setListener(this)
            .build()

        connectToPlayBillingService()
    }

    /** 購買が出来ない状態なら接続開始 */
    private fun connectToPlayBillingService(): Boolean {
        pluginLogger.debug(LOG_TAG,"connectToPlayBillingService")
        // Starts a connection only when the client is not ready, so a call made while already
        // connected does nothing and returns false. The outcome arrives later in
        // onBillingSetupFinished or onBillingServiceDisconnected.
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }

        return false
    }

    // ---------------------- BillingClientStateListener ----------------------------

    /** Google Play との接続処理が完了した */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // OK reports support. BILLING_UNAVAILABLE and every other code report failure through the
        // same BillingNotSupported message or onError; they differ only in how the code is
        // obtained. A failed setup schedules no retry here; only a disconnect does.
        val responseCode = billingResult.responseCode
        val billingResultDebugMessage = billingResult.debugMessage

        pluginLogger.debug(LOG_TAG,"onBillingSetupFinished: $billingResultDebugMessage")

        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                handleBillingSetupSuccess()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                handleBillingUnavailable(billingResultDebugMessage)
            }
            else -> {
                handleBillingError(responseCode, billingResultDebugMessage)
            }
        }
    }

    /** ビリングの使用準備OK */
    private fun handleBillingSetupSuccess() {
        pluginLogger.debug(LOG_TAG,"onBillingSetupFinished successfully")
        // BillingSupported is sent with an empty parameter, and initializeCallback receives
        // onSuccess with no arguments.
        if (useSendMessage) {
            UnitySendMessage("BillingSupported", "")
        } else {
            initializeCallback?.onSuccess()
        }
    }

    private fun handleBillingUnavailable(debugMessage: String) {
        // The code is taken from the constant rather than from the result. It has the same value,
        // because this branch is chosen only for BILLING_UNAVAILABLE.
        val responseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        pluginLogger.debug(
            LOG_TAG,
            debugMessage
        )
        // Unity receives a string of the form "[code]debugMessage", for example "[7]Item already
        // owned".
        if (useSendMessage) {
            UnitySendMessage("BillingNotSupported", "[$responseCode]$debugMessage")
        } else {
            initializeCallback?.onError(responseCode, debugMessage)
        }
    }

    private fun handleBillingError(responseCode: Int, debugMessage: String) {
        pluginLogger.debug(LOG_TAG,debugMessage)
        if (useSendMessage) {
            UnitySendMessage("BillingNotSupported", "[$responseCode]$debugMessage")
        } else {
            initializeCallback?.onError(responseCode, debugMessage)
        }
    }

    /**
     * Resolves UnityPlayer.UnitySendMessage by reflection on every call and always targets the
     * GameObject named IABManager. A null parameter is sent as an empty string.
     */
    private fun UnitySendMessage(method: String, parameter: String?) {
        try {
            val castParameter = parameter ?: ""
            val unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            val unitySendMessageMethod = unityPlayerClass.getMethod(
                "UnitySendMessage",
                String::class.java,
                String::class.java,
                String::class.java
            )
            // UnitySendMessage is static, so the receiver argument is ignored and works even when
            // the cached class is null. Any failure, such as running outside Unity, is logged and
            // dropped, so no message and no callback reaches the caller.
            unitySendMessageMethod.invoke(
                this@IABPlugin.unityPlayerClass,
                "IABManager",
                method,
                castParameter
            )
        } catch (e: Exception) {
            // リスナー側としては、何が起こっているかわかるようにLogだけ出力して、何もしないようにする
            pluginLogger.infomation(LOG_TAG, "Could not find UnitySendMessage method. ${e.message}")
        }
    }

    /** Google Play との接続が切れた */
    override fun onBillingServiceDisconnected() {
        pluginLogger.debug(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnection is the only reaction; no error is sent to Unity or to any callback.
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * 指数バックオフで接続を再試行する（最大15分間隔）
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        pluginLogger.debug(
            LOG_TAG,
            "retryBillingServiceConnectionWithExponentialBackoff, reconnectTime:$reconnectMilliseconds"
        )
        // Schedules one startConnection on the main thread after the current delay. The result of
        // that attempt comes back through onBillingSetupFinished.
        handler.postDelayed(
            { playStoreBillingClient.startConnection(this@IABPlugin) },
            reconnectMilliseconds
        )
        // Grows the delay for the next retry only after this one has been posted. For example,
        // 1000 ms is posted and the field becomes 2000 ms.
        reconnectMilliseconds = min(reconnectMilliseconds * 2, 1000L * 60L * 15)
    }

    // ---------------------- End of BillingClientStateListener ----------------------------

    /**
     * 購入処理などは実行せずに ProductList を取得する（すでに購入済みの情報を含む）
     */
    fun queryInventory(skus: Array<String>, callback: QueryInventoryCallback) {
        // Starts an asynchronous chain: INAPP details, then SUBS details if supported, then owned
        // purchases, and finally handleSkuDetails reports everything. If init has not run, the
        // chain stops with a warning and this callback is never called.
        queryInventoryCallback = callback
        pluginLogger.infomation(LOG_TAG, "queryInventory:${skus.joinToString()}")
        querySkuDetailsAsync(skus.toList())
    }

    /**
     * 在庫を確認するために商品情報をストアから取得する
     * Unity側 void QueryInventorySucceeded(string skuDetailsJson) で受け取る String形式は下記
     * <pre>
     * {
     *   "purchases": [ {購入情報の originalJson の内容, "originalJson", "signature"}, ... ],
     *   "skus": [
     *     {
     *       "productId", "type", "price", "price_currency_code",
     *       "title", "price_amount_micros", "description"
     *     },
     *     {...}
     *  ]
     * }
     * </pre>
     *
     * @param skuList sku を List 型で保持
     */
    private fun querySkuDetailsAsync(skuList: List<String>) {
        // Guards against calls before init. There is no notification here, only a log entry.
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG,"PlayStoreBillingClient Is Not Initialized.")
            return
        }
        pluginLogger.debug(LOG_TAG,"querySkuDetailsAsync skuList[${skuList.joinToString()}]")

        // 各種SKUがストアに登録されているかを確認する
        val productList = buildProductList(skuList, BillingClient.ProductType.INAPP)
        // An empty SKU array produces an empty product list, so the PRODUCT_LIST_EMPTY error is
        // reported without contacting Play.
        if (productList.isEmpty()) {
            handleProductListEmptyError()
            return
        }

        // The original SKU strings are passed along so that the SUBS query that follows can reuse
        // them.
        queryProductDetailsAsync(productList) { billingResult, skuDetailsList ->
            handleSkuDetailsResponse(billingResult, skuDetailsList, skuList)
        }
    }

    /**
     * Wraps the library call so the INAPP and SUBS queries share one Kotlin function-typed
     * callback.
     */
    private fun queryProductDetailsAsync(
        productList: List<QueryProductDetailsParams.Product>,
        callback: (BillingResult, List<ProductDetails>) -> Unit
    ) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList)
        playStoreBillingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, productDetailsList ->
            callback(
                billingResult,
                productDetailsList
            )
        }
    }

    private fun handleSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: List<ProductDetails>,
        skuList: List<String>
    ) {
        pluginLogger.debug(
            LOG_TAG,
            "querySkuDetailsAsync SkuType.INAPP billingResult:${billingResult.responseCode}. skuDetailsList:${skuDetailsList}"
        )
        // The flag and products are set whatever the response code, before the code is checked.
        hasQueriedInventory = true
        products = skuDetailsList
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // On success the same IDs are queried again as SUBS. The inventory is reported only
            // after the purchases query at the end of the chain.
            querySubscriptionDetailsIfSupported(skuList)
        } else {
            handleQuerySkuDetailsError(billingResult)
        }
    }

    /**
     * When subscriptions are unsupported, the SUBS details query is skipped and the chain goes
     * straight to owned purchases, in inventory mode.
     */
    private fun querySubscriptionDetailsIfSupported(skuList: List<String>) {
        if (isSubscriptionSupported()) {
            queryProductDetailsAsync(buildProductList(skuList, BillingClient.ProductType.SUBS)) { billingResult, skuDetailsList ->
                handleSubscriptionDetailsResponse(
                    billingResult,
                    skuDetailsList
                )
            }
        } else {
            queryPurchasesAsync(true)
        }
    }

    private fun handleQuerySkuDetailsError(billingResult: BillingResult) {
        pluginLogger.debug(LOG_TAG,"querySkuDetailsAsync for BillingClient.失敗")
        handleSkuDetailError(billingResult)
    }

    /**
     * Builds one Product per SKU, all of the same type. For example, ["gem100","vip"] with INAPP
     * gives two INAPP entries, and the SUBS pass sends the same two IDs again as SUBS.
     */
    private fun buildProductList(
        skuList: List<String>,
        productType: String,
    ): List<QueryProductDetailsParams.Product> = skuList.map {
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(it)
            .setProductType(productType)
            .build()
    }

    private fun handleSubscriptionDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        pluginLogger.debug(
            LOG_TAG,
            "querySkuDetailsAsync SkuType.SUBS billingResult:${billingResult.responseCode}, productDetailsList:${productDetailsList}"
        )
        // Appends to products rather than replacing it, so the INAPP details from the first step
        // are kept ahead of the SUBS details.
        hasQueriedInventory = true
        products += productDetailsList
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchasesAsync(true)
        } else {
            handleSkuDetailError(billingResult)
        }
    }

    /**
     * ストアに登録された商品情報の取得に失敗した
     */
    private fun handleSkuDetailError(billingResult: BillingResult) {
        // Used for both the INAPP and SUBS detail failures. Unity receives "[code]debugMessage",
        // and the debug message is also logged as an error.
        if (useSendMessage) {
            UnitySendMessage(
                "QueryInventoryFailed",
                "[${billingResult.responseCode}]${billingResult.debugMessage}"
            )
        } else {
            queryInventoryCallback?.onError(billingResult.responseCode, billingResult.debugMessage)
        }
        pluginLogger.error(LOG_TAG,billingResult.debugMessage)
    }

    private fun handleProductListEmptyError() {
        // Unity receives no code here, only the text; the callback receives PRODUCT_LIST_EMPTY.
        if (useSendMessage) {
            UnitySendMessage("QueryInventoryFailed", "product list is empty.")
        } else {
            queryInventoryCallback?.onError(PRODUCT_LIST_EMPTY, "product list is empty.")
        }
    }

    /**
     * 購入済みのアイテム（inapp と、対応していれば subs）を取得する
     *
     * @param fromQuerySkuDetail QuerySkuのコールバックで使う場合は true
     * @param processPurchase true なら取得結果を processPurchases で処理し、false なら consumePurchase を呼ぶ
     */
    private fun queryPurchasesAsync(
        fromQuerySkuDetail: Boolean,
        processPurchase: Boolean = true,
        consumePurchase: () -> Unit = {}
    ) {
        pluginLogger.debug(LOG_TAG,"queryPurchasesAsync called")
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG,"PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // Clears the cache before launching, so it stays empty until the coroutine adds fresh
        // results. consumeProduct depends on this to see only the current purchases.
        purchasesResult.clear()

        // Each call launches a new coroutine on its own scope with the IO dispatcher. Everything
        // after this point, including the consumePurchase lambda and the later notifications, runs
        // on an IO worker thread.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            // 一時的に保持しておく
            val purchaseList = billingClientQueryPurchasesAsync(BillingClient.ProductType.INAPP)
            purchasesResult.addAll(purchaseList)
            // processPurchases で購入済みの inapp アイテムを絞り込むのに使う
            val skuList = purchaseList.map { it.products.first() }.toSet()

            // SUBS purchases are fetched only when supported. A disconnected service makes
            // isSubscriptionSupported start a reconnect and return false, so only INAPP purchases
            // are reported.
            if (isSubscriptionSupported()) {
                pluginLogger.debug(LOG_TAG,"isSubscriptionSupported true")
                val purchaseListSubs =
                    billingClientQueryPurchasesAsync(BillingClient.ProductType.SUBS)
                purchasesResult.addAll(purchaseListSubs)
            }

            // processPurchase false is the consume path: the fresh cache is handed to the caller's
            // lambda instead of producing purchase notifications.
            if (processPurchase) {
                processPurchases(purchasesResult, fromQuerySkuDetail, skuList)
            } else {
                pluginLogger.debug(LOG_TAG,"withConsume() called")
                consumePurchase()
            }
        }
    }

    /**
     * Turns the listener-based query into a suspend call. The response code is only logged, and
     * the list is returned whatever the code is.
     */
    private suspend fun billingClientQueryPurchasesAsync(productType: String): List<Purchase> {
        return suspendCancellableCoroutine { continuation ->
            playStoreBillingClient.run {
                val queryPurchasesParams =
                    QueryPurchasesParams.newBuilder().setProductType(productType).build()

                queryPurchasesAsync(queryPurchasesParams, object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchaseList: MutableList<Purchase>
                    ) {
                        pluginLogger.debug(
                            LOG_TAG,
                            "queryPurchasesAsync $productType purchaseList.size: ${purchaseList.size}"
                        )
                        // The cancellation lambda runs only if the coroutine was cancelled before
                        // this resume takes effect.
                        continuation.resume(purchaseList) { cause ->
                            // resume 前にコルーチンがキャンセルされていた場合
                            pluginLogger.debug(LOG_TAG, "queryPurchasesAsync cancelled")
                            continuation.cancel(cause)
                        }
                    }
                })
            }
        }
    }

    /**
     * Fetches all the purchases made by the user.
     * The queryPurchases method does not trigger the onPurchasesUpdated() callback.
     */
    fun queryPurchases(callback: PurchaseCallback) {
        // Reports through the purchase path, not the inventory path. The result is one purchase
        // JSON, a pending-purchase error, or NO_PURCHASED_ITEM.
        this.purchaseCallback = callback
        queryPurchasesAsync(false)
    }

    /**
     * アイテム購入
     * Unity側 void PurchaseSucceeded(string purchaseJson) で購入結果を受け取る
     *
     * @param sku アイテムID
     * @param developerPayload setObfuscatedAccountId に渡す、アカウントを識別するためのID
     */
    fun purchaseProduct(sku: String, developerPayload: String, callback: PurchaseCallback) {
        // The callback is stored before validation, so the early returns below leave the caller
        // without any notification apart from the log.
        purchaseCallback = callback
        // hasQueriedInventory is set once a product-details response arrives after queryInventory.
        // Without it, products would be empty and no SKU could be matched.
        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG, IABConstants.NOT_QUERY_INVENTORY_ERROR)
            pluginLogger.warn(LOG_TAG,"CANNOT fetch sku type due to inventory not being queried.")
            return
        }

        // すでに購入済みのアイテムを買おうとしていないかチェックする
        val purchasedProduct = getPurchasedProductForSku(sku)
        // An already-owned item is only logged, and the flow is still launched. Play then reports
        // the outcome through onPurchasesUpdated.
        if (null != purchasedProduct) {
            pluginLogger.infomation(
                LOG_TAG,
                "Attempting to purchase an item that has already been purchased. That is probably not a good idea: $sku"
            )
        }

        // Case-insensitive match on product ID; the first match in products wins, and INAPP
        // entries precede SUBS entries.
        val productDetails = products.find { it.productId.equals(sku, ignoreCase = true) }
        if (null != productDetails) {
            // Throws if no activity can be found, because the flow needs a foreground activity.
            val activity = getActivity()!!
            launchBillingFlow(
                activity,
                productDetails,
                developerPayload
            )
        } else {
            // Only logged; purchaseCallback is not notified.
            pluginLogger.warn(LOG_TAG,"CANNOT fetch sku type due to inventory returned no valid skus.")
        }
    }

    // ---------------------- PurchasesUpdatedListener ----------------------------

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        pluginLogger.debug(
            LOG_TAG,
            "onPurchasesUpdated called:responseCode:${billingResult.responseCode}"
        )
        // Purchase updates arriving within 100 ms of the last accepted one are dropped before any
        // response code is handled.
        val beginTime2 = System.currentTimeMillis()
        pluginLogger.debug(LOG_TAG,"onPurchasesUpdated endTime - beginTime:${beginTime2 - beginTime}")
        if (!isTimeElapsed(beginTime2)) {
            return
        }
        // SERVICE_DISCONNECTED only triggers a reconnect, and the caller receives no purchase
        // result for this update.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                handlePurchaseSuccess(purchases)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                handleUserCanceled()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                handleItemAlreadyOwned(billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
            }
            else -> {
                handlePurchaseFailed(billingResult)
            }
        }
    }

    /** 前回の処理時間と比較して、短すぎる時はスキップする */
    private fun isTimeElapsed(beginTime2: Long): Boolean {
        // The check is strictly greater than 100 ms. For example, with beginTime at 5000, a call
        // at 5080 (a difference of 80) is dropped and beginTime stays 5000; a call at 5150 is
        // accepted and sets beginTime to 5150.
        if (beginTime2 - beginTime > 100) {
            beginTime = beginTime2
            return true
        }
        return false
    }

    /**
     * Handles the purchase success case.
     */
    private fun handlePurchaseSuccess(purchases: List<Purchase>?) {
        // A null list with OK produces no notification at all.
        purchases ?: return
        // Purchases from a flow are reported on the purchase path with an empty filter set, so any
        // PURCHASED item can become the reported result.
        processPurchases(purchases.toSet(), false)
    }

    /**
     * Handles the user cancel case.
     */
    private fun handleUserCanceled() {
        // Handle an error caused by a user cancelling the purchase flow.
        if (useSendMessage) {
            // The null parameter is sent as an empty string.
            UnitySendMessage("PurchaseCancelled", null)
        } else {
            purchaseCallback?.onCancel()
        }
    }

    /**
     * Handles the "already owned" case.
     */
    private fun handleItemAlreadyOwned(debugMessage: String) {
        pluginLogger.debug(LOG_TAG,debugMessage)
        // Already-owned items are re-queried and reported on the purchase path, so the caller
        // receives the owned purchase as PurchaseSucceeded or onSuccess rather than an error.
        queryPurchasesAsync(false)
    }

    /**
     * Handles any other error codes.
     */
    private fun handlePurchaseFailed(billingResult: BillingResult) {
        // Handle any other error codes.
        pluginLogger.infomation(LOG_TAG,"handlePurchaseFailed:${billingResult.debugMessage}")
        // Covers every code not handled above. Unity receives "[code]debugMessage", and the
        // callback receives Play's code unchanged.
        if (useSendMessage) {
            UnitySendMessage(
                "PurchaseFailed",
                "[${billingResult.responseCode}]${billingResult.debugMessage}"
            )
        } else {
            purchaseCallback?.onError(
                billingResult.responseCode,
                billingResult.debugMessage
            )
        }
    }

    // ---------------------- End of PurchasesUpdatedListener ---------------------

    /**
     * IOスレッドのコルーチンで購入情報を処理して、結果を通知する
     */
    private fun processPurchases(
        purchases: Set<Purchase>,
        fromQuerySkuDetail: Boolean,
        skuList: Set<String> = emptySet()
    ) = CoroutineScope(Job() + Dispatchers.IO).launch {
        // Returns the launched Job, and none of the callers shown keep it. When called from
        // onPurchasesUpdated, this moves the work off the listener thread onto IO.
        pluginLogger.debug(LOG_TAG,"processPurchases called")
        pluginLogger.debug(LOG_TAG,"processPurchases purchasesResult $purchases")
        var jsonObject: JSONObject = JSONObject()
        var pendingPurchase: Purchase? = null

        // Collects every signature-valid PURCHASED purchase for the inventory report. jsonObject
        // holds only the single purchase chosen for the purchase path.
        val skuDetailPurchasedJsonArray = JSONArray()
        // is there any new purchases here?
        if (purchases.isNotEmpty()) {
            val pair = handlePurchases(purchases, skuDetailPurchasedJsonArray, skuList)
            jsonObject = pair.first
            pendingPurchase = pair.second
        }

        if (fromQuerySkuDetail) {
            handleSkuDetails(skuDetailPurchasedJsonArray)
        } else {
            handlePurchasesCallback(jsonObject, pendingPurchase)
        }
    }

    /**
     * Order of precedence is a purchased item, then a pending one, then none. For example, one
     * PURCHASED and one PENDING purchase report success only. A purchase that fails the signature
     * check leaves an empty object, so here it counts as no purchase.
     */
    private fun handlePurchasesCallback(
        lastPurchasedJsonObject: JSONObject,
        lastPendingPurchase: Purchase?
    ) {
        pluginLogger.debug(LOG_TAG,"purchaseCallback: $purchaseCallback")
        if (lastPurchasedJsonObject.length() > 0) {
            handlePurchaseSucceeded(lastPurchasedJsonObject)
        } else if (lastPendingPurchase != null) {
            handlePendingPurchase(lastPendingPurchase)
        } else {
            handleNoPurchasedItem()
        }
    }

    private fun handlePurchaseSucceeded(lastPurchasedJsonObject: JSONObject) {
        if (useSendMessage) {
            // The payload is the purchase's originalJson fields plus the originalJson and
            // signature keys added in handlePurchasedState.
            UnitySendMessage("PurchaseSucceeded", lastPurchasedJsonObject.toString())
        } else {
            purchaseCallback?.onSuccess(lastPurchasedJsonObject.toString())
        }
    }

    private fun handlePendingPurchase(pendingPurchase: Purchase) {
        // Names only the first product ID of the pending purchase.
        val message = "Received a pending purchase of SKU:${pendingPurchase.products.first()}"
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", message)
        } else {
            purchaseCallback?.onError(PENDING_PURCHASE_RECEIVED, message)
        }
    }

    private fun handleNoPurchasedItem() {
        val message = "There is no purchased item"
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", message)
        } else {
            purchaseCallback?.onError(NO_PURCHASED_ITEM, message)
        }
    }

    /**
     * The "purchases" key is present only when at least one valid purchase exists. "skus" is
     * always present, possibly as an empty array, in the same order as products.
     */
    private fun handleSkuDetails(skuDetailPurchasedJsonArray: JSONArray) {
        // このタイミングでレシートが存在しているのであれば、Listenerにレシートのリストを送信する
        val responseJsonObject = JSONObject()
        if (skuDetailPurchasedJsonArray.length() > 0) {
            responseJsonObject.put("purchases", skuDetailPurchasedJsonArray)
        }

        val skuDetailJsonArray = JSONArray()
        for (item in products) {
            pluginLogger.infomation(LOG_TAG,"商品詳細：${item}")
            // Any type other than SUBS is formatted with the one-time offer fields.
            val skuDetailJsonObject: JSONObject = when (item.productType) {
                BillingClient.ProductType.SUBS -> {
                    // サブスクリプション用パラメータ
                    createSubscriptionOfferDetails(item)
                }
                else -> { // INAPP
                    // 消費・非消費アイテムでの共通パラメータ
                    createOneTimePurchaseOfferDetails(item)
                }
            }
            skuDetailJsonArray.put(skuDetailJsonObject)
        }
        responseJsonObject.put("skus", skuDetailJsonArray)

        if (useSendMessage) {
            UnitySendMessage("QueryInventorySucceeded", responseJsonObject.toString())
        } else {
            queryInventoryCallback?.onSuccess(responseJsonObject.toString())
        }
    }

    /**
     * サブスク用パラメータ
     *
     * @param productDetails productDetails
     * @return サブスク用パラメータ
     */
    @Throws(JSONException::class)
    private fun createSubscriptionOfferDetails(productDetails: ProductDetails): JSONObject {
        // The base plan is the first offer with no offerId, and its first pricing phase supplies
        // the price. When either is missing, put receives null, and org.json removes that key
        // instead of storing null.
        val defaultOfferDetails =
            productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId == null }
        val defaultPricingPhase =
            defaultOfferDetails?.pricingPhases?.pricingPhaseList?.firstOrNull()
        return JSONObject().apply {
            put("productId", productDetails.productId)
            put("type", productDetails.productType)
            put("price", defaultPricingPhase?.formattedPrice)
            put("price_currency_code", defaultPricingPhase?.priceCurrencyCode)
            put("title", productDetails.title)
            put("price_amount_micros", defaultPricingPhase?.priceAmountMicros)
            put("description", productDetails.description)
        }
    }

    /**
     * 消費・非消費アイテムでの共通パラメータ
     *
     * @param productDetails productDetails
     * @return 消費・非消費アイテムでの共通パラメータ
     */
    @Throws(JSONException::class)
    private fun createOneTimePurchaseOfferDetails(productDetails: ProductDetails): JSONObject {
        // Null for products that have no one-time offer, in which case the three price keys are
        // left out. price_amount_micros uses millionths of a currency unit, for example 1.99
        // becomes 1990000.
        val offerDetails = productDetails.oneTimePurchaseOfferDetails
        return JSONObject()
            .put("productId", productDetails.productId)
            .put("type", productDetails.productType)
            .put("price", offerDetails?.formattedPrice)
            .put("price_currency_code", offerDetails?.priceCurrencyCode)
            .put("title", productDetails.title)
            .put("price_amount_micros", offerDetails?.priceAmountMicros)
            .put("description", productDetails.description)
    }

    /**
     * 一連の購入状態の確認後、統一して処理を行う
     *
     * @param purchases                platform側から返されたPurchaseのリスト
     * @param skuDetailPurchasedJsonArray  個別の購入が成立したJSON情報が入ったArray
     * @param skuList 購入済み inapp アイテムのID一覧（空なら絞り込まない）
     * @return pair:購入成立したJSONObject, pending 状態のpurchaseアイテム
     */
    private fun handlePurchases(
        purchases: Set<Purchase>,
        skuDetailPurchasedJsonArray: JSONArray,
        skuList: Set<String>
    ): Pair<JSONObject, Purchase?> {
        // Both results are overwritten as the loop runs, so the last qualifying purchase in set
        // order wins. States other than PURCHASED and PENDING are skipped.
        var jsonObject = JSONObject()
        var pendingPurchase: Purchase? = null
        for (purchase in purchases) {
            pluginLogger.debug(
                LOG_TAG,
                "processPurchases obfuscatedAccountId ${purchase.accountIdentifiers?.obfuscatedAccountId} obfuscatedProfileId ${purchase.accountIdentifiers?.obfuscatedProfileId}"
            )
            pluginLogger.debug(
                LOG_TAG,
                "processPurchases purchaseState ${purchase.purchaseState}. SKU:${purchase.products.first()}"
            )
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    val purchasedJsonObject = handlePurchasedState(purchase, skuDetailPurchasedJsonArray)
                    // handlePurchasedState runs before the filter, so every valid purchase still
                    // goes into the JSON array and the cache. Only the choice of the single
                    // reported purchase is limited to skuList, and an empty skuList allows any
                    // purchase.
                    if (skuList.isEmpty() || skuList.contains(purchase.products.first())) jsonObject =
                        purchasedJsonObject
                }
                Purchase.PurchaseState.PENDING -> {
                    pendingPurchase = handlePendingState(purchase)
                }
            }
        }
        return Pair(jsonObject, pendingPurchase)
    }

    /**
     * 保留中の購入をメモリ上に保持して、そのまま返す
     *
     * @param purchase purchase
     * @return purchase
     */
    private fun handlePendingState(purchase: Purchase): Purchase {
        // Pending purchases enter the cache, so getPurchasedProductForSku can return one;
        // consumeProduct still refuses it because it checks for PURCHASED.
        purchasesResult.add(purchase)
        pluginLogger.debug(
            LOG_TAG,
            "Received a pending purchase of SKU: ${purchase.products.first()}"
        )
        return purchase
    }

    /**
     * 購入が成功したので、購入アイテムが正しいかをバリデーションを行う
     * 不正と判明した場合は、JSONに何も入れずに返す
     *
     * @param purchase purchase
     * @param skuDetailPurchasedJsonArray skuDetailPurchasedJsonArray
     * @return Purchaseアイテムが保持しているものと、発注情報が含まれたJSON
     */
    private fun handlePurchasedState(
        purchase: Purchase,
        skuDetailPurchasedJsonArray: JSONArray
    ): JSONObject {
        // Relies on the public key that init stored. Each failing purchase sends its own error
        // right away and is neither cached nor added to the array.
        if (!isSignatureValid(purchase)) {
            // 署名が一致していない状態（改ざんが行われている可能性がある）
            if (useSendMessage) {
                UnitySendMessage("PurchaseFailed", "Signature is not Valid.")
            } else {
                purchaseCallback?.onError(SIGNATURE_IS_NOT_VALID, "Signature is not Valid.")
            }
            // 空のJSONを返す
            return JSONObject()
        }

        // 購入したアイテムをメモリ上に保持
        purchasesResult.add(purchase)
        // Copies the purchase's own JSON fields to the top level, then adds the raw originalJson
        // string and the signature so the receiver can verify them again.
        val jsonPurchaseObject = JSONObject(purchase.originalJson)
        jsonPurchaseObject.put("originalJson", purchase.originalJson)
        jsonPurchaseObject.put("signature", purchase.signature)
        skuDetailPurchasedJsonArray.put(jsonPurchaseObject)
        return jsonPurchaseObject
    }

    @Throws(IOException::class)
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Delegates to Security.verifyPurchase with the key stored by init.
        return Security.verifyPurchase(
            Security.BASE_64_ENCODED_PUBLIC_KEY,
            purchase.originalJson,
            purchase.signature
        )
    }

    // ---------------------- End of Private Methods of PurchasesUpdatedListener --------------------

    // ---------------------- Private Methods of Purchase --------------------------

    /**
     * Check if subscriptions are supported for current user.
     *
     * @return Boolean
     */
    private fun isSubscriptionSupported(): Boolean {
        // Synchronous feature check. Only OK returns true; a disconnected service starts a
        // reconnect, and any other code is logged as a warning.
        val billingResult = playStoreBillingClient.isFeatureSupported(
            BillingClient.FeatureType.SUBSCRIPTIONS
        )
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                return true
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // 接続されていない
                connectToPlayBillingService()
                return false
            }
            else -> {
                pluginLogger.warn(LOG_TAG,"isSubscriptionSupported() error: ${billingResult.debugMessage}")
            }
        }
        return false
    }

    /**
     * 商品購入開始ページ表示（課金APIに接続開始）
     */
    private fun launchBillingFlow(
        activity: Activity,
        productDetails: ProductDetails,
        developerPayload: String
    ) {
        pluginLogger.infomation(
            LOG_TAG,
            "productDetails,productId：${productDetails.productId}"
        )
        // INAPP products have no subscription offers, so their token is null and the flow
        // proceeds. A SUBS product with no offer reports NO_OFFER_TOKEN, and no flow is launched.
        val offerToken = getOfferToken(productDetails)
        if (offerToken == null && productDetails.productType == BillingClient.ProductType.SUBS) {
            handleNoOfferToken()
            return
        }

        val productDetailsParamsList = buildProductDetailsParamsList(productDetails, offerToken)

        // Launch the billing flow
        val billingFlowParams =
            BillingFlowParams.newBuilder().setObfuscatedAccountId(developerPayload)
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * オファー付きのトークンを優先し、無ければ基本プランのトークンを返す
     */
    private fun getOfferToken(productDetails: ProductDetails): String? {
        // An offer with an offerId is preferred over the base plan. For example, offers
        // [base(offerId null), intro(offerId "x")] give intro's token, and a null offer list gives
        // null.
        val selectedOfferToken =
            productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId != null }
        val defaultOfferToken =
            productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId == null }
        return selectedOfferToken?.offerToken ?: defaultOfferToken?.offerToken
    }

    private fun handleNoOfferToken() {
        // Unity receives only the text; the callback receives NO_OFFER_TOKEN.
        val message = "offerToken is null"
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", message)
        } else {
            purchaseCallback?.onError(NO_OFFER_TOKEN, message)
        }
    }

    private fun buildProductDetailsParamsList(
        productDetails: ProductDetails,
        offerToken: String?
    ): List<BillingFlowParams.ProductDetailsParams> {
        // INAPP gets a single entry with no offer token, and SUBS gets one with the chosen token.
        // Any other case yields an empty list.
        if (productDetails.productType == BillingClient.ProductType.INAPP) {
            pluginLogger.infomation(LOG_TAG,"productType：${BillingClient.ProductType.INAPP}")
            return listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )
        } else if (offerToken != null) {
            pluginLogger.infomation(LOG_TAG,"OfferToken：${offerToken}")
            return listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            )
        } else {
            return emptyList()
        }
    }

    /**
     * メモリ上の購入情報から、商品IDが一致するものを探す（大文字小文字は区別しない）
     */
    private fun getPurchasedProductForSku(sku: String): Purchase? {
        // Returns the first cached purchase, in insertion order, whose first product ID matches
        // case-insensitively. Results depend on when the cache was last rebuilt.
        for (purchase in purchasesResult) {
            if (purchase.products.first().equals(sku, ignoreCase = true)) {
                return purchase
            }
        }
        return null
    }
    // ---------------------- End of Private Methods of Purchase --------------------------

    // ---------------------- Public Methods of Consume --------------------------
    /**
     * アイテムの消費処理を行う
     */
    fun consumeProduct(sku: String, callback: ConsumeCallback) {
        // The callback is stored before the init check, so that early return leaves the caller
        // unnotified.
        consumeCallback = callback

        pluginLogger.debug(LOG_TAG,"consumeProduct")
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG,"PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // 消費したいアイテムが、本当に存在しているかを調べる
        queryPurchasesAsync(false, false) {
            // Runs on the IO thread after the cache has been rebuilt from Play, so the lookup sees
            // current ownership rather than an earlier inventory.
            val purchase = getPurchasedProductForSku(sku)
            when {
                // A missing or pending purchase is refused with CAN_NOT_CONSUME_WITHOUT_PURCHASED;
                // only a PURCHASED one goes on to consumeAsync.
                purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                    handleConsumablePurchasesAsync(mutableListOf(purchase))
                }
                else -> {
                    // 未購入のアイテムを消費させようとしている
                    val errorMessage = "$sku: you cannot consume product that has not been purchased or if you have not first queried your inventory to retrieve the purchases."
                    notifyErrorMessage(errorMessage)
                }
            }
        }
    }

    /**
     * Unity receives the message alone, and the callback receives
     * CAN_NOT_CONSUME_WITHOUT_PURCHASED.
     */
    private fun notifyErrorMessage(errorMessage: String) {
        if (useSendMessage) {
            UnitySendMessage(
                "ConsumePurchaseFailed",
                errorMessage
            )
        } else {
            consumeCallback?.onError(
                CAN_NOT_CONSUME_WITHOUT_PURCHASED,
                errorMessage
            )
        }
    }

    /**
     * 引数のリストは、purchased 状態でかフィルターしてから渡すように
     * @param consumables consumables
     */
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        pluginLogger.debug(LOG_TAG,"handleConsumablePurchasesAsync called")
        // Sends one consume request per purchase, and each response is handled on its own.
        // consumeProduct passes a single purchase, so one notification follows.
        for (consumable in consumables) {
            pluginLogger.debug(
                LOG_TAG,
                "handleConsumablePurchasesAsync ${consumable.products.first()}:purchaseState:${consumable.purchaseState}"
            )
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(consumable.purchaseToken)
                .build()
            val listener =
                ConsumeResponseListener { billingResult, _ ->
                    handleConsumeAsyncResult(billingResult, consumable)
                }
            playStoreBillingClient.consumeAsync(consumeParams, listener)
        }
    }

    /**
     * Any non-OK consume result, not only one for a non-consumable, falls back to acknowledge. If
     * the acknowledge succeeds, the caller still receives ConsumePurchaseSucceeded.
     */
    private fun handleConsumeAsyncResult(billingResult: BillingResult, consumable: Purchase) {
        pluginLogger.debug(
            LOG_TAG,
            "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
        )
        // 消費結果を判定して、回答結果を返す
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // 消費完了時
            processSuccessfulConsumption(consumable)
        } else {
            // 非消費の場合、消費できないので、Acknowledge
            acknowledgeNonConsumablePurchasesAsync(consumable)
        }
    }

    /**
     * 消費が完了した購入データをメモリ上から削除して、結果を通知する
     */
    private fun processSuccessfulConsumption(consumable: Purchase) {
        // Removing the purchase means later lookups miss it until the next query rebuilds the
        // cache.
        if (purchasesResult.contains(consumable)) {
            pluginLogger.debug(
                LOG_TAG,
                "handleConsumablePurchasesAsync:contains:remove:sku: ${consumable.products.first()},orderId: ${consumable.orderId}"
            )
            purchasesResult.remove(consumable)
        }
        if (useSendMessage) {
            // The payload is originalJson re-serialized, without the originalJson and signature
            // keys that the purchase path adds.
            UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(consumable.originalJson).toString())
        } else {
            consumeCallback?.onSuccess(JSONObject(consumable.originalJson).toString())
        }
    }

    /**
     * Acknowledge a purchase.
     *
     * @param purchase purchase
     */
    private fun acknowledgeNonConsumablePurchasesAsync(purchase: Purchase) {
        pluginLogger.debug(
            LOG_TAG,
            "acknowledgeNonConsumablePurchasesAsync ${purchase.products.first()}:purchaseState:${purchase.purchaseState}"
        )
        // Acknowledgement uses the same purchase token as the failed consume attempt.
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val listener =
            AcknowledgePurchaseResponseListener { billingResult ->
                handleAcknowledgeAsyncResult(
                    billingResult,
                    purchase
                )
            }

        playStoreBillingClient.acknowledgePurchase(params, listener)
    }

    private fun handleAcknowledgeAsyncResult(billingResult: BillingResult, purchase: Purchase) {
        pluginLogger.debug(
            LOG_TAG,
            "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
        )
        // Acknowledge の結果を判定して、回答結果を返す
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Acknowledge 完了時
            processSuccessfulAcknowledgement(purchase)
        } else {
            // Acknowledge 失敗時
            processFailedAcknowledgement(billingResult)
        }
    }

    /**
     * Uses the same success message and callback as consumption, so the caller cannot tell an
     * acknowledged purchase from a consumed one by channel.
     */
    private fun processSuccessfulAcknowledgement(purchase: Purchase) {
        if (purchasesResult.contains(purchase)) {
            purchasesResult.remove(purchase)
        }
        if (useSendMessage) {
            UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
        } else {
            consumeCallback?.onSuccess(JSONObject(purchase.originalJson).toString())
        }
    }

    /**
     * Acknowledge 失敗時
     *
     */
    private fun processFailedAcknowledgement(billingResult: BillingResult) {
        pluginLogger.debug(
            LOG_TAG,
            "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.responseCode}, ${billingResult.debugMessage}"
        )
        // The failure carries the acknowledge response code and message; the earlier consume
        // failure is reported only in the log.
        if (useSendMessage) {
            UnitySendMessage("ConsumePurchaseFailed", "[${billingResult.responseCode}]${billingResult.debugMessage}")
        } else {
            consumeCallback?.onError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    /**
     * Writes IABPluginLogger.debug, which is a flag on the logger class rather than a property of
     * the pluginLogger instance.
     */
    fun useDebugLog(isUseDebugLog: Boolean) {
        IABPluginLogger.debug = isUseDebugLog
    }
}
