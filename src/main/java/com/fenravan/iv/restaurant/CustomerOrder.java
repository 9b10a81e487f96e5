/*
 * Holds one restaurant order: the customer, table and seat, the menu items, a status from
 * OrderStatus, timestamps, the assigned waiter and chef, and a paid flag. save writes these to a
 * CompoundTag and the CompoundTag constructor reads the same keys back, storing items by id and
 * resolving them through RestaurantMenu.getItem on load. Price, cooking time and chef level are
 * recomputed from the item list on every call, and the status predicates group statuses by whether
 * a waiter or chef must act.
 */
package com.fenravan.iv.restaurant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Represents a customer's order in the restaurant
 * Tracks order status through the entire service process
 */
public class CustomerOrder {

    /**
     * Random for a new order and restored from the tag when loaded, so an order keeps its id
     * across save and load.
     */
    private final UUID orderId;
    private UUID customerId;
    private String customerName;
    private BlockPos tablePos;
    private BlockPos seatPos;
    private final List<RestaurantMenuItem> items;
    private OrderStatus status;

    /**
     * Wall-clock milliseconds; cookingStartTime and servingTime stay 0 until their setters are
     * called.
     */
    private long orderTime;           // When order was created
    private long cookingStartTime;    // When cooking started
    private long servingTime;         // When order was served

    private UUID assignedWaiterId;    // Who is taking care of this order
    private UUID assignedChefId;      // Who is cooking this order

    private boolean isPaid;

    /**
     * Each status carries a German and an English label used for display.
     */
    public enum OrderStatus {
        WAITING_TO_ORDER("Wartet auf Bestellung", "Waiting to order"),
        ORDER_TAKEN("Bestellung aufgenommen", "Order taken"),
        COOKING("Wird zubereitet", "Cooking"),
        READY("Fertig", "Ready"),
        SERVED("Serviert", "Served"),
        EATING("Isst", "Eating"),
        WAITING_FOR_BILL("Wartet auf Rechnung", "Waiting for bill"),
        PAID("Bezahlt", "Paid"),
        COMPLETED("Abgeschlossen", "Completed"),
        CANCELLED("Storniert", "Cancelled");

        public final String germanName;
        public final String englishName;

        OrderStatus(String german, String english) {
            this.germanName = german;
            this.englishName = english;
        }
    }

    public CustomerOrder(UUID customerId, String customerName, BlockPos tablePos, BlockPos seatPos) {
        this.orderId = UUID.randomUUID();
        this.customerId = customerId;
        this.customerName = customerName;
        this.tablePos = tablePos;
        this.seatPos = seatPos;
        this.items = new ArrayList<>();
        // Every new order starts in WAITING_TO_ORDER with no items and unpaid.
        this.status = OrderStatus.WAITING_TO_ORDER;
        this.orderTime = System.currentTimeMillis();
        this.isPaid = false;
    }

    // NBT deserialization
    public CustomerOrder(CompoundTag tag) {
        this.orderId = tag.getUUID("orderId");
        this.customerId = tag.getUUID("customerId");
        this.customerName = tag.getString("customerName");
        // Positions are stored as packed longs written by BlockPos.asLong and unpacked by
        // BlockPos.of.
        this.tablePos = BlockPos.of(tag.getLong("tablePos"));
        this.seatPos = BlockPos.of(tag.getLong("seatPos"));
        this.items = new ArrayList<>();
        // valueOf throws IllegalArgumentException if the stored name is not a constant of
        // OrderStatus.
        this.status = OrderStatus.valueOf(tag.getString("status"));
        this.orderTime = tag.getLong("orderTime");
        this.cookingStartTime = tag.getLong("cookingStartTime");
        this.servingTime = tag.getLong("servingTime");
        this.isPaid = tag.getBoolean("isPaid");

        // Waiter and chef ids are optional keys and stay null when absent, matching save, which
        // writes them only when set.
        if (tag.contains("assignedWaiterId")) {
            this.assignedWaiterId = tag.getUUID("assignedWaiterId");
        }
        if (tag.contains("assignedChefId")) {
            this.assignedChefId = tag.getUUID("assignedChefId");
        }

        // Deserialize items
        ListTag itemsTag = tag.getList("items", 8); // String type
        for (int i = 0; i < itemsTag.size(); i++) {
            String itemId = itemsTag.getString(i);
            RestaurantMenuItem item = RestaurantMenu.getItem(itemId);
            // Ids that RestaurantMenu cannot resolve are dropped, so a loaded order may hold fewer
            // items than were saved.
            if (item != null) {
                items.add(item);
            }
        }
    }

    // NBT serialization
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("orderId", orderId);
        tag.putUUID("customerId", customerId);
        tag.putString("customerName", customerName);
        tag.putLong("tablePos", tablePos.asLong());
        tag.putLong("seatPos", seatPos.asLong());
        tag.putString("status", status.name());
        tag.putLong("orderTime", orderTime);
        tag.putLong("cookingStartTime", cookingStartTime);
        tag.putLong("servingTime", servingTime);
        tag.putBoolean("isPaid", isPaid);

        if (assignedWaiterId != null) {
            tag.putUUID("assignedWaiterId", assignedWaiterId);
        }
        if (assignedChefId != null) {
            tag.putUUID("assignedChefId", assignedChefId);
        }

        // Serialize items
        ListTag itemsTag = new ListTag();
        for (RestaurantMenuItem item : items) {
            // Only the item's id is stored; the full item is rebuilt from RestaurantMenu on load.
            itemsTag.add(StringTag.valueOf(item.id()));
        }
        tag.put("items", itemsTag);

        return tag;
    }

    // Getters
    public UUID getOrderId() { return orderId; }
    public UUID getCustomerId() { return customerId; }
    public String getCustomerName() { return customerName; }
    public BlockPos getTablePos() { return tablePos; }
    public BlockPos getSeatPos() { return seatPos; }
    /**
     * Returns the live list, so changes made through it change the order.
     */
    public List<RestaurantMenuItem> getItems() { return items; }
    public OrderStatus getStatus() { return status; }
    public long getOrderTime() { return orderTime; }
    public long getCookingStartTime() { return cookingStartTime; }
    public UUID getAssignedWaiterId() { return assignedWaiterId; }
    public UUID getAssignedChefId() { return assignedChefId; }
    public boolean isPaid() { return isPaid; }

    // Setters
    public void setStatus(OrderStatus status) { this.status = status; }
    public void setCookingStartTime(long time) { this.cookingStartTime = time; }
    public long getServingTime() { return servingTime; }
    public void setServingTime(long time) { this.servingTime = time; }
    public void setAssignedWaiterId(UUID waiterId) { this.assignedWaiterId = waiterId; }
    public void setAssignedChefId(UUID chefId) { this.assignedChefId = chefId; }
    public void setPaid(boolean paid) { this.isPaid = paid; }

    public void addItem(RestaurantMenuItem item) {
        items.add(item);
    }

    public void removeItem(RestaurantMenuItem item) {
        items.remove(item);
    }

    public int calculateTotal() {
        // Sum of item prices: items priced 5 and 3 give 8; an empty order gives 0.
        return items.stream().mapToInt(item -> item.priceGold()).sum();
    }

    public int getTotalCookingTime() {
        // Takes the longest single item, not the sum: items of 100 and 60 ticks give 100; an empty
        // order gives 0.
        return items.stream().mapToInt(item -> item.cookingTimeTicks()).max().orElse(0);
    }

    public int getHighestChefLevelRequired() {
        // Highest level among the items; an empty order gives 1.
        return items.stream().mapToInt(item -> item.chefLevelRequired()).max().orElse(1);
    }

    public String getOrderSummary(boolean german) {
        if (items.isEmpty()) {
            return german ? "Keine Bestellung" : "No order";
        }

        // Joins display names in the chosen language with ", ", so two items give "A, B".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(items.get(i).getDisplayName(german));
        }
        return sb.toString();
    }

    public boolean isComplete() {
        // Completed and cancelled are the two terminal statuses.
        return status == OrderStatus.COMPLETED || status == OrderStatus.CANCELLED;
    }

    public boolean needsWaiterAttention() {
        // A waiter is needed to take the order, to bring a ready dish and to handle the bill.
        return status == OrderStatus.WAITING_TO_ORDER ||
               status == OrderStatus.READY ||
               status == OrderStatus.WAITING_FOR_BILL;
    }

    public boolean needsChefAttention() {
        // A chef is needed only once the order has been taken and cooking has not yet begun.
        return status == OrderStatus.ORDER_TAKEN;
    }
}
