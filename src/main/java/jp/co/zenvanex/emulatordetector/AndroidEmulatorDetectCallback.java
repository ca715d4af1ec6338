/*
 * Callback interface that delivers one boolean result through onReceiveResult.
 */
package jp.co.zenvanex.emulatordetector;

public interface  AndroidEmulatorDetectCallback {
    public void onReceiveResult(boolean result);
}
