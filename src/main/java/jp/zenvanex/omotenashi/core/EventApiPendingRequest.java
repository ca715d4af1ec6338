/*
 * Describes a measurement event whose data is captured up front and turned into a concrete API
 * request later, once an app viewer id is known. createRequest binds that id into an
 * EventApiRequest, which reads the URL, headers and body back from the pending object it holds.
 * Three factories fix the event type and pack their arguments into the generic label, sku, item
 * name and order id slots. A ContextDelegate decides whether the send may be skipped and what to
 * write into the stored API context afterwards.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.Map;

/**
 * Measurement Event専用のPendingRequest
 */
class EventApiPendingRequest implements ApiPendingRequest {

  /**
   * Hook around the stored ApiContext: shouldSkip is consulted for the request, and updateContext
   * builds the context to keep.
   */
  private interface ContextDelegate {
    ApiContext updateContext(ApiContext.Editor editor);

    boolean shouldSkip(ApiContext apiContext);

    /**
     * Default behaviour: never skip, and build the editor's context without changes.
     */
    static ContextDelegate standardDelegate() {
      return new ContextDelegate() {
        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
          return editor.build();
        }

        @Override
        public boolean shouldSkip(ApiContext apiContext) {
          return false;
        }
      };
    }
  }


  /**
   * getBody writes each id and action pair into the event body.
   */
  enum EventType {
    LAUNCH_FROM_NOTIFICATION(10001, "LaunchFromNotification"),
    REGISTER_TOKEN(10002, "PushDeviceTokenReceived"),
    IS_ENABLE_PUSH(10003, "IsEnabledPush"),
    ;

    private final int id;
    private final String action;

    EventType(int id, String action) {
      this.id = id;
      this.action = action;
    }

    public int getId() {
      return id;
    }

    public String getAction() {
      return action;
    }
  }

  /**
   * A fresh instance is built on each createRequest call; apart from the type, context and viewer
   * id, all data comes from pendingRequest.
   */
  static class EventApiRequest implements ApiRequest {

    private static final String URI_RELATIVE_PATH = "v1/MeasurementEvent";

    private final EventType type;
    private final Context context;
    private final String appViewerId;
    private final EventApiPendingRequest pendingRequest;

    EventApiRequest(
        final EventType type,
        Context context,
        String appViewerId,
        EventApiPendingRequest pendingRequest
    ) {
      this.type = type;
      this.context = context;
      this.appViewerId = appViewerId;
      this.pendingRequest = pendingRequest;
    }

    @Override
    public ApiRequestType getType() {
      // Maps each event type to its request type. The default branch can only fire for a constant
      // added without a case here.
      switch (type) {
        case IS_ENABLE_PUSH:
          return ApiRequestType.SEND_ENABLE_PUSH;
        case REGISTER_TOKEN:
          return ApiRequestType.REGISTER_TOKEN;
        case LAUNCH_FROM_NOTIFICATION:
          return ApiRequestType.LAUNCH_FROM_NOTIFICATION;
        default:
          throw new IllegalStateException("Invalid Event Type: " + type);
      }
    }

    @Override
    public ApiRequestCallback getCallback() {
      return pendingRequest.callback;
    }

    @Override
    public Uri getUri() {
      return ApiRequestHelper.getUri(pendingRequest.config.getServerUrl(), URI_RELATIVE_PATH);
    }

    @Override
    public Map<String, String> getHeaders(int bodyLength) {
      return ApiRequestHelper.createV1Headers(context,
          pendingRequest.config, pendingRequest.isSandbox, pendingRequest.eventDate,
          appViewerId, pendingRequest.uniqueId, pendingRequest.persistentId, bodyLength,
          pendingRequest.platformInfoProvider);
    }

    @Override
    public byte[] getBody() {
      // The positional arguments are label, orderId, sku and itemName, then the fixed 0.0, 0 and
      // null; the factories below decide what lands in each slot.
      return ApiRequestHelper.createMeasurementEventBody(
          type.id, type.action, pendingRequest.label, pendingRequest.orderId,
          pendingRequest.sku, pendingRequest.itemName, 0.0, 0, null, pendingRequest.isSandbox
      );
    }

    @Override
    public boolean shouldSkip(ApiContext apiContext) {
      return pendingRequest.contextDelegate.shouldSkip(apiContext);
    }

    @Override
    public ApiContext updateContext(ApiContext.Editor editor) {
      return pendingRequest.contextDelegate.updateContext(editor);
    }
  }

  /**
   * Placed in the sku slot of the enable-push event.
   */
  private static final int EVENT_OS_CODE = 1;

  private final EventType type;
  private final Config config;
  private final boolean isSandbox;
  private final Date eventDate;
  private final String uniqueId;
  private final String persistentId;
  private final String label;
  private final String orderId;
  private final String sku;
  private final String itemName;
  private final ApiRequestCallback callback;
  private final PlatformInfoProvider platformInfoProvider;

  private final ContextDelegate contextDelegate;

  /**
   * The parameter order is label, sku, itemName, orderId, which differs from both the factory
   * parameters and the body order, so trace call sites before reordering anything.
   */
  EventApiPendingRequest(
      final EventType type,
      Config config,
      boolean isSandbox,
      Date eventDate,
      String uniqueId,
      String persistentId,
      String label,
      String sku,
      String itemName,
      String orderId,
      ApiRequestCallback callback,
      PlatformInfoProvider platformInfoProvider,
      ContextDelegate contextDelegate
  ) {
    this.type = type;
    this.config = config;
    this.isSandbox = isSandbox;
    this.eventDate = eventDate;
    this.uniqueId = uniqueId;
    this.persistentId = persistentId;
    this.label = label;
    this.orderId = orderId;
    this.sku = sku;
    this.itemName = itemName;
    this.callback = callback;
    this.platformInfoProvider = platformInfoProvider;
    this.contextDelegate = contextDelegate;
  }

  @Override
  public ApiRequest createRequest(Context context, String appViewerId) {
    return new EventApiRequest(type, context, appViewerId, this);
  }

  public static ApiPendingRequest createLaunchFromNotificationApiPendingRequest(
      Config config,
      boolean isSandbox,
      Date eventDate,
      String uniqueId,
      String persistentId,
      String label,
      String itemName,
      String sku,
      ApiRequestCallback callback,
      PlatformInfoProvider platformInfoProvider
  ) {
    // Trace: the caller's label, itemName and sku reach the constructor as label, sku, itemName.
    // The body therefore gets the label, orderId "", the sku and the itemName, with orderId always
    // empty.
    return new EventApiPendingRequest(EventType.LAUNCH_FROM_NOTIFICATION, config,
        isSandbox, eventDate, uniqueId, persistentId,
        label, sku, itemName, "", callback, platformInfoProvider, ContextDelegate.standardDelegate());

  }

  public static ApiPendingRequest createRegisterTokenApiPendingRequest(
      Config config,
      boolean isSandbox,
      Date eventDate,
      String uniqueId,
      String persistentId,
      final String deviceToken,
      final String country,
      ApiRequestCallback callback,
      PlatformInfoProvider platformInfoProvider
  ) {
    // Slots: label null, sku "", itemName is the device token, orderId is the country.
    return new EventApiPendingRequest(EventType.REGISTER_TOKEN, config,
        isSandbox, eventDate, uniqueId, persistentId, null,
        "", deviceToken, country, callback, platformInfoProvider, new ContextDelegate() {
      @Override
      public boolean shouldSkip(ApiContext apiContext) {
        // Skips when both the token and the country equal the values already stored in the
        // context; TextUtils.equals treats two nulls as equal.
        if(TextUtils.equals(deviceToken, apiContext.getToken())
            && TextUtils.equals(country, apiContext.getCountry())) {
          OmoteLog.i("Token and country are not changed. skip token registration.");
          return true;
        }
        return false;
      }

      @Override
      public ApiContext updateContext(ApiContext.Editor editor) {
        // Stores the new token and country, so a later identical registration is skipped.
        return editor.setToken(deviceToken).setCountry(country).build();
      }
    });
  }

  public static ApiPendingRequest createSetEnableApiPendingRequest(
      Config config,
      boolean isSandbox,
      Date eventDate,
      String uniqueId,
      String persistentId,
      boolean isEnableNotification,
      ApiRequestCallback callback,
      PlatformInfoProvider platformInfoProvider
  ) {
    // Slots: label null, sku "1" from EVENT_OS_CODE, itemName "ON" or "OFF", orderId "".
    return new EventApiPendingRequest(EventType.IS_ENABLE_PUSH, config,
        isSandbox, eventDate, uniqueId, persistentId, null,
        String.valueOf(EVENT_OS_CODE), isEnableNotification ? "ON" : "OFF", "", callback,
        platformInfoProvider, ContextDelegate.standardDelegate());
  }
}
