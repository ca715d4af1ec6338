/*
 * A deferred push call, run later with the Omotenashi instance.
 */
package jp.zenvanex.omotenashi.push;

import jp.zenvanex.omotenashi.core.Omotenashi;

interface PendingPushApi {
    void call(Omotenashi omotenashi);
}
