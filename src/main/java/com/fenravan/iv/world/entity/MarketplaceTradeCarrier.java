/*
 * Declares the extra operations a delivery carrier offers for marketplace trades: reporting money
 * cargo and tier, and starting a purchase between buyer and seller positions with an amount and
 * item cargo, returning success as a boolean.
 */
package com.fenravan.iv.world.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public interface MarketplaceTradeCarrier extends DeliveryCarrier {
    boolean hasMoneyCargo();

    int getCarrierTier();

    boolean beginMarketplacePurchase(UUID buyYbot,
                                     BlockPos buyerActual,
                                     UUID sellYbot,
                                     BlockPos sellerActual,
                                     long amount,
                                     List<ItemStack> cargo);
}
