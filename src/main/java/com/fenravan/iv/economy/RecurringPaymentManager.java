/*
 * Tracks scheduled daily transfers between players and settles them at most once per game day.
 * processDailyPayments works out the day number from the level's day time and returns if that day
 * was already handled. Otherwise it tries each payment: a full currency transfer when the payer's
 * balance covers the daily amount, else a withdrawal from the payer's chunks, with any shortfall
 * recorded as debt. Payments that reach their duration leave the list after the loop. save and
 * load round-trip the list and the last processed day through NBT, so the once-per-day guard
 * persists across saves.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Manages recurring daily payments
 */
public class RecurringPaymentManager {
    
    /**
     * Every active payment, in creation or load order; processing, queries and cancellation all
     * read this one list.
     */
    private final List<RecurringPayment> payments = new ArrayList<>();
    /**
     * Because this starts at 0 and the guard compares with <=, no pass runs during day 0; the
     * first runs once day time reaches 24000.
     */
    private long lastProcessedDay = 0;
    
    /**
     * Creates a new recurring payment
     */
    public void createPayment(UUID from, UUID to, long dailyAmount, int durationDays, String reason) {
        // Arguments are stored as given; the payment gets a random id and starts with zero days
        // paid and zero debt.
        RecurringPayment payment = new RecurringPayment(from, to, dailyAmount, durationDays, reason);
        payments.add(payment);
    }
    
    /**
     * Processes daily payments (runs at most once per game day)
     */
    public void processDailyPayments(ServerLevel level) {
        // A day is 24000 ticks and integer division truncates: a day time of 50000 gives day 2.
        long currentDay = level.getDayTime() / 24000L;
        
        // Check if we already processed today
        if (currentDay <= lastProcessedDay) return;
        
        // Recorded before the loop, so later calls in the same day return early; if day time is
        // set back to an earlier day, passes stop until the day number exceeds this value again.
        lastProcessedDay = currentDay;
        
        // Completed payments are collected here because removing from payments inside the for-each
        // would throw ConcurrentModificationException.
        List<RecurringPayment> toRemove = new ArrayList<>();
        
        for (RecurringPayment payment : payments) {
            // A failed transfer with nothing withdrawn leaves daysPaid unchanged. Such an unpaid
            // day therefore stretches the payment by one more day instead of ending it early.
            boolean success = processPayment(level, payment);
            
            // True only when the balance covered the full amount and transferBalance reported
            // success.
            if (success) {
                payment.incrementDaysPaid();
                
                // Check if completed
                if (payment.isCompleted()) {
                    toRemove.add(payment);
                }
            } else {
                // Player couldn't pay - try to take items from the payer's chunks
                long withdrawn = ChunkInventoryManager.withdrawItemsFromChunks(
                    level, payment.getFrom(), payment.getDailyAmount()
                );
                
                // Any withdrawal settles the day, so it is not charged again later. Only the
                // shortfall becomes debt: with 100 due and 30 withdrawn, 70 is added.
                if (withdrawn > 0) {
                    // Credit the withdrawn value to the receiver
                    OnlineSafeCurrencyV39.addBalance(payment.getTo(), withdrawn);
                    payment.addDebt(payment.getDailyAmount() - withdrawn);
                    payment.incrementDaysPaid();
                    if (payment.isCompleted()) {
                        toRemove.add(payment);
                    }
                } else {
                    // Record debt
                    payment.addDebt(payment.getDailyAmount());
                }
            }
        }
        
        // Remove completed payments
        payments.removeAll(toRemove);
    }
    
    /**
     * Processes a single payment
     */
    private boolean processPayment(ServerLevel level, RecurringPayment payment) {
        // The balance is checked first so a payer who cannot cover the whole day goes to the chunk
        // path instead of making a partial transfer.
        long balance = OnlineSafeCurrencyV39.getBalance(payment.getFrom());
        
        if (balance >= payment.getDailyAmount()) {
            return OnlineSafeCurrencyV39.transferBalance(
                payment.getFrom(), payment.getTo(), payment.getDailyAmount(), "RECURRING_PAYMENT"
            );
        }
        
        // The same false is returned for a short balance and a failed transfer, so the caller
        // handles both alike.
        return false;
    }
    
    /**
     * Gets all payments for a player (as payer)
     */
    public List<RecurringPayment> getPaymentsFrom(UUID playerUUID) {
        // The list is new, but its elements are the live payment objects, so changes made through
        // them alter the manager's state.
        List<RecurringPayment> result = new ArrayList<>();
        for (RecurringPayment payment : payments) {
            if (payment.getFrom().equals(playerUUID)) {
                result.add(payment);
            }
        }
        return result;
    }
    
    /**
     * Gets all payments for a player (as receiver)
     */
    public List<RecurringPayment> getPaymentsTo(UUID playerUUID) {
        List<RecurringPayment> result = new ArrayList<>();
        for (RecurringPayment payment : payments) {
            if (payment.getTo().equals(playerUUID)) {
                result.add(payment);
            }
        }
        return result;
    }
    
    /**
     * Cancels a payment
     */
    public void cancelPayment(UUID paymentId) {
        // An unknown id leaves the list unchanged, and a cancelled payment's debt disappears with
        // it.
        payments.removeIf(p -> p.getId().equals(paymentId));
    }
    
    /**
     * Saves payments to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Saved with the payments so a reload within the same day does not process it again.
        tag.putLong("LastProcessedDay", lastProcessedDay);
        
        ListTag paymentsList = new ListTag();
        for (RecurringPayment payment : payments) {
            paymentsList.add(payment.save());
        }
        tag.put("Payments", paymentsList);
        
        return tag;
    }
    
    /**
     * Loads payments from NBT
     */
    public void load(CompoundTag tag) {
        // Cleared first so loading replaces the current payments instead of adding to them.
        payments.clear();
        lastProcessedDay = tag.getLong("LastProcessedDay");
        
        if (tag.contains("Payments")) {
            // 10 is the NBT compound tag type, so elements are read as compounds.
            ListTag paymentsList = tag.getList("Payments", 10);
            for (int i = 0; i < paymentsList.size(); i++) {
                CompoundTag paymentTag = paymentsList.getCompound(i);
                payments.add(RecurringPayment.load(paymentTag));
            }
        }
    }
    
    /**
     * Nested class representing a recurring payment
     */
    public static class RecurringPayment {
        private final UUID id;
        private final UUID from;
        private final UUID to;
        private final long dailyAmount;
        private final int durationDays;
        private final String reason;
        /**
         * Wall-clock milliseconds at creation, separate from the game-day count that drives
         * processing.
         */
        private final long startTime;
        /**
         * Counts settled days, meaning a full transfer or any chunk withdrawal, not only days paid
         * in full.
         */
        private int daysPaid;
        /**
         * Accumulates shortfalls; no code in this class lowers it.
         */
        private long totalDebt;
        
        public RecurringPayment(UUID from, UUID to, long dailyAmount, int durationDays, String reason) {
            this.id = UUID.randomUUID();
            this.from = from;
            this.to = to;
            this.dailyAmount = dailyAmount;
            this.durationDays = durationDays;
            this.reason = reason;
            this.startTime = System.currentTimeMillis();
            this.daysPaid = 0;
            this.totalDebt = 0;
        }
        
        /**
         * Used by load to restore the id, start time, progress and debt exactly as saved.
         */
        private RecurringPayment(UUID id, UUID from, UUID to, long dailyAmount, int durationDays, 
                                String reason, long startTime, int daysPaid, long totalDebt) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.dailyAmount = dailyAmount;
            this.durationDays = durationDays;
            this.reason = reason;
            this.startTime = startTime;
            this.daysPaid = daysPaid;
            this.totalDebt = totalDebt;
        }
        
        // Getters
        public UUID getId() { return id; }
        public UUID getFrom() { return from; }
        public UUID getTo() { return to; }
        public long getDailyAmount() { return dailyAmount; }
        public int getDurationDays() { return durationDays; }
        public String getReason() { return reason; }
        public long getStartTime() { return startTime; }
        public int getDaysPaid() { return daysPaid; }
        public long getTotalDebt() { return totalDebt; }
        
        public void incrementDaysPaid() {
            this.daysPaid++;
        }
        
        public void addDebt(long amount) {
            this.totalDebt += amount;
        }
        
        public boolean isCompleted() {
            // Completion is only checked after a day is settled, so a duration of 0 or less ends
            // the payment on its first settled day.
            return daysPaid >= durationDays;
        }
        
        public int getRemainingDays() {
            // Clamped at 0 so a duration of 0 or less never reports negative remaining days.
            return Math.max(0, durationDays - daysPaid);
        }
        
        public long getTotalAmount() {
            // 150 daily for 7 days gives 1050, computed in long arithmetic.
            return dailyAmount * durationDays;
        }
        
        public long getPaidAmount() {
            // Every settled day counts at the full daily amount: with 100 daily and three settled
            // days, one of them from a 30 withdrawal, this returns 300 while totalDebt holds 70.
            return dailyAmount * daysPaid;
        }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // These keys must match the ones read in load.
            tag.putUUID("Id", id);
            tag.putUUID("From", from);
            tag.putUUID("To", to);
            tag.putLong("DailyAmount", dailyAmount);
            tag.putInt("DurationDays", durationDays);
            tag.putString("Reason", reason);
            tag.putLong("StartTime", startTime);
            tag.putInt("DaysPaid", daysPaid);
            tag.putLong("TotalDebt", totalDebt);
            return tag;
        }
        
        public static RecurringPayment load(CompoundTag tag) {
            return new RecurringPayment(
                tag.getUUID("Id"),
                tag.getUUID("From"),
                tag.getUUID("To"),
                tag.getLong("DailyAmount"),
                tag.getInt("DurationDays"),
                tag.getString("Reason"),
                tag.getLong("StartTime"),
                tag.getInt("DaysPaid"),
                tag.getLong("TotalDebt")
            );
        }
    }
    
    /**
     * Resets all payments
     */
    public void reset() {
        // With the day reset to 0, the next pass can run on any day after day 0.
        payments.clear();
        lastProcessedDay = 0;
    }
}
