/*
 * Lists six kinds of request, which an ApiRequest reports through getType().
 */
package jp.zenvanex.omotenashi.core;

/**
 * API リクエストの種別
 */
enum ApiRequestType {
    SESSION,
    LAUNCH_FROM_NOTIFICATION,
    REGISTER_TOKEN,
    SEND_ENABLE_PUSH,
    UNREGISTER,
    CONVERSION,
}
