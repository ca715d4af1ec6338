/*
 * Wraps an integer priority in a value object. Two shared constants cover the named levels, and a
 * factory wraps any other int. Equality and hashing depend only on the wrapped value, so instances
 * are interchangeable whenever their numbers match.
 */
package jp.zenvanex.omotenashi.push;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * ローカル通知の重要度を表すクラス
 */
public class LocalNotificationPriority {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {}
    /**
     * A lower number stands for the higher level here: HIGH is 1 and NORMAL is 2.
     */
    public final static int PRIORITY_VALUE_NORMAL = 2;
    public final static int PRIORITY_VALUE_HIGH = 1;

    public final static LocalNotificationPriority PRIORITY_HIGH = new LocalNotificationPriority(PRIORITY_VALUE_HIGH);
    public final static LocalNotificationPriority PRIORITY_NORMAL = new LocalNotificationPriority(PRIORITY_VALUE_NORMAL);

    public static LocalNotificationPriority PRIORITY_FROM_VALUE(@Priority int priority) {
        // Always creates a new instance, so results must be compared with equals rather than ==.
        // For example, PRIORITY_FROM_VALUE(1) equals PRIORITY_HIGH but is not the same object.
        return new LocalNotificationPriority(priority);
    }

    private final int mPriority;

    private LocalNotificationPriority(@Priority int priority) {
        mPriority = priority;
    }

    public int getPriorityValue() {
        return mPriority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        final LocalNotificationPriority that = (LocalNotificationPriority) o;
        if (this == that) return true;
        // The cast above makes the typed overload the one chosen here, so the check ends in a
        // comparison of the two priority values.
        return equals(that);
    }

    public boolean equals(LocalNotificationPriority that) {
        if (that == null) return false;

        return getPriorityValue() == that.getPriorityValue();
    }

    @Override
    public int hashCode() {
        return mPriority;
    }
}
