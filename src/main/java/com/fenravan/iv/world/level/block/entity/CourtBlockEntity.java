/*
 * Tracks courthouse staff as four role-specific UUID sets, each capped by a limit that grows with
 * a court level from 1 to 5, plus a case counter and an optional owner. The static server tick
 * counts ticks and periodically calls the inherited validateOccupants, which reaches the live
 * staff sets through getOccupantSets. Every method that changes state calls setChanged so the
 * block entity is marked for saving. saveCustomData and loadCustomData persist the level, the case
 * count and the owner under matching tag keys.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for the Courthouse - manages judges, lawyers, prosecutors, and jury members.
 * Upgradeable from level 1-5 with increasing capacity for each staff type.
 */
public class CourtBlockEntity extends AbstractHousingBlockEntity {
    /**
     * Because these are HashSets, adding a UUID that is already present returns false and never
     * counts twice toward a role's cap.
     */
    private final Set<UUID> judges = new HashSet<>();
    private final Set<UUID> lawyers = new HashSet<>();
    private final Set<UUID> prosecutors = new HashSet<>();
    private final Set<UUID> juryMembers = new HashSet<>();

    /**
     * setCourtLevel and upgrade keep this within 1 to 5; loadCustomData only lifts values below 1
     * up to 1.
     */
    private int courtLevel = 1; // 1-5
    private int totalCasesHandled = 0;
    private UUID ownerUUID = null;

    /**
     * Not persisted, so it restarts at 0 after a reload; it is used only to space out occupant
     * validation.
     */
    private int tickCounter = 0;

    public CourtBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.COURT.get(), pos, state);
    }

    protected CourtBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CourtBlockEntity be) {
        if (level.isClientSide) return;

        be.tickCounter++;

        // Validate occupants every 100 ticks
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            be.validateOccupants(level);
        }
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        // A new map is built on each call, but its values are the live fields, so any removal made
        // through the map changes this entity's staff directly.
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("judges", judges);
        sets.put("lawyers", lawyers);
        sets.put("prosecutors", prosecutors);
        sets.put("juryMembers", juryMembers);
        return sets;
    }

    @Override
    protected int getCapacity() {
        // Returns total capacity across all staff types
        return 4 + (courtLevel - 1) * 4; // Level 1: 4 total, Level 5: 20 total
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.courthouse");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return null;
    }

    /**
     * Gets the court level (1-5).
     */
    public int getCourtLevel() {
        return courtLevel;
    }

    /**
     * Sets the court level (for upgrades).
     */
    public void setCourtLevel(int level) {
        // Out-of-range input is clamped rather than rejected: 0 becomes 1 and 9 becomes 5.
        this.courtLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    /**
     * Upgrades the court to the next level, unless already at max level.
     */
    public void upgrade() {
        // At level 5 this does nothing and does not mark the entity changed.
        if (courtLevel < 5) {
            courtLevel++;
            setChanged();
        }
    }

    /**
     * Gets the cost to upgrade court.
     */
    public int getUpgradeCost() {
        // Returns the price of moving from the current level to the next; it doubles at each step,
        // and level 5 falls to the default of 0 because there is no next level.
        return switch (courtLevel) {
            case 1 -> 10000;
            case 2 -> 20000;
            case 3 -> 40000;
            case 4 -> 80000;
            default -> 0;
        };
    }

    /**
     * Gets the owner UUID.
     */
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /**
     * Sets the owner UUID.
     */
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    /**
     * Gets all judge UUIDs.
     */
    public Set<UUID> getJudgeIds() {
        // Returns a read-only view backed by the live set, so callers see later additions but must
        // use the add and remove methods to change staff.
        return Collections.unmodifiableSet(judges);
    }

    /**
     * Gets all lawyer UUIDs.
     */
    public Set<UUID> getLawyerIds() {
        return Collections.unmodifiableSet(lawyers);
    }

    /**
     * Gets all prosecutor UUIDs.
     */
    public Set<UUID> getProsecutorIds() {
        return Collections.unmodifiableSet(prosecutors);
    }

    /**
     * Gets all jury member UUIDs.
     */
    public Set<UUID> getJuryMemberIds() {
        return Collections.unmodifiableSet(juryMembers);
    }

    /**
     * Staff counts
     */
    public int getJudgeCount() { return judges.size(); }
    public int getLawyerCount() { return lawyers.size(); }
    public int getProsecutorCount() { return prosecutors.size(); }
    public int getJuryMemberCount() { return juryMembers.size(); }

    /**
     * Max staff counts based on court level
     */
    public int getMaxJudges() { return 1 + (courtLevel - 1); } // 1-5 judges
    /**
     * At level 3 the caps are 3 judges, 4 lawyers, 3 prosecutors and 8 jury members.
     */
    public int getMaxLawyers() { return 2 + (courtLevel - 1); } // 2-6 lawyers
    public int getMaxProsecutors() { return 1 + (courtLevel - 1); } // 1-5 prosecutors
    public int getMaxJuryMembers() { return 4 + (courtLevel - 1) * 2; } // 4-12 jury members

    /**
     * Staff assignment methods
     */
    public boolean addJudge(UUID judgeId) {
        // The cap is checked before insertion, so a full set returns false even for a UUID already
        // in it; false covers both full and duplicate cases, and setChanged runs only when the set
        // actually grew. The other add methods follow the same pattern.
        if (judges.size() >= getMaxJudges()) return false;
        if (judges.add(judgeId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeJudge(UUID judgeId) {
        // Removing an absent UUID returns false and leaves the entity unmarked.
        if (judges.remove(judgeId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean addLawyer(UUID lawyerId) {
        if (lawyers.size() >= getMaxLawyers()) return false;
        if (lawyers.add(lawyerId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeLawyer(UUID lawyerId) {
        if (lawyers.remove(lawyerId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean addProsecutor(UUID prosecutorId) {
        if (prosecutors.size() >= getMaxProsecutors()) return false;
        if (prosecutors.add(prosecutorId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeProsecutor(UUID prosecutorId) {
        if (prosecutors.remove(prosecutorId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean addJuryMember(UUID juryMemberId) {
        if (juryMembers.size() >= getMaxJuryMembers()) return false;
        if (juryMembers.add(juryMemberId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeJuryMember(UUID juryMemberId) {
        if (juryMembers.remove(juryMemberId)) {
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Gets total number of cases handled by this court.
     */
    public int getTotalCasesHandled() {
        return totalCasesHandled;
    }

    /**
     * Increments cases handled counter.
     */
    public void incrementCasesHandled() {
        totalCasesHandled++;
        setChanged();
    }

    /**
     * Gets total staff count (all types).
     */
    public int getTotalStaffCount() {
        // The four sets are independent, so a UUID held in two roles is counted twice here.
        return judges.size() + lawyers.size() + prosecutors.size() + juryMembers.size();
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("courtLevel", courtLevel);
        tag.putInt("totalCasesHandled", totalCasesHandled);
        // The owner key is written only when an owner is set, which is why loadCustomData checks
        // hasUUID before reading it.
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // getInt yields 0 for a missing key, and the next line lifts that to level 1.
        courtLevel = tag.getInt("courtLevel");
        if (courtLevel < 1) courtLevel = 1;

        totalCasesHandled = tag.getInt("totalCasesHandled");

        // When the tag has no owner, ownerUUID keeps whatever value it already held instead of
        // being reset to null.
        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
        }
    }
}
