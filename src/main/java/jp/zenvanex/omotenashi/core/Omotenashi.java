/*
 * Public entry point of the SDK. The constructor builds a Component and attaches it to the shared
 * ApiClient, and each send method assembles a request from that Component's config, preferences,
 * ids and the current time. Conversion and session sends are gated by the stored request-enabled
 * flag. Event sends are wrapped as pending requests and queued under a name with
 * enqueueWaitConversion. Every response passes through onRequestResponse to the current
 * CallbackBlock, and methods taking a listener also report success to it.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Omotenashi SDK
 */
public final class Omotenashi {

  private final Component component;

  public Omotenashi(Context context, PlatformInfoProvider platformInfoProvider) {
    OmoteLog.i("Omotenashi SDK version: %s", getSdkVersion());
    component = new Component(context, platformInfoProvider);
    ApiClient.getInstance().attach(component);
  }

  /**
   * コンバージョンイベントを送信
   *
   * @param action コンバージョンイベント名
   */
  public void sendConversion(String action) {
    // A disabled flag returns silently, with no callback.
    if (!component.getPreference().isRequestEnabled()) {
      OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
      return;
    }

    ApiClient.getInstance().notifyConversion(component.getContext(), action);
  }

  /**
   * Sessionイベントを送信
   *
   * @param action セッション続行時間
   * @param label ユーザ情報
   */
  public void sendSession(String action, String label) {
    if (!component.getPreference().isRequestEnabled()) {
      OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
      return;
    }

    // Reads the notification permission state at call time, so the session carries the current
    // setting.
    ApiRequest apiRequest = new SessionApiRequest(
        component.getContext(), component.getConfig(), component.getPreference().isSandbox(),
        new Date(), action, label, component.getPreference().getOmotenashiId(),
        component.getPersistentId(), NotificationStatus.getCurrentStatus(component.getContext()),
        this::onRequestResponse, component.getPlatformInfoProvider()
    );

    ApiClient.getInstance().send(apiRequest);
  }

  /**
   * プッシュ通知から起動した対応状況について送信
   */
  public void sendLaunchFromNotification(
      String campaignId,
      String CTA,
      JSONObject customData
  ) {
    // The campaignId, CTA and customData JSON text fill the label, item name and sku slots; a null
    // customData becomes an empty string.
    ApiPendingRequest request =
        EventApiPendingRequest.createLaunchFromNotificationApiPendingRequest(
            component.getConfig(), component.getPreference().isSandbox(),
                new Date(), component.getPreference().getOmotenashiId(), component.getPersistentId(),
            campaignId, CTA, (customData == null) ? "" : customData.toString(),
            this::onRequestResponse, component.getPlatformInfoProvider()
        );
    // Queued rather than sent now; the name tags the waiting request.
    ApiClient.getInstance().enqueueWaitConversion(component.getContext(), "LaunchFromNotification", request);
  }

  /**
   * 通知のトークンを送信
   */
  public void sendUidAndToken(String deviceToken, String country,
      EventApiListener callback) {
    // An empty token or country aborts before queuing, and the listener is not called.
    if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(country)) {
      OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
      return;
    }
    ApiPendingRequest pendingRequest =
        EventApiPendingRequest.createRegisterTokenApiPendingRequest(
            component.getConfig(), component.getPreference().isSandbox(), new Date(),
            component.getPreference().getOmotenashiId(), component.getPersistentId(), deviceToken,
            country, (ApiResponse response) -> {
          onRequestResponse(response);
          // The listener is optional; the global CallbackBlock has already been notified either
          // way.
          if (callback != null) {
            callback.onRequestResult(response.isSuccess());
          }
          },
            component.getPlatformInfoProvider()
        );
    ApiClient.getInstance().enqueueWaitConversion(component.getContext(), "RegisterToken", pendingRequest);
  }

  public void sendIsEnablePush(boolean isEnableNotification, EventApiListener callback) {
    ApiPendingRequest pendingRequest =
        EventApiPendingRequest.createSetEnableApiPendingRequest(
            component.getConfig(), component.getPreference().isSandbox(), new Date(),
            component.getPreference().getOmotenashiId(), component.getPersistentId(), isEnableNotification, (ApiResponse response) -> {
          onRequestResponse(response);
          if (callback != null) {
            callback.onRequestResult(response.isSuccess());
          }
        },
            component.getPlatformInfoProvider()
        );
    ApiClient.getInstance().enqueueWaitConversion(component.getContext(), "IsEnablePush", pendingRequest);
  }


  /**
   * SDK の通信を制御（オン・オフを切り替え）
   *
   * <p>計測ビーコンが不要な場合などに停止する</p>
   *
   * @param enabled true は通信オン , false は通信オフ
   */
  public void setRequestEnabled(boolean enabled) {
    component.getPreference().setRequestEnabled(enabled);
  }

  /**
   * SDK の通信状態を取得
   */
  public boolean isRequestEnabled() {
    return component.getPreference().isRequestEnabled();
  }

  /**
   * デベロッパーモードの設定
   *
   * @param enabled true はデベロッパーモード , false はデベロッパーモードオフ
   */
  public static void setDebugLogEnabled(boolean enabled) {
    OmoteLog.setDebugLogEnabled(enabled);
  }

  /**
   * ID の取得
   *
   * @return ID
   */
  public static String getAppViewerId() {
    String viewerId = ApiClient.getInstance().getAppViewerId();
    // A null from ApiClient is returned as "", so callers never see null.
    return (viewerId == null) ? "" : viewerId;
  }

  /**
   * SDK の unregister 処理を実行
   *
   * @param localOnly true はローカル環境のみ, false はサーバ・ローカルに対して実行
   */
  public void unregister(boolean localOnly, UnregisterApiListener callback) {
    String appViewerId = ApiClient.getInstance().getAppViewerId();
    // Without a viewer id there is nothing to unregister remotely, so local state is cleared and
    // success is reported at once.
    if (localOnly || appViewerId == null || appViewerId.isEmpty()) {
      ApiClient.getInstance().notifyUninstall();
      if (callback != null) {
        callback.onUnregistered(true);
      }
      return;
    }

    ApiRequest apiRequest = new UnregisterApiRequest(
        component.getContext(), component.getConfig(), component.getPreference().isSandbox(),
        new Date(), appViewerId, component.getPreference().getOmotenashiId(),
        component.getPersistentId(), (response) -> {
      // Local state is cleared only after the server confirms. On failure the callback still
      // fires, with false.
      if (response.isSuccess()) {
        ApiClient.getInstance().notifyUninstall();
      }
      if (callback != null) {
        callback.onUnregistered(response.isSuccess());
      }
      onRequestResponse(response);
    }, component.getPlatformInfoProvider()
    );

    ApiClient.getInstance().send(apiRequest);
  }

  /**
   * デバッグ用にサーバの URL を返します
   *
   * @return サーバの URL
   */
  public String getServerUrl() {
    return component.getConfig().getServerUrl();
  }

  /**
   * SDK のバージョンを返します
   *
   * @return SDK のバージョン
   */
  public static String getSdkVersion() {
    return "4.29.0";
  }

  /**
   * リクエスト送信のレスポンスを取得してコールバック
   *
   * @param callbackBlock コールバック
   */
  public void setCallbackBlock(CallbackBlock callbackBlock) {
    component.setCallbackBlock(callbackBlock);
  }

  /**
   * isSandbox の取得
   *
   * @return isSandbox
   */
  public boolean isSandbox() {
    return component.getPreference().isSandbox();
  }

  public void setSandbox(boolean isSandbox) {
    component.getPreference().setSandbox(isSandbox);
  }

  public String getFcmVersion() {
    return component.getPlatformInfoProvider().getFcmVersion(component.getContext());
  }

  private void onRequestResponse(ApiResponse rawResponse) {
    RequestResponse response = new RequestResponse(rawResponse);
    // Read at response time, so a CallbackBlock set after sending still receives the result; with
    // none set the response is dropped.
    CallbackBlock callbackBlock = component.getCallbackBlock();
    if(callbackBlock != null) {
      callbackBlock.onRequestResult(response);
    }
  }
}
