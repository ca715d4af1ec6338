/*
 * Calls appended before dequeAll are queued and run first-in first-out once dequeAll supplies the
 * instance; later appends run immediately.
 */
package jp.zenvanex.omotenashi.push;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * Omotenashiが設定されるまでPush APIの呼び出しを保留し、設定後にまとめて実行する
 */
class PushApiQueue {
    private final Queue<PendingPushApi> pendingApis = new ArrayDeque<>();
    private Omotenashi omotenashi = null;

    void append(PendingPushApi pendingApi) {
        if (omotenashi != null) {
            pendingApi.call(omotenashi);
        } else {
            pendingApis.add(pendingApi);
        }
    }

    void dequeAll(Omotenashi omotenashi) {
        // Set before the loop so that a call appended while replaying runs at once instead of
        // changing the queue mid-iteration.
        this.omotenashi = omotenashi;
        for (PendingPushApi pendingApi : pendingApis) {
            pendingApi.call(omotenashi);
        }
    }
}
