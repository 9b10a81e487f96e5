package com.fenravan.iv.globalmarket;

/** Gives the economy service of the current online-mode settings. */
public final class EconomyServices {
    private EconomyServices() {}

    public static EconomyService current() {
        return new OnlineEconomyService(new WixMarketApiClient(OnlineModeManager.config()));
    }
}
