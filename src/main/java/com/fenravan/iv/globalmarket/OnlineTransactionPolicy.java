/*
 * Three named policies for online transactions; no behavior is defined here.
 */
package com.fenravan.iv.globalmarket;

public enum OnlineTransactionPolicy {
    HARD_CONFIRM_BEFORE_GRANT,
    RESERVE_THEN_COMMIT,
    QUEUE_EVENT_ONLY
}
