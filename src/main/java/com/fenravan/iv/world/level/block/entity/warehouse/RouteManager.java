package com.fenravan.iv.world.level.block.entity.warehouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Manages automated item transport routes for the Warehouse Controller.
 * Handles route creation, storage, transporter assignments, and automatic processing.
 */
public class RouteManager {

    /**
     * Represents an automated route between two chests.
     * Intermediate stops can be stored, but routes are processed from source to destination.
     */
    public static class Route {
        public int srcIndex;             // Source chest index (pickup point)
        public int dstIndex;             // Destination chest index (final delivery)
        public String itemOrTag;         // Item ID or tag (use "*" for wildcard)
        public final List<Integer> stops = new ArrayList<>(); // Intermediate waypoints
        /**
         * Amounts set through adjustRouteAmount stay within 1..64; a loaded value of 0 or less
         * means move the whole stack.
         */
        public int amount = -1;          // -1 = move all matching, otherwise max items per batch (1..64)
        public boolean enabled = true;   // Enable/disable toggle for this route
        public String name = "";         // Optional user-friendly label for this route
    }

    // --- Data ---
    private final List<Route> routes = new ArrayList<>();
    private final Map<UUID, Integer> transporterRoutes = new HashMap<>();

    // --- Route Management ---

    /**
     * Adds a route between two chests.
     * @param srcIndex Source chest index (pickup point)
     * @param dstIndex Destination chest index (final delivery)
     * @param key Item ID, tag, or "*" for wildcard
     */
    public void addRoute(int srcIndex, int dstIndex, String key) {
        // Negative or identical endpoints are dropped silently, so a route can never move items
        // into its own source.
        if (srcIndex < 0 || dstIndex < 0 || srcIndex == dstIndex) return;

        // Null or blank keys become the "*" wildcard before the duplicate check, so "" and "*"
        // count as the same route.
        String normalizedKey = (key == null || key.isBlank()) ? "*" : key.trim();

        // Check for duplicate route
        for (Route existing : routes) {
            if (existing.srcIndex == srcIndex && existing.dstIndex == dstIndex &&
                normalizedKey.equals(existing.itemOrTag)) {
                return; // Already exists
            }
        }

        Route r = new Route();
        r.srcIndex = srcIndex;
        r.dstIndex = dstIndex; // Final destination
        r.itemOrTag = normalizedKey;
        routes.add(r);
    }

    /**
     * Removes a route by index and unassigns any transporters using it.
     */
    public void removeRoute(int index) {
        if (index >= 0 && index < routes.size()) {
            routes.remove(index);

            // Unassign transporters using this route or shift down indices above it
            transporterRoutes.entrySet().removeIf(entry -> entry.getValue() == index);
            // Example: removing route 2 maps assignments 3 and 4 to 2 and 3, and leaves 0 and 1 as
            // they are.
            transporterRoutes.replaceAll((id, route) -> route > index ? route - 1 : route);
        }
    }

    /**
     * Moves a route up or down in the list order.
     */
    public void moveRoute(int index, int dir) {
        // Only the sign of dir counts, so the route moves by at most one place; a dir of 0 is a
        // no-op swap.
        int target = index + Integer.signum(dir);
        if (index >= 0 && index < routes.size() && target >= 0 && target < routes.size()) {
            Collections.swap(routes, index, target);

            // Update transporter references
            transporterRoutes.replaceAll((id, route) -> {
                if (route == index) return target;
                if (route == target) return index;
                return route;
            });
        }
    }

    /**
     * Enables or disables a route without deleting it.
     */
    public void toggleRoute(int index, boolean enabled) {
        if (index >= 0 && index < routes.size()) {
            routes.get(index).enabled = enabled;
        }
    }

    /**
     * Adjusts the amount field for a route.
     * @param index Route index
     * @param delta Amount to add/subtract
     */
    public void adjustRouteAmount(int index, int delta) {
        if (index >= 0 && index < routes.size()) {
            Route route = routes.get(index);
            // Base on current value; treat -1 as 16 and clamp 1..64
            int base = route.amount > 0 ? route.amount : 16;
            route.amount = Math.max(1, Math.min(64, base + delta));
        }
    }

    /**
     * Sets a custom name for a route.
     */
    public void setRouteName(int index, String name) {
        if (index >= 0 && index < routes.size()) {
            routes.get(index).name = (name != null ? name : "");
        }
    }

    /**
     * Gets all routes (read-only access recommended).
     */
    public List<Route> getRoutes() {
        // This is the live list; changes made through it bypass the transporter index bookkeeping.
        return routes;
    }

    /**
     * Gets route count.
     */
    public int getRouteCount() {
        return routes.size();
    }

    /**
     * Gets a specific route by index.
     */
    public Route getRoute(int index) {
        return (index >= 0 && index < routes.size()) ? routes.get(index) : null;
    }

    // --- Transporter Management ---

    /**
     * Assigns a transporter UUID to a specific route.
     */
    public void assignRouteToTransporter(UUID transporterId, int routeIndex) {
        if (transporterId != null && routeIndex >= 0 && routeIndex < routes.size()) {
            transporterRoutes.put(transporterId, routeIndex);
        }
    }

    /**
     * Unassigns a transporter from its route.
     */
    public void unassignTransporter(UUID transporterId) {
        if (transporterId != null) {
            transporterRoutes.remove(transporterId);
        }
    }

    /**
     * Gets the route index assigned to a transporter.
     * @return Route index, or -1 if not assigned
     */
    public int getRouteForTransporter(UUID transporterId) {
        return (transporterId != null && transporterRoutes.containsKey(transporterId))
            ? transporterRoutes.get(transporterId) : -1;
    }

    /**
     * Gets all transporter-route assignments (read-only).
     */
    public Map<UUID, Integer> getTransporterRoutes() {
        return Collections.unmodifiableMap(transporterRoutes);
    }

    // --- Automatic Item Transport ---

    /**
     * Processes automatic item transport between routed chest pairs.
     */
    public void processAutomaticRoutes(Level level, List<BlockPos> chests) {
        if (level == null || routes.isEmpty() || chests.size() < 2) return;

        // Routes run in list order, so moveRoute changes which route claims source items or
        // destination space first.
        for (Route route : routes) {
            if (!route.enabled) continue;
            // Indices are checked against the current chest list because routes can outlive chests
            // or be loaded with stale values.
            if (route.srcIndex < 0 || route.srcIndex >= chests.size()) continue;
            if (route.dstIndex < 0 || route.dstIndex >= chests.size()) continue;

            BlockPos srcPos = chests.get(route.srcIndex);
            BlockPos dstPos = chests.get(route.dstIndex);

            // Check if this is a multi-stop route
            if (!route.stops.isEmpty()) {
                processRouteWithStops(level, route, srcPos, dstPos);
            } else {
                // Direct route
                processDirectRoute(level, route, srcPos, dstPos);
            }
        }
    }

    /**
     * Processes a direct route from source to destination.
     */
    private void processDirectRoute(Level level, Route route, BlockPos srcPos, BlockPos dstPos) {
        if (level == null) return;

        BlockEntity srcBE = level.getBlockEntity(srcPos);
        BlockEntity dstBE = level.getBlockEntity(dstPos);

        if (!(srcBE instanceof Container srcContainer)) return;
        if (!(dstBE instanceof Container dstContainer)) return;

        // Find matching items in source
        for (int i = 0; i < srcContainer.getContainerSize(); i++) {
            ItemStack stack = srcContainer.getItem(i);
            if (stack.isEmpty()) continue;

            if (!matchesRouteFilter(stack, route.itemOrTag)) continue;

            // Respect per-route amount (cap per transfer operation)
            int transferAmount = route.amount > 0 ? Math.min(route.amount, stack.getCount()) : stack.getCount();

            // Try to insert into destination
            ItemStack toTransfer = stack.copy();
            toTransfer.setCount(transferAmount);

            ItemStack remaining = insertItemIntoContainer(dstContainer, toTransfer);
            int transferred = transferAmount - remaining.getCount();

            if (transferred > 0) {
                // The source shrinks only by what the destination took, so a partial fit leaves
                // the rest in place and no items are lost.
                stack.shrink(transferred);
                srcContainer.setItem(i, stack);
                // At most one source slot moves per route per call; a slot that fits nothing falls
                // through to the next slot.
                return; // Only transfer one stack per cycle
            }
        }
    }

    /**
     * Processes a route with intermediate stops.
     * Stops are not visited; items go straight from source to final destination.
     */
    private void processRouteWithStops(Level level, Route route, BlockPos srcPos, BlockPos dstPos) {
        // Stop indices are stored and saved but never read during processing.
        processDirectRoute(level, route, srcPos, dstPos);
    }

    /**
     * Checks if an item matches a route filter.
     * Supports: item IDs, tags (prefixed with #), and wildcards (*)
     */
    private boolean matchesRouteFilter(ItemStack stack, String filter) {
        if (WarehouseManagerUtils.isWildcard(filter)) {
            return true;
        }

        if (filter.startsWith("#")) {
            // Tag-based filtering
            String tagName = filter.substring(1); // Remove # prefix
            // A malformed tag name makes ResourceLocation.parse throw; it is treated as a
            // non-match rather than breaking the whole pass.
            try {
                TagKey<Item> tagKey = TagKey.create(
                    Registries.ITEM,
                    ResourceLocation.parse(tagName)
                );
                return stack.is(tagKey);
            } catch (Exception e) {
                return false;
            }
        } else {
            // Direct item ID filtering
            String itemId = WarehouseManagerUtils.getItemId(stack);
            return itemId.equals(filter);
        }
    }

    /**
     * Inserts an item into a container, merging with existing stacks first.
     *
     * @param container The destination container
     * @param stack The items to insert
     * @return Any remaining items that didn't fit (empty stack if all fit)
     */
    private ItemStack insertItemIntoContainer(Container container, ItemStack stack) {
        ItemStack remaining = stack.copy();

        // Phase 1: Try to merge with existing stacks
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack slotStack = container.getItem(i);
            if (slotStack.isEmpty()) continue;

            if (canMerge(slotStack, remaining)) {
                // The smaller of the container limit and the item limit caps the merge, so
                // containers with low slot limits are not overfilled.
                int maxStack = Math.min(container.getMaxStackSize(), slotStack.getMaxStackSize());
                int canAdd = maxStack - slotStack.getCount();

                if (canAdd > 0) {
                    int toAdd = Math.min(canAdd, remaining.getCount());
                    slotStack.grow(toAdd);
                    remaining.shrink(toAdd);
                    container.setItem(i, slotStack);

                    if (remaining.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }

        // Phase 2: Fill empty slots
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack slotStack = container.getItem(i);
            if (slotStack.isEmpty()) {
                // Each empty slot gets at most one stack's worth, so large transfers spread across
                // several slots.
                int maxStack = Math.min(container.getMaxStackSize(), remaining.getMaxStackSize());
                int toAdd = Math.min(maxStack, remaining.getCount());

                ItemStack newStack = remaining.copy();
                newStack.setCount(toAdd);
                container.setItem(i, newStack);
                remaining.shrink(toAdd);

                if (remaining.isEmpty()) {
                    return ItemStack.EMPTY;
                }
            }
        }

        return remaining;
    }

    /**
     * Checks if two item stacks can merge together.
     *
     * @param a First item stack
     * @param b Second item stack
     * @return true if items have the same item type and components
     */
    private boolean canMerge(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b);
    }

    // --- NBT Serialization ---

    /**
     * Saves route data to NBT.
     */
    public void save(CompoundTag tag) {
        ListTag rl = new ListTag();
        for (Route r : routes) {
            CompoundTag rt = new CompoundTag();
            rt.putInt("src", r.srcIndex);
            rt.putInt("dst", r.dstIndex);
            rt.putString("item", r.itemOrTag == null ? "" : r.itemOrTag);
            rt.putInt("amount", r.amount);
            rt.putBoolean("en", r.enabled);
            rt.putString("name", r.name == null ? "" : r.name);
            if (!r.stops.isEmpty()) {
                rt.put("st", WarehouseManagerUtils.serializeIntList(r.stops));
            }
            rl.add(rt);
        }
        tag.put("routes", rl);

        // Save transporter assignments
        if (!transporterRoutes.isEmpty()) {
            ListTag trList = new ListTag();
            for (Map.Entry<UUID, Integer> entry : transporterRoutes.entrySet()) {
                CompoundTag trTag = new CompoundTag();
                trTag.putUUID("id", entry.getKey());
                trTag.putInt("route", entry.getValue());
                trList.add(trTag);
            }
            tag.put("transporterRoutes", trList);
        }
    }

    /**
     * Loads route data from NBT.
     */
    public void load(CompoundTag tag) {
        routes.clear();
        if (tag.contains("routes", 9)) {
            ListTag rl = tag.getList("routes", 10);
            for (int i = 0; i < rl.size(); i++) {
                CompoundTag rt = rl.getCompound(i);
                Route r = new Route();
                r.srcIndex = rt.getInt("src");
                r.dstIndex = rt.getInt("dst");
                r.itemOrTag = rt.getString("item");
                // A missing "amount" reads as 0, which processDirectRoute treats as move-all, the
                // same as -1.
                r.amount = rt.getInt("amount");
                // A missing "en" means enabled, so routes saved without this flag load as active.
                r.enabled = !rt.contains("en") || rt.getBoolean("en");
                r.name = rt.contains("name") ? rt.getString("name") : "";
                if (rt.contains("st", 9)) {
                    r.stops.addAll(WarehouseManagerUtils.deserializeIntList(rt.getList("st", 3)));
                }
                routes.add(r);
            }
        }

        // Load transporter assignments
        transporterRoutes.clear();
        if (tag.contains("transporterRoutes", 9)) {
            ListTag trList = tag.getList("transporterRoutes", 10);
            for (int i = 0; i < trList.size(); i++) {
                CompoundTag trTag = trList.getCompound(i);
                UUID id = trTag.getUUID("id");
                int route = trTag.getInt("route");

                // Validate route index
                if (route >= 0 && route < routes.size()) {
                    transporterRoutes.put(id, route);
                }
            }
        }
    }
}
