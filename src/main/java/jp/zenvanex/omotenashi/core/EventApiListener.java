/*
 * Callback that receives only whether an event request succeeded.
 */
package jp.zenvanex.omotenashi.core;

public interface EventApiListener {

  void onRequestResult(boolean result);
}
