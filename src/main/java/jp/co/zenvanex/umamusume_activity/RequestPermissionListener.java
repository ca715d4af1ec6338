/*
 * Callback that is told whether a permission request ended with every permission granted.
 */
package jp.co.zenvanex.umamusume_activity;

public interface RequestPermissionListener
{
	void OnComplete(boolean result);
}
