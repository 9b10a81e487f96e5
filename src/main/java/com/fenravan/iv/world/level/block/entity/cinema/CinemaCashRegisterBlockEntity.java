package com.fenravan.iv.world.level.block.entity.cinema;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cash Register BlockEntity for the Cinema House.
 * 
 * <p>This blockentity accumulates money and allows a player
 * to withdraw it via shift-click.
 * 
 * <p><b>Features:</b>
 * <ul>
 *   <li>Accumulates deposited money</li>
 *   <li>Shift-click to withdraw all accumulated money</li>
 *   <li>Displays current amount and last transactions</li>
 * </ul>
 */
public class CinemaCashRegisterBlockEntity extends BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(CinemaCashRegisterBlockEntity.class);
    
    // NBT Tags
    private static final String TAG_STORED_MONEY = "StoredMoney";
    /**
     * These keys are part of the saved data; changing them makes existing registers load without
     * their history or amount.
     */
    private static final String TAG_TRANSACTIONS = "Transactions";
    private static final String TAG_TRANSACTION_AMOUNT = "Amount";
    private static final String TAG_TRANSACTION_TIME = "Time";
    private static final String TAG_TRANSACTION_TYPE = "Type";
    
    /** The total accumulated money in the cash register */
    private long storedMoney = 0;
    
    /** Recent transactions for display */
    private final List<Transaction> transactionHistory = new ArrayList<>();
    
    /** Maximum number of transactions saved */
    private static final int MAX_TRANSACTIONS = 50;
    
    /**
     * Constructor for the cash register BlockEntity.
     * 
     * @param pos The position of the blockentity
     * @param blockState The blockstate
     */
    public CinemaCashRegisterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CINEMA_CASH_REGISTER.get(), pos, blockState);
    }
    
    /**
     * Adds money to the cash register.
     * 
     * @param amount The amount to add
     */
    public void addMoney(long amount) {
        // Zero and negative amounts are ignored, so no DEPOSIT entry is ever recorded for them.
        if (amount <= 0) return;
        
        this.storedMoney += amount;
        
        // Record transaction for display
        transactionHistory.add(new Transaction(amount, System.currentTimeMillis(), TransactionType.DEPOSIT));
        trimTransactionHistory();
        
        setChanged();
        syncToClient();
        
        LOGGER.debug("Cash register at {} received {} V$, total: {} V$", 
            worldPosition, amount, storedMoney);
    }
    
    /**
     * Withdraws the specified amount from the cash register.
     * 
     * @param amount The amount to withdraw
     * @param player The player who is withdrawing the money
     * @return true if successful
     */
    public boolean withdrawMoney(long amount, ServerPlayer player) {
        // Rejects zero, negative and oversized requests, so storedMoney never drops below zero
        // through this method.
        if (amount <= 0 || amount > storedMoney) {
            return false;
        }
        
        // The register is debited before the player is credited.
        storedMoney -= amount;
        
        // Gib das Geld dem Spieler
        OnlineSafeCurrencyV39.addBalance(player, amount);
        
        // Aufzeichnen der Transaktion
        transactionHistory.add(new Transaction(amount, System.currentTimeMillis(), TransactionType.WITHDRAWAL));
        trimTransactionHistory();
        
        setChanged();
        syncToClient();
        
        LOGGER.info("Player {} withdrew {} V$ from cash register at {}, remaining: {} V$", 
            player.getName().getString(), amount, worldPosition, storedMoney);
        
        return true;
    }
    
    /**
     * Entnimmt das gesamte gespeicherte Geld.
     * 
     * @param player Der Spieler, der das Geld entnimmt
     * @return Die entnommene Menge
     */
    public long withdrawAll(ServerPlayer player) {
        if (storedMoney <= 0) return 0;
        
        long amount = storedMoney;
        // The result of withdrawMoney is ignored because amount equals storedMoney and is positive
        // here, so the check in withdrawMoney always passes.
        withdrawMoney(amount, player);
        return amount;
    }
    
    /**
     * Kürzt die Transaktionshistorie auf die maximale Anzahl.
     */
    private void trimTransactionHistory() {
        while (transactionHistory.size() > MAX_TRANSACTIONS) {
            // Index 0 holds the oldest entry, so this keeps the newest 50 in chronological order.
            transactionHistory.remove(0);
        }
    }
    
    /**
     * Called when a player clicks on the cash register.
     * If the player is sneaking, all money is withdrawn.
     * Otherwise information is sent about the current amount.
     * 
     * @param player The player who is interacting
     */
    public void onPlayerInteract(ServerPlayer player) {
        // Display current information
        player.sendSystemMessage(Component.translatable(
            "message.intelligentvillagers.cinema.cash_register_header").withStyle(ChatFormatting.GOLD));
        
        player.sendSystemMessage(Component.translatable(
            "message.intelligentvillagers.cinema.current_amount",
            OnlineSafeCurrencyV39.format(storedMoney)).withStyle(ChatFormatting.GRAY));
        
        // Show recent transactions
        if (!transactionHistory.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.cinema.recent_transactions").withStyle(ChatFormatting.GRAY));
            
            int showCount = Math.min(5, transactionHistory.size());
            // Walks backwards from the newest entry, so up to five of the most recent transactions
            // are listed, newest first.
            for (int i = transactionHistory.size() - 1; i >= transactionHistory.size() - showCount; i--) {
                Transaction t = transactionHistory.get(i);
                // Legacy formatting codes: green plus for deposits, red minus for withdrawals,
                // then gray for the time.
                String typeSymbol = t.type == TransactionType.DEPOSIT ? "§a+" : "§c-";
                player.sendSystemMessage(Component.literal(
                    " " + typeSymbol + OnlineSafeCurrencyV39.format(t.amount) + " §7(" + 
                    formatTime(t.timestamp) + ")"));
            }
        }
        
        // Shift-click to withdraw
        if (player.isShiftKeyDown() && storedMoney > 0) {
            // History and amount are printed before this withdrawal, so the message shows the
            // balance as it was before emptying and the new withdrawal entry is not in the list
            // above.
            long withdrawn = withdrawAll(player);
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.cinema.withdrawn", 
                OnlineSafeCurrencyV39.format(withdrawn)).withStyle(ChatFormatting.GREEN));
        } else if (storedMoney > 0) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.cinema.shift_withdraw").withStyle(ChatFormatting.GRAY));
        }
    }
    
    /**
     * Formats a timestamp as a readable string.
     */
    private String formatTime(long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        
        // diff is in milliseconds and integer division truncates, e.g. 5,400,000 ms gives "1 h". A
        // timestamp in the future gives a negative diff and falls into this first branch.
        if (diff < 60_000) {
            return "gerade eben";
        } else if (diff < 3_600_000) {
            return (diff / 60_000) + " min";
        } else if (diff < 86_400_000) {
            return (diff / 3_600_000) + " h";
        } else {
            return (diff / 86_400_000) + " d";
        }
    }
    
    /**
     * Gibt das aktuelle Guthaben zurück.
     */
    public long getStoredMoney() {
        return storedMoney;
    }
    
    /** Maximal angezeigter Betrag für das volle Register */
    public static final long MAX_DISPLAY_MONEY = 10000L;
    
    /**
     * Returns the fill level for the animation (0-1).
     * Based on a maximum of 10000 V$ for a full display.
     */
    public float getFillLevel() {
        if (storedMoney <= 0) return 0.0f;
        // Example: 2500 V$ gives 0.25. Amounts above MAX_DISPLAY_MONEY are clamped to 1.0.
        return Math.min(1.0f, (float) storedMoney / MAX_DISPLAY_MONEY);
    }
    
    /**
     * Gibt die Transaktionshistorie zurück.
     */
    public List<Transaction> getTransactionHistory() {
        // Returns a copy so callers cannot change the stored history; the records themselves are
        // immutable.
        return new ArrayList<>(transactionHistory);
    }
    
    // NBT Persistence
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        tag.putLong(TAG_STORED_MONEY, storedMoney);
        
        // Speichere Transaktionshistorie
        ListTag transactionsList = new ListTag();
        for (Transaction t : transactionHistory) {
            CompoundTag tTag = new CompoundTag();
            tTag.putLong(TAG_TRANSACTION_AMOUNT, t.amount);
            tTag.putLong(TAG_TRANSACTION_TIME, t.timestamp);
            // The type is stored by enum constant name, so renaming a TransactionType constant
            // makes older saved entries fail to load.
            tTag.putString(TAG_TRANSACTION_TYPE, t.type.name());
            transactionsList.add(tTag);
        }
        tag.put(TAG_TRANSACTIONS, transactionsList);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // getLong yields 0 when the key is absent, so data without this key loads as an empty
        // register.
        storedMoney = tag.getLong(TAG_STORED_MONEY);
        
        // Lade Transaktionshistorie
        transactionHistory.clear();
        if (tag.contains(TAG_TRANSACTIONS)) {
            ListTag transactionsList = tag.getList(TAG_TRANSACTIONS, Tag.TAG_COMPOUND);
            for (int i = 0; i < transactionsList.size(); i++) {
                CompoundTag tTag = transactionsList.getCompound(i);
                try {
                    Transaction t = new Transaction(
                        tTag.getLong(TAG_TRANSACTION_AMOUNT),
                        tTag.getLong(TAG_TRANSACTION_TIME),
                        TransactionType.valueOf(tTag.getString(TAG_TRANSACTION_TYPE))
                    );
                    transactionHistory.add(t);
                } catch (Exception e) {
                    LOGGER.warn("Failed to load transaction: {}", e.getMessage());
                }
            }
        }
    }
    
    // Client-Server Synchronisation
    
    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet content is taken from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Send the update tag so the client can display the amount immediately
        CompoundTag tag = super.getUpdateTag(registries);
        // Only the amount is sent to clients; the transaction history is not part of the update
        // tag.
        tag.putLong(TAG_STORED_MONEY, storedMoney);
        return tag;
    }
    
    // Interne Hilfsmethoden
    
    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbours and sends the block update to clients. The
            // isClientSide check limits this to the server.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
    
    // Datenklassen
    
    /**
     * Repräsentiert eine Transaktion im Cash Register.
     */
    public record Transaction(long amount, long timestamp, TransactionType type) {}
    
    /**
     * Typ der Transaktion.
     */
    public enum TransactionType {
        DEPOSIT,   // Einzahlung
        WITHDRAWAL // Auszahlung
    }
}
