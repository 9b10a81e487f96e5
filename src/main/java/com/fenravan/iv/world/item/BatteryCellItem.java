package com.fenravan.iv.world.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Exchangeable battery cell with a fixed {@code capacity}, a maximum {@code transferWatts} rate
 * and a {@code tint} colour.
 */
public class BatteryCellItem extends Item {

    private final long capacity;      // raw energy units (7.2E07 per kWh)
    private final int transferWatts;  // max transfer rate
    private final int tint;           // tint colour

    public BatteryCellItem(Properties properties, long capacity, int transferWatts, int tint) {
        super(properties);
        this.capacity = capacity;
        this.transferWatts = transferWatts;
        this.tint = tint;
    }

    /** Convenience factory: capacity given in kWh for readability. */
    public static BatteryCellItem ofKWh(Properties properties, double kWh, int transferWatts, int tint) {
        // Raw units are kWh times 7.2E07, rounded to the nearest unit; for example, 0.5 kWh gives
        // 36,000,000.
        return new BatteryCellItem(properties, Math.round(kWh * 7.2E07), transferWatts, tint);
    }

    public long getCapacity() {
        return capacity;
    }

    /** Capacity in kWh (display), derived from the raw capacity value. */
    public double getKWh() {
        // This is the inverse of ofKWh, so 36,000,000 raw units reads back as 0.5 kWh.
        return capacity / 7.2E07;
    }

    public int getTransferWatts() {
        return transferWatts;
    }

    public int getTint() {
        return tint;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.intelligentvillagers.battery_cell.capacity", formatKWh(getKWh())));
        tooltip.add(Component.translatable("item.intelligentvillagers.battery_cell.transfer", formatWatts(transferWatts)));
        tooltip.add(Component.translatable("item.intelligentvillagers.battery_cell.slot"));
    }

    public static String formatKWh(double kWh) {
        // Below 10 kWh one decimal is shown, so 2.5 gives "2.5 kWh", while 12.4 gives "12 kWh".
        // Locale.ROOT keeps the dot as the decimal mark on every client locale.
        return kWh < 10.0 ? String.format(Locale.ROOT, "%.1f kWh", kWh) : String.format(Locale.ROOT, "%.0f kWh", kWh);
    }

    public static String formatWatts(int watts) {
        // From 1000 W up the value is shown in kW with one decimal, so 1500 gives "1.5 kW" and 999
        // gives "999 W".
        return watts >= 1000 ? String.format(Locale.ROOT, "%.1f kW", watts / 1000.0) : watts + " W";
    }
}
