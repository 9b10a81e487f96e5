/*
 * Guards a block with a PIN. It tracks whether the block is unlocked, counts failed entries and
 * starts a timed lockout after repeated failures. checkPin changes these states, while the owner
 * and authorized-user lookups give a separate check by UUID. All state, including the absolute
 * lockout end time, is saved to and read back from NBT.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PinReaderBlockEntity extends BlockEntity {
    
    private String pinCode = "1234";
    private boolean unlocked = false;
    private int failedAttempts = 0;
    /**
     * Absolute wall-clock time in milliseconds. It is stored as such, so a lockout keeps running
     * across save and load.
     */
    private long lockoutUntil = 0;
    
    private UUID ownerUUID = null;
    /**
     * Maps user UUIDs to a PIN string. isAuthorized checks only the key.
     */
    private final Map<UUID, String> authorizedUsers = new HashMap<>();

    
    public PinReaderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PIN_READER.get(), pos, state);
    }
    
    /**
     * enteredPin must not be null. During a lockout an entry is rejected without counting as a
     * failure.
     */
    public boolean checkPin(String enteredPin) {
        if (System.currentTimeMillis() < lockoutUntil) {
            return false;
        }
        
        if (enteredPin.equals(pinCode)) {
            unlocked = true;
            failedAttempts = 0;
            setChanged();
            return true;
        } else {
            failedAttempts++;
            // The third miss in a row starts a 30000 ms (30 second) lockout and resets the
            // counter, so three more misses are allowed after it ends.
            if (failedAttempts >= 3) {
                lockoutUntil = System.currentTimeMillis() + 30000;
                failedAttempts = 0;
            }
            setChanged();
            return false;
        }
    }

    public boolean isAuthorized(UUID playerId) {
        // playerId must not be null, because equals is called on it. A null owner simply never
        // matches.
        return playerId.equals(ownerUUID) || authorizedUsers.containsKey(playerId);
    }
    
    public void authorizeUser(UUID playerId, String pin) {
        authorizedUsers.put(playerId, pin);
        setChanged();
    }

    public void deauthorizeUser(UUID playerId) {
        authorizedUsers.remove(playerId);
        setChanged();
    }
    
    public void setPinCode(String newPin) {
        // Accepts exactly four digits, for example 0042, and silently ignores anything else, such
        // as 12a4 or 12345.
        if (newPin.length() == 4 && newPin.matches("\\d+")) {
            this.pinCode = newPin;
            setChanged();
        }
    }
    
    public String getPinCode() {
        return pinCode;
    }
    
    public boolean isUnlocked() {
        return unlocked;
    }
    
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        setChanged();
    }
    
    public void lock() {
        this.unlocked = false;
        setChanged();
    }
    
    public int getFailedAttempts() {
        return failedAttempts;
    }
    
    public boolean isLockedOut() {
        return System.currentTimeMillis() < lockoutUntil;
    }
    
    public long getLockoutRemainingMs() {
        long remaining = lockoutUntil - System.currentTimeMillis();
        // Returns 0 once the lockout has passed.
        return remaining > 0 ? remaining : 0;
    }
    
    public UUID getOwnerUUID() {
        return ownerUUID;
    }
    
    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
        setChanged();
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putString("PinCode", pinCode);
        tag.putBoolean("Unlocked", unlocked);
        tag.putInt("FailedAttempts", failedAttempts);
        tag.putLong("LockoutUntil", lockoutUntil);
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }

        CompoundTag authTag = new CompoundTag();
        for (Map.Entry<UUID, String> entry : authorizedUsers.entrySet()) {
            // Entries are keyed by the UUID's string form, which loadAdditional parses back.
            authTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("AuthorizedUsers", authTag);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Each field is read only if its key is present, so a missing key leaves the current
        // value.
        if (tag.contains("PinCode")) pinCode = tag.getString("PinCode");
        if (tag.contains("Unlocked")) unlocked = tag.getBoolean("Unlocked");
        if (tag.contains("FailedAttempts")) failedAttempts = tag.getInt("FailedAttempts");
        if (tag.contains("LockoutUntil")) lockoutUntil = tag.getLong("LockoutUntil");
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");

        // The map is cleared first so that users removed since the last save do not remain. Keys
        // that do not parse as UUIDs are skipped.
        authorizedUsers.clear();
        if (tag.contains("AuthorizedUsers")) {
            CompoundTag authTag = tag.getCompound("AuthorizedUsers");
            for (String key : authTag.getAllKeys()) {
                try {
                    UUID userId = UUID.fromString(key);
                    String pin = authTag.getString(key);
                    authorizedUsers.put(userId, pin);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }
}
