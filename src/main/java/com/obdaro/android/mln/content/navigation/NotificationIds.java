package com.obdaro.android.mln.content.navigation;

/**
 * Notification ids and PendingIntent request codes per purpose. Each purpose owns its own range
 * of 2^27 ids (from 2^27 up), so purposes never collide with each other or with the small
 * PushType ids.
 */
public enum NotificationIds {
    MLN_URI_INTENTS_TASK_STACK,
    MLN_PUSH_NOTIFICATION,
    MLN_DELETE_NOTIFICATION,
    GROUP_STACK_NOTIFICATION,
    GROUP_STACK_DELETE_NOTIFICATION;

    private static final int RANGE_BITS = 27;
    private static final int RANGE_MASK = (1 << RANGE_BITS) - 1;

    /** The id for this purpose and an offset (any int, e.g. a hash). */
    public int getId(int offset) {
        // ordinal + 1 keeps every purpose off range 0, where PushType's ids live. E.g.
        // MLN_PUSH_NOTIFICATION (ordinal 1) with offset -1 gives 0x10000000 | 0x07FFFFFF =
        // 0x17FFFFFF. Up to 15 purposes keep the ids positive.
        return ((ordinal() + 1) << RANGE_BITS) | (offset & RANGE_MASK);
    }
}
