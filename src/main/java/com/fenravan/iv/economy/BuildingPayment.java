/*
 * Checks, charges and refunds building costs in one of two media, which BuildingCostConfig chooses
 * on each call: emerald items in the player's inventory or the online currency balance.
 * hasBalance, deduct and refund each let instabuild players skip payment while the online economy
 * is off for them, so a skipped deduct is matched by a skipped refund. refund keeps no record of
 * an earlier deduct, so the caller must pass back the same cost it charged.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Payment adapter for building costs.
 *
 * Depending on BuildingCostConfig, costs are paid either with emerald items
 * from the player's inventory or through OnlineSafeCurrencyV39. This helper is
 * the single place that checks, takes and refunds a building cost.
 *
 * Creative / instabuild players pay nothing while the online economy is off.
 */
public final class BuildingPayment {
    private BuildingPayment() {}

    public static boolean hasBalance(Player player, long cost) {
        // Instabuild players pass free only while the online economy is off for them; with it on,
        // they are checked like anyone else.
        if (player.getAbilities().instabuild && !onlineFor(player)) return true;
        if (BuildingCostConfig.useEmeralds()) {
            return countEmeralds(player.getInventory()) >= cost;
        }
        return OnlineSafeCurrencyV39.hasBalance(player, cost);
    }

    public static boolean deduct(Player player, long cost) {
        if (player.getAbilities().instabuild && !onlineFor(player)) return true;
        if (BuildingCostConfig.useEmeralds()) {
            // Emerald counts are ints, so the cost is capped; a cost of 3,000,000,000 becomes
            // 2,147,483,647.
            int need = (int) Math.min(Integer.MAX_VALUE, cost);
            if (countEmeralds(player.getInventory()) < need) return false;
            // Removal runs only after the count covers the need, so a failed deduct leaves the
            // inventory unchanged.
            removeEmeralds(player.getInventory(), need);
            return true;
        }
        return OnlineSafeCurrencyV39.removeBalance(player, cost, "BUILDING_PAYMENT");
    }

    public static void refund(Player player, long cost) {
        if (player.getAbilities().instabuild && !onlineFor(player)) return;
        if (BuildingCostConfig.useEmeralds()) {
            int remaining = (int) Math.min(Integer.MAX_VALUE, cost);
            while (remaining > 0) {
                // Adds emeralds in stacks of at most 64, so a refund of 150 goes in as 64, 64 and
                // 22.
                int batch = Math.min(64, remaining);
                player.getInventory().add(new ItemStack(Items.EMERALD, batch));
                remaining -= batch;
            }
            return;
        }
        OnlineSafeCurrencyV39.addBalance(player, cost, "BUILDING_PAYMENT_REFUND");
    }

    /** Formats a cost in the active payment medium. */
    public static String format(long cost) {
        if (BuildingCostConfig.useEmeralds()) {
            return cost + " Emeralds";
        }
        return OnlineSafeCurrencyV39.format(cost);
    }

    private static int countEmeralds(Inventory inv) {
        int c = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.EMERALD)) c += s.getCount();
        }
        return c;
    }

    /**
     * Shrinks emerald stacks in slot order until the amount is taken; deduct checks the count
     * before calling this.
     */
    private static void removeEmeralds(Inventory inv, int amount) {
        int remaining = amount;
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.EMERALD)) {
                int take = Math.min(s.getCount(), remaining);
                if (take > 0) {
                    s.shrink(take);
                    remaining -= take;
                }
            }
        }
    }

    /**
     * A server player uses the setting for its own level; any other player uses the global
     * setting.
     */
    private static boolean onlineFor(Player player) {
        if (player instanceof ServerPlayer sp) {
            return OnlineModeManager.isOnlineEconomyEnabled(sp.serverLevel());
        }
        return OnlineModeManager.isOnlineEconomyEnabled();
    }
}
