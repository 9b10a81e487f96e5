package com.fenravan.iv.world.route;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.TransporterEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Station route of a courier transporter, kept in its persistent data: "iv.route" holds the
 * route, "iv.route.station" the current stop, "iv.route.phase" 0 while walking and 1 on arrival,
 * "iv.route.cooldown" the ticks to wait. At a PICKUP stop the transporter takes matching items
 * into its backpack, at a DEPOSIT stop it unloads matching items; then it moves on to the next
 * stop, wrapping round at the end.
 */
public final class TransporterLogic {
    private static final String ROUTE = "iv.route";
    private static final String STATION = "iv.route.station";
    private static final String PHASE = "iv.route.phase";
    private static final String COOLDOWN = "iv.route.cooldown";
    /** An amount of -1 or 0 moves up to this many items per stop. */
    private static final int DEFAULT_AMOUNT = 64;

    private TransporterLogic() {}

    public static void tick(TransporterEntity transporter) {
        CompoundTag data = transporter.getPersistentData();
        int cooldown = data.getInt(COOLDOWN);
        if (cooldown > 0) {
            data.putInt(COOLDOWN, cooldown - 1);
            return;
        }
        RouteModels.TransporterRoute route = RouteModels.TransporterRoute.load(data.getCompound(ROUTE));
        if (route.stations.isEmpty()) return;
        int index = Math.floorMod(data.getInt(STATION), route.stations.size());
        RouteModels.Station station = route.stations.get(index);
        if (station.pos == null) {
            advance(data, index, route.stations.size(), 1);
            return;
        }

        if (data.getInt(PHASE) == 0) {
            if (!NavigationCommandRouter.isAtInteraction(transporter, station.pos)) {
                NavigationCommandRouter.moveToInteraction(transporter, station.pos, 0.95);
                data.putInt(COOLDOWN, 10);
                return;
            }
            NavigationCommandRouter.stop(transporter);
            data.putInt(PHASE, 1);
        }

        IItemHandler container = InventoryUtils.getItemHandlerAt(transporter.level(), station.pos);
        // A missing or unloaded container is skipped rather than waited for.
        if (container != null) {
            int limit = station.amount > 0 ? station.amount : DEFAULT_AMOUNT;
            if (station.action == RouteModels.Action.PICKUP) pickup(container, transporter.getInventory(), station.key, limit);
            else deposit(container, transporter.getInventory(), station.key, limit);
        }
        advance(data, index, route.stations.size(), 20);
    }

    private static void advance(CompoundTag data, int index, int size, int cooldown) {
        data.putInt(STATION, (index + 1) % size);
        data.putInt(PHASE, 0);
        data.putInt(COOLDOWN, cooldown);
    }

    private static void pickup(IItemHandler source, SimpleContainer backpack, String key, int limit) {
        int moved = 0;
        for (int slot = 0; slot < source.getSlots() && moved < limit; slot++) {
            ItemStack stack = source.getStackInSlot(slot);
            if (stack.isEmpty() || !TransporterEntity.matchesKey(stack, key)) continue;
            ItemStack taken = source.extractItem(slot, limit - moved, false);
            ItemStack rest = backpack.addItem(taken);
            moved += taken.getCount() - rest.getCount();
            // Whatever the full backpack refused goes back to the slot it came from.
            if (!rest.isEmpty()) {
                source.insertItem(slot, rest, false);
                return;
            }
        }
    }

    private static void deposit(IItemHandler target, SimpleContainer backpack, String key, int limit) {
        int moved = 0;
        for (int i = 0; i < backpack.getContainerSize() && moved < limit; i++) {
            ItemStack stack = backpack.getItem(i);
            if (stack.isEmpty() || !TransporterEntity.matchesKey(stack, key)) continue;
            ItemStack remaining = stack.split(Math.min(stack.getCount(), limit - moved));
            int offered = remaining.getCount();
            for (int slot = 0; slot < target.getSlots() && !remaining.isEmpty(); slot++) {
                remaining = target.insertItem(slot, remaining, false);
            }
            moved += offered - remaining.getCount();
            // The refused part returns to the same backpack slot.
            stack.grow(remaining.getCount());
            backpack.setItem(i, stack);
        }
    }
}
