package com.fenravan.iv.restaurant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Manages all customer orders for a restaurant.
 * Tracks orders from customer seating to payment.
 */
public class RestaurantOrderManager {
    private final BlockPos restaurantPos;
    /**
     * Orders are keyed by order id. seatToOrderMap below points each occupied seat at one of these
     * ids.
     */
    private final Map<UUID, CustomerOrder> orders = new ConcurrentHashMap<>();
    private final Map<BlockPos, UUID> seatToOrderMap = new ConcurrentHashMap<>();
    /**
     * This is a plain ArrayList. Adding or removing a listener while a notify loop runs will make
     * that loop throw.
     */
    private final List<OrderListener> listeners = new ArrayList<>();
    
    public interface OrderListener {
        void onNewCustomerSeated(CustomerOrder order);
        void onOrderTaken(CustomerOrder order);
        void onOrderReady(CustomerOrder order);
        void onOrderCompleted(CustomerOrder order);
    }
    
    public RestaurantOrderManager(BlockPos restaurantPos) {
        this.restaurantPos = restaurantPos;
    }
    
    public void addListener(OrderListener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(OrderListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Called when a customer sits at a table seat.
     * Creates a new order and notifies listeners.
     */
    public CustomerOrder customerSeated(UUID customerId, String customerName, BlockPos tablePos, BlockPos seatPos) {
        // A seat maps to at most one order. An active order is returned as is, without notifying
        // listeners again.
        if (seatToOrderMap.containsKey(seatPos)) {
            // Check if we can re-use the existing order
            UUID existingOrderId = seatToOrderMap.get(seatPos);
            CustomerOrder existing = orders.get(existingOrderId);
            if (existing != null && !existing.isComplete() && existing.getStatus() != CustomerOrder.OrderStatus.CANCELLED) {
                // Still active, return the same order
                return existing;
            }
            // If completely done or cancelled, allow new order
            seatToOrderMap.remove(seatPos);
            if (existingOrderId != null) {
                orders.remove(existingOrderId);
            }
        }
        
        CustomerOrder order = new CustomerOrder(customerId, customerName, tablePos, seatPos);
        orders.put(order.getOrderId(), order);
        seatToOrderMap.put(seatPos, order.getOrderId());
        
        for (OrderListener listener : listeners) {
            listener.onNewCustomerSeated(order);
        }
        
        return order;
    }
    
    /**
     * Called when a customer leaves a seat.
     */
    public void customerLeft(BlockPos seatPos) {
        // The seat is freed before the order is looked up, so the order stays reachable by id but
        // no longer by seat.
        UUID orderId = seatToOrderMap.remove(seatPos);
        if (orderId != null) {
            CustomerOrder order = orders.get(orderId);
            // Any unpaid order becomes CANCELLED when the customer leaves, whatever stage it had
            // reached.
            if (order != null && !order.isPaid()) {
                // Customer left without paying - mark as cancelled
                order.setStatus(CustomerOrder.OrderStatus.CANCELLED);
            }
            // This branch is empty. An order removed from its seat here stays in the orders map
            // and is only dropped by a later reuse of the seat or by save skipping complete
            // orders.
            if (order != null && order.isComplete()) {
            }
        }
    }
    
    /**
     * Waiter submits an order from the customer.
     */
    public void submitOrder(UUID orderId, List<RestaurantMenuItem> items) {
        CustomerOrder order = orders.get(orderId);
        if (order == null) {
            return;
        }
        // A null or empty item list leaves the order and its status unchanged, and no listener is
        // notified.
        if (items == null || items.isEmpty()) {
            return;
        }
        
        for (RestaurantMenuItem item : items) {
            order.addItem(item);
        }
        
        order.setStatus(CustomerOrder.OrderStatus.ORDER_TAKEN);
        
        for (OrderListener listener : listeners) {
            listener.onOrderTaken(order);
        }
    }
    
    /**
     * Get the next order that needs a waiter.
     * Returns the oldest unassigned order needing waiter attention.
     */
    public CustomerOrder getNextOrderNeedingWaiter() {
        // Without synchronization, two callers may get the same order. Use claimOrderForWaiter to
        // assign one atomically.
        return orders.values().stream()
                .filter(CustomerOrder::needsWaiterAttention)
                .filter(o -> o.getAssignedWaiterId() == null)
                .min(Comparator.comparingLong(CustomerOrder::getOrderTime))
                .orElse(null);
    }
    
    /**
     * Get the next order that needs to be cooked.
     * Returns the oldest order waiting to be cooked.
     */
    public CustomerOrder getNextOrderNeedingChef() {
        // Without synchronization, two callers may get the same order. Use claimOrderForChef to
        // claim one atomically.
        return orders.values().stream()
                .filter(CustomerOrder::needsChefAttention)
                .filter(o -> o.getAssignedChefId() == null)
                .min(Comparator.comparingLong(CustomerOrder::getOrderTime))
                .orElse(null);
    }

    /**
     * Atomically claim the next chef-ready order for a chef.
     */
    public synchronized CustomerOrder claimOrderForChef(UUID chefId) {
        // This works under the instance lock, so claim methods never hand the same order to two
        // staff. Unsynchronized setters such as assignChef still can.
        CustomerOrder order = getNextOrderNeedingChef();
        if (order != null) {
            order.setAssignedChefId(chefId);
            order.setStatus(CustomerOrder.OrderStatus.COOKING);
            order.setCookingStartTime(System.currentTimeMillis());
        }
        return order;
    }

    /**
     * Atomically claim the next waiter-ready order for a waiter.
     */
    public synchronized CustomerOrder claimOrderForWaiter(UUID waiterId) {
        CustomerOrder order = getNextOrderNeedingWaiter();
        if (order != null) {
            order.setAssignedWaiterId(waiterId);
        }
        return order;
    }

    /**
     * Release a chef claim on a cooking order.
     * Resets the order back to ORDER_TAKEN so it can be re-claimed.
     */
    public synchronized void releaseChefClaim(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        // Only a COOKING order is reset. The cooking start time is left as it was and is
        // overwritten by the next claim.
        if (order != null && order.getStatus() == CustomerOrder.OrderStatus.COOKING) {
            order.setAssignedChefId(null);
            order.setStatus(CustomerOrder.OrderStatus.ORDER_TAKEN);
        }
    }
    
    /**
     * Assign a waiter to an order.
     */
    public synchronized void assignWaiter(UUID orderId, UUID waiterId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setAssignedWaiterId(waiterId);
        }
    }

    /**
     * Returns the oldest READY order with no waiter, or null if none.
     */
    public synchronized CustomerOrder claimReadyOrderForWaiter(UUID waiterId) {
        CustomerOrder order = orders.values().stream()
                .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.READY)
                .filter(o -> o.getAssignedWaiterId() == null)
                .min(Comparator.comparingLong(CustomerOrder::getOrderTime))
                .orElse(null);
        if (order != null) {
            order.setAssignedWaiterId(waiterId);
        }
        return order;
    }

    /**
     * Returns the oldest WAITING_FOR_BILL order with no waiter. markWaitingForBill clears the
     * waiter so the order shows up here.
     */
    public synchronized CustomerOrder claimBillOrderForWaiter(UUID waiterId) {
        CustomerOrder order = orders.values().stream()
                .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.WAITING_FOR_BILL)
                .filter(o -> o.getAssignedWaiterId() == null)
                .min(Comparator.comparingLong(CustomerOrder::getOrderTime))
                .orElse(null);
        if (order != null) {
            order.setAssignedWaiterId(waiterId);
        }
        return order;
    }

    /**
     * Claim an order where the customer has been eating for a while
     * (status EATING with serving time older than 30 seconds; order time
     * is used when no serving time is set).
     */
    public synchronized CustomerOrder claimEatingDoneOrderForWaiter(UUID waiterId) {
        long currentTime = System.currentTimeMillis();
        CustomerOrder order = orders.values().stream()
                .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.EATING)
                .filter(o -> o.getAssignedWaiterId() == null)
                .filter(o -> {
                    long serving = o.getServingTime();
                    // A serving time of zero or less means the order was never served, so the
                    // seating time is used instead.
                    if (serving <= 0) serving = o.getOrderTime();
                    // The limit is 30000 ms, which is 30 s. For example, an order served at 10000
                    // becomes claimable after currentTime passes 40000.
                    return (currentTime - serving) > 30000;
                })
                .min(Comparator.comparingLong(CustomerOrder::getOrderTime))
                .orElse(null);
        if (order != null) {
            order.setAssignedWaiterId(waiterId);
        }
        return order;
    }

    /**
     * Atomically claim the next WAITING_TO_ORDER order for a waiter.
     */
    public synchronized CustomerOrder claimNewCustomerForWaiter(UUID waiterId) {
        CustomerOrder order = orders.values().stream()
                .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.WAITING_TO_ORDER)
                .filter(o -> o.getAssignedWaiterId() == null)
                .min(Comparator.comparingLong(CustomerOrder::getOrderTime))
                .orElse(null);
        if (order != null) {
            order.setAssignedWaiterId(waiterId);
        }
        return order;
    }

    /**
     * This is not synchronized and does not check for an existing chef, so it can override a claim
     * made by claimOrderForChef.
     */
    public void assignChef(UUID orderId, UUID chefId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setAssignedChefId(chefId);
            order.setStatus(CustomerOrder.OrderStatus.COOKING);
            order.setCookingStartTime(System.currentTimeMillis());
        }
    }
    
    /**
     * Mark order as ready by chef.
     */
    public void markOrderReady(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setStatus(CustomerOrder.OrderStatus.READY);
            // The chef is released once cooking is done. The waiter assignment is kept.
            order.setAssignedChefId(null);
            for (OrderListener listener : listeners) {
                listener.onOrderReady(order);
            }
        }
    }
    
    /**
     * Mark order as served by waiter.
     */
    public void markOrderServed(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setStatus(CustomerOrder.OrderStatus.SERVED);
            // The serving time starts the 30 s eating timer used by claimEatingDoneOrderForWaiter.
            order.setServingTime(System.currentTimeMillis());
        }
    }
    
    /**
     * Called when the customer starts eating.
     */
    public void markCustomerEating(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setStatus(CustomerOrder.OrderStatus.EATING);
        }
    }
    
    /**
     * Called when the customer needs a bill.
     */
    public void markWaitingForBill(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setStatus(CustomerOrder.OrderStatus.WAITING_FOR_BILL);
            // The waiter is cleared so that any waiter can claim the bill.
            order.setAssignedWaiterId(null);
        }
    }
    
    /**
     * Mark the order as paid. Returns false if the order is missing or already paid.
     */
    public boolean processPayment(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        // A second payment for the same order returns false and changes nothing.
        if (order != null && !order.isPaid()) {
            order.setPaid(true);
            order.setStatus(CustomerOrder.OrderStatus.PAID);
            return true;
        }
        return false;
    }

    /**
     * Cancel an order, clearing its staff assignments and freeing its seat.
     */
    public void cancelOrder(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setStatus(CustomerOrder.OrderStatus.CANCELLED);
            order.setAssignedWaiterId(null);
            order.setAssignedChefId(null);
            // The order stays in the orders map after it is cancelled. Only its seat becomes free
            // for a new customer.
            seatToOrderMap.remove(order.getSeatPos());
        }
    }
    
    /**
     * Mark order as completed and free its seat.
     */
    public void completeOrder(UUID orderId) {
        CustomerOrder order = orders.get(orderId);
        if (order != null) {
            order.setStatus(CustomerOrder.OrderStatus.COMPLETED);
            // Completed orders stay in the map until the seat is reused, and they are not written
            // by save.
            seatToOrderMap.remove(order.getSeatPos());
            
            for (OrderListener listener : listeners) {
                listener.onOrderCompleted(order);
            }
        }
    }
    
    public CustomerOrder getOrder(UUID orderId) {
        return orders.get(orderId);
    }
    
    public CustomerOrder getOrderBySeat(BlockPos seatPos) {
        UUID orderId = seatToOrderMap.get(seatPos);
        return orderId != null ? orders.get(orderId) : null;
    }
    
    public Collection<CustomerOrder> getAllActiveOrders() {
        return orders.values().stream()
                .filter(o -> !o.isComplete())
                .toList();
    }
    
    public int getActiveOrderCount() {
        return (int) orders.values().stream()
                .filter(o -> !o.isComplete())
                .count();
    }
    
    public BlockPos getRestaurantPos() {
        return restaurantPos;
    }
    
    /**
     * Saves orders to NBT for persistence.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("restaurantPos", restaurantPos.asLong());
        
        ListTag ordersTag = new ListTag();
        for (CustomerOrder order : orders.values()) {
            // Only incomplete orders are written, so finished orders are dropped on the next save
            // and load cycle.
            if (!order.isComplete()) {
                ordersTag.add(order.save());
            }
        }
        tag.put("orders", ordersTag);
        
        return tag;
    }
    
    /**
     * Loads orders from NBT.
     */
    public void load(CompoundTag tag) {
        // Clears both maps before reading, so a load fully replaces the current state instead of
        // merging into it.
        orders.clear();
        seatToOrderMap.clear();
        
        // The second argument is the element type id; only compound entries are returned, and a
        // missing or differently typed key yields an empty list.
        ListTag ordersTag = tag.getList("orders", 10); // 10 = CompoundTag type
        for (int i = 0; i < ordersTag.size(); i++) {
            CustomerOrder order = new CustomerOrder(ordersTag.getCompound(i));
            orders.put(order.getOrderId(), order);
            // Each restored order reclaims its seat. If two saved orders share a seat, the one
            // read later owns the seat mapping.
            seatToOrderMap.put(order.getSeatPos(), order.getOrderId());
        }
    }
}
