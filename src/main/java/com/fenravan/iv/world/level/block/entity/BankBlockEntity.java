/*
 * Holds a bank's server-side state: a capped set of banker IDs, a level from 1 to 5 that sets
 * capacity, upgrade cost and interest rate, running deposit and withdrawal totals, and a
 * per-player balance map. Deposits and withdrawals update the balance map and, when findVault
 * locates a bank vault block entity, call its addMoney or removeMoney with the same amount.
 * findVault caches the vault position and rescans the surrounding chunks at most once per cooldown
 * window. Mutators call setChanged so that saveCustomData writes the state, and loadCustomData
 * reads it back from the same keys.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.item.BankCardItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bank Block Entity - Manages banking services, player balances, and integration with bank vaults.
 * <p>
 * The bank keeps per-player balances and mirrors deposits and withdrawals into a nearby bank vault.
 * </p>
 */
public class BankBlockEntity extends AbstractHousingBlockEntity {

    /** Maximum amount a single player can have on their card/in stored balance */
    public static final long MAX_PLAYER_CARRY = 10_000_000L;

    /**
     * Minimum gap in game ticks between two area scans in findVault, which is 10 seconds at the
     * normal 20 ticks per second.
     */
    private static final long VAULT_SCAN_COOLDOWN_TICKS = 200L;

    /**
     * addBanker keeps the size of this set at or below getCapacity, and the set is handed to the
     * housing base class under the key "bankers".
     */
    private final Set<UUID> bankers = new HashSet<>();
    private int bankLevel = 1;
    private long totalDeposits = 0;
    private long totalWithdrawals = 0;
    /**
     * Raised by one on each successful deposit or withdrawal and set back to zero only by
     * resetDailyTransactions.
     */
    private int transactionsToday = 0;

    private UUID ownerUUID = null;
    private UUID cityId = null;
    /**
     * Used only for the modulo test in serverTick and not saved, so it starts again from zero
     * after a reload.
     */
    private int tickCounter = 0;

    /**
     * Cached vault position, or null when no vault is known; it is saved and restored with the
     * bank.
     */
    private BlockPos vaultPos = null;
    /**
     * Game time before which findVault will not rescan; Long.MIN_VALUE lets the first call scan at
     * once.
     */
    private long nextVaultScanGameTime = Long.MIN_VALUE;

    /** Per-player balance map. Updated on every deposit/withdrawal. */
    private final Map<UUID, Long> playerBalances = new HashMap<>();

    public BankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BANK.get(), pos, state);
    }

    /** Server tick - validates bankers every 5 seconds. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BankBlockEntity be) {
        if (level.isClientSide) {
            return;
        }
        be.tickCounter++;
        // Runs occupant validation on every 100th server tick, which is every 5 seconds at 20
        // ticks per second.
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            be.validateOccupants(level);
        }
    }

    // ----------------------------------------------------------------
    // AbstractHousingBlockEntity hooks
    // ----------------------------------------------------------------

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        Map<String, Set<UUID>> sets = new HashMap<>();
        // The live set goes into the map rather than a copy, so removals made through this map
        // change bankers directly.
        sets.put("bankers", bankers);
        return sets;
    }

    @Override
    public int getCapacity() {
        // Two slots per level, for example level 1 gives 2 and level 5 gives 2 + 4 * 2 = 10.
        return 2 + (bankLevel - 1) * 2;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.bank");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return null;
    }

    // ----------------------------------------------------------------
    // Property getters / setters
    // ----------------------------------------------------------------

    public int getBankLevel() {
        return bankLevel;
    }

    public void setBankLevel(int level) {
        // Clamps to the range 1 to 5, so 7 becomes 5 and 0 becomes 1.
        this.bankLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public void upgrade() {
        if (this.bankLevel < 5) {
            this.bankLevel++;
            setChanged();
        }
    }

    public int getUpgradeCost() {
        // Cost of going from the current level to the next one; level 5 has no next level and
        // returns 0.
        return switch (bankLevel) {
            case 1 -> 15000;
            case 2 -> 30000;
            case 3 -> 60000;
            case 4 -> 120000;
            default -> 0;
        };
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    public UUID getCityId() {
        return cityId;
    }

    public void setCityId(UUID cityId) {
        this.cityId = cityId;
        setChanged();
    }

    public Set<UUID> getBankerIds() {
        // Read-only view, so callers must go through addBanker and removeBanker to change the set.
        return Collections.unmodifiableSet(bankers);
    }

    public int getBankerCount() {
        return bankers.size();
    }

    public boolean addBanker(UUID bankerId) {
        // The capacity check runs first, so a full bank returns false even for an ID that is
        // already present.
        if (bankers.size() >= getCapacity()) {
            return false;
        }
        if (bankers.add(bankerId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeBanker(UUID bankerId) {
        if (bankers.remove(bankerId)) {
            setChanged();
            return true;
        }
        return false;
    }

    // ----------------------------------------------------------------
    // Per-player balance access
    // ----------------------------------------------------------------

    /** Returns the stored balance for a specific player, 0 if none. */
    public long getPlayerBalance(UUID playerId) {
        return playerBalances.getOrDefault(playerId, 0L);
    }

    /** Copy of all player balances. */
    public Map<UUID, Long> getAllPlayerBalances() {
        // Returns a copy, so changes made by the caller do not reach the stored balances.
        return new HashMap<>(playerBalances);
    }

    /** Sets a player's balance directly (negative values become 0). */
    public void setPlayerBalance(UUID playerId, long balance) {
        // Negative inputs are stored as zero, for example -50 becomes 0.
        playerBalances.put(playerId, Math.max(0L, balance));
        setChanged();
    }

    /**
     * Deposits money into a player's bank balance.
     *
     * @param playerId the player's UUID
     * @param amount   the amount to deposit
     * @return true if successful
     */
    public boolean deposit(UUID playerId, long amount) {
        if (amount <= 0) {
            return false;
        }

        // Must be read before setPlayerBalance runs, because that call adds the key and would make
        // every deposit look like a repeat.
        boolean firstTime = !playerBalances.containsKey(playerId);

        // When a vault is found, its stored amount is raised by the same sum, subject to its own
        // checks.
        BankVaultBlockEntity vault = findVault();
        if (vault != null) {
            vault.addMoney(amount);
        }

        long currentBalance = getPlayerBalance(playerId);
        // For example, a balance of 300 and a deposit of 200 give 500.
        setPlayerBalance(playerId, currentBalance + amount);

        totalDeposits += amount;
        transactionsToday++;
        setChanged();

        // The card is offered only on a player's first deposit, and only when that player is
        // online on this server.
        if (firstTime && level instanceof ServerLevel sl) {
            ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(playerId);
            if (sp != null) {
                giveBankCard(sp);
            }
        }

        return true;
    }

    private static void giveBankCard(ServerPlayer sp) {
        // The whole hand-out is wrapped in a catch that ignores any Throwable, so a failure here
        // does not undo the deposit that has already been recorded.
        try {
            BankCardItem cardItem = ModItems.BANK_CARD.get();
            // Any card already present in any slot ends the method without giving a second one.
            for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
                if (sp.getInventory().getItem(i).is(cardItem)) {
                    return;
                }
            }
            ItemStack card = new ItemStack(cardItem);
            // If the inventory has no room, the card is dropped at the player's position instead.
            if (!sp.getInventory().add(card)) {
                sp.drop(card, false);
            }
            sp.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.bank_card.received"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Withdraws money from a player's bank balance.
     *
     * @param playerId the player's UUID
     * @param amount   the amount to withdraw
     * @return true if successful
     */
    public boolean withdraw(UUID playerId, long amount) {
        if (amount <= 0) {
            return false;
        }

        long currentBalance = getPlayerBalance(playerId);
        // There is no overdraft: with a balance of 100, a withdrawal of 150 returns false and
        // nothing changes.
        if (currentBalance < amount) {
            return false;
        }

        // The vault is touched only after the balance check has passed, so a refused withdrawal
        // leaves it unchanged.
        BankVaultBlockEntity vault = findVault();
        if (vault != null) {
            vault.removeMoney(amount);
        }

        setPlayerBalance(playerId, currentBalance - amount);
        totalWithdrawals += amount;
        transactionsToday++;
        setChanged();

        return true;
    }

    // ----------------------------------------------------------------
    // Vault integration
    // ----------------------------------------------------------------

    public BankVaultBlockEntity findVault() {
        // With no level attached yet there is nothing to look up, so the method returns null.
        if (level == null) {
            return null;
        }

        if (vaultPos != null) {
            // A cached vault in an unloaded chunk returns null but keeps the cache, so the link
            // survives until the chunk loads again.
            if (!level.isLoaded(vaultPos)) {
                return null;
            }
            BlockEntity be = level.getBlockEntity(vaultPos);
            if (be instanceof BankVaultBlockEntity vault) {
                return vault;
            }
            // The block at the cached position is no longer a vault, so the cache is dropped and a
            // fresh scan may follow.
            vaultPos = null;
            setChanged();
        }

        long now = level.getGameTime();
        // While the cooldown is running the method returns null, even if a vault exists nearby.
        if (now < nextVaultScanGameTime) {
            return null;
        }
        // The next allowed time is set before scanning, so a scan that finds nothing also waits
        // out the full cooldown.
        nextVaultScanGameTime = now + VAULT_SCAN_COOLDOWN_TICKS;

        BlockPos origin = this.getBlockPos();
        // The search box spans x within 15, y within 3, and z from 15 below to 25 above the bank;
        // for a bank at z = 0 that covers z from -15 to 25.
        int minX = origin.getX() - 15;
        int maxX = origin.getX() + 15;
        int minY = origin.getY() - 3;
        int maxY = origin.getY() + 3;
        int minZ = origin.getZ() - 15;
        int maxZ = origin.getZ() + 25;

        BankVaultBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // Shifting right by 4 turns block coordinates into chunk coordinates, for example x = -15
        // gives chunk -1 and x = 15 gives chunk 0.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // Only chunks already present are searched, so the scan does not load new chunks.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }

                for (var entry : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    if (!(entry instanceof BankVaultBlockEntity vault)) {
                        continue;
                    }

                    BlockPos candidate = vault.getBlockPos();
                    // A chunk reaches past the search box, so vaults outside the box are skipped.
                    if (candidate.getX() < minX || candidate.getX() > maxX
                            || candidate.getY() < minY || candidate.getY() > maxY
                            || candidate.getZ() < minZ || candidate.getZ() > maxZ) {
                        continue;
                    }

                    // Squared distance is enough to rank candidates; on a tie, the vault found
                    // first is kept.
                    double distance = candidate.distSqr(origin);
                    if (distance < nearestDistance) {
                        nearest = vault;
                        nearestDistance = distance;
                    }
                }
            }
        }

        if (nearest == null) {
            return null;
        }

        // The chosen vault is cached as an immutable position and told where its bank is, which
        // links both sides.
        vaultPos = nearest.getBlockPos().immutable();
        nearest.setLinkedBankPos(origin);
        setChanged();
        return nearest;
    }

    public long getVaultStoredAmount() {
        BankVaultBlockEntity vault = findVault();
        // Without a reachable vault, the sum of all player balances is reported instead.
        return vault != null ? vault.getStoredAmount() : getTotalStoredAmount();
    }

    public long getTotalStoredAmount() {
        return playerBalances.values().stream().mapToLong(Long::longValue).sum();
    }

    public long getVaultCapacity() {
        BankVaultBlockEntity vault = findVault();
        return vault != null ? vault.getMaxCapacity() : BankVaultBlockEntity.MAX_CAPACITY;
    }

    public BlockPos getVaultPos() {
        return vaultPos;
    }

    public void setVaultPos(BlockPos pos) {
        this.vaultPos = pos == null ? null : pos.immutable();
        // Clearing the cooldown lets the next findVault call scan at once if the given position
        // turns out not to hold a vault.
        this.nextVaultScanGameTime = Long.MIN_VALUE;
        setChanged();
    }

    // ----------------------------------------------------------------
    // Statistics
    // ----------------------------------------------------------------

    public long getTotalDeposits() {
        return totalDeposits;
    }

    public long getTotalWithdrawals() {
        return totalWithdrawals;
    }

    public int getTransactionsToday() {
        return transactionsToday;
    }

    public void resetDailyTransactions() {
        transactionsToday = 0;
        setChanged();
    }

    public long getInterestRate() {
        // The rate equals the bank level from 1 to 5, with 1 for any other value.
        return switch (bankLevel) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 5;
            default -> 1;
        };
    }

    // ----------------------------------------------------------------
    // NBT persistence
    // ----------------------------------------------------------------

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("bankLevel", bankLevel);
        tag.putLong("totalDeposits", totalDeposits);
        tag.putLong("totalWithdrawals", totalWithdrawals);
        tag.putInt("transactionsToday", transactionsToday);

        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        if (cityId != null) {
            tag.putUUID("cityId", cityId);
        }

        if (vaultPos != null) {
            tag.putInt("vaultX", vaultPos.getX());
            tag.putInt("vaultY", vaultPos.getY());
            tag.putInt("vaultZ", vaultPos.getZ());
        }

        // Balances are stored in a nested tag keyed by the player's UUID in string form.
        CompoundTag balancesTag = new CompoundTag();
        for (var entry : playerBalances.entrySet()) {
            balancesTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("playerBalances", balancesTag);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // A missing key reads as 0, which is raised to 1; the value is not capped at 5 here.
        bankLevel = tag.getInt("bankLevel");
        if (bankLevel < 1) {
            bankLevel = 1;
        }
        totalDeposits = tag.getLong("totalDeposits");
        totalWithdrawals = tag.getLong("totalWithdrawals");
        transactionsToday = tag.getInt("transactionsToday");

        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
        }
        if (tag.hasUUID("cityId")) {
            cityId = tag.getUUID("cityId");
        }

        // Only vaultX is checked; vaultY and vaultZ are expected to be present with it because
        // saveCustomData writes all three together.
        if (tag.contains("vaultX")) {
            vaultPos = new BlockPos(tag.getInt("vaultX"), tag.getInt("vaultY"), tag.getInt("vaultZ"));
        }

        // Cleared first, so balances from before the load do not linger alongside the saved ones.
        playerBalances.clear();
        if (tag.contains("playerBalances")) {
            CompoundTag balancesTag = tag.getCompound("playerBalances");
            for (String key : balancesTag.getAllKeys()) {
                try {
                    // A key that is not a valid UUID throws IllegalArgumentException and is
                    // skipped, so one bad entry does not stop the rest from loading.
                    UUID playerId = UUID.fromString(key);
                    long balance = balancesTag.getLong(key);
                    playerBalances.put(playerId, balance);
                } catch (IllegalArgumentException e) {
                    // Skip malformed entries
                }
            }
        }
    }
}
