package com.fenravan.iv.globalmarket;

/** Where V balances live: in the world (LOCAL) or in the online market backend. */
public enum EconomyMode {
    LOCAL,
    GLOBAL_MARKET,
    GLOBAL_MARKET_AI;

    public boolean isOnline() {
        return this != LOCAL;
    }
}
