package com.fenravan.iv.globalmarket.v33;

/**
 * Aborts an action whose V booking the online economy refused or could not confirm, so nothing
 * is handed out that was not paid for.
 */
public class OnlineEconomyAbortExceptionV33 extends RuntimeException {

    public OnlineEconomyAbortExceptionV33(String message) {
        super(message);
    }
}
