package com.fenravan.iv.vrrw;

import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores VRRW game settings for a world.
 * This data persists per-world and defines the gameplay rules.
 */
public class VRRWGameSettings extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWGameSettings.class);
    private static final String DATA_NAME = "vrrw_game_settings";

    // Core game settings
    private boolean vrrwModeEnabled = false;  // Default: OFF
    private int inventorySlots = 27;          // Default: 27 (full backpack)
    private int hotbarSlots = 9;              // Default: 9 (full hotbar)
    private boolean oneBlockMode = false;     // Default: OFF

    // Online mode state and its permanent lock.
    private boolean onlineModeWorldEnabled = false;
    private boolean onlineModeWorldLocked = false;
    private String onlineModeLockSource = "";
    private long onlineModeLockedAtMs = 0L;
    // Persistent online identity of this world.
    private String onlineWorldId = "";
    private String onlineServerId = "";
    // Crossworld travel permission.
    // It is only allowed when the world is strictly Online-locked.
    private boolean crossworldTravelEnabled = false;
    private String crossworldTravelSource = "";
    private long crossworldTravelEnabledAtMs = 0L;

    // Initialization tracking.
    private boolean initialized = false;

    /**
     * Check if VRRW mode is enabled.
     */
    public boolean isVRRWModeEnabled() {
        return vrrwModeEnabled;
    }

    /**
     * Enable or disable VRRW mode.
     */
    public void setVRRWModeEnabled(boolean enabled) {
        this.vrrwModeEnabled = enabled;
        setDirty();
    }

    /**
     * Get the number of inventory slots available (0-27).
     */
    public int getInventorySlots() {
        return inventorySlots;
    }

    /**
     * Set the number of inventory slots available.
     */
    public void setInventorySlots(int slots) {
        // Clamped to 0-27; for example, 40 becomes 27 and -3 becomes 0.
        this.inventorySlots = Math.max(0, Math.min(27, slots));
        setDirty();
    }

    /**
     * Get the number of hotbar slots available (1-9).
     */
    public int getHotbarSlots() {
        return hotbarSlots;
    }

    /**
     * Set the number of hotbar slots available.
     */
    public void setHotbarSlots(int slots) {
        // Clamped to 1-9, so at least one hotbar slot always stays.
        this.hotbarSlots = Math.max(1, Math.min(9, slots));
        setDirty();
    }

    /**
     * Check if One Block mode is enabled.
     */
    public boolean isOneBlockMode() {
        return oneBlockMode;
    }

    /**
     * Enable or disable One Block mode.
     */
    public void setOneBlockMode(boolean enabled) {
        this.oneBlockMode = enabled;
        setDirty();
    }

    /**
     * Returns whether Online Mode is enabled for this world.
     */
    public boolean isOnlineModeWorldEnabled() {
        return onlineModeWorldEnabled;
    }

    /**
     * Legacy setter.
     *
     * - If the world is not locked yet, this initializes the lock.
     * - If already locked, it refuses to change the value.
     */
    public void setOnlineModeWorldEnabled(boolean enabled) {
        trySetOnlineModeWorldEnabled(enabled, "legacy_setter");
    }

    /**
     * Attempts to initialize or confirm the online/local lock for this world.
     *
     * @return true if the stored value matches the requested value after this call.
     */
    public boolean trySetOnlineModeWorldEnabled(boolean enabled, String source) {
        // On a locked world, only a request for the already stored value succeeds. In that case
        // the lock source and time stay as they were, because lockOnlineMode runs only for
        // unlocked worlds.
        if (onlineModeWorldLocked && onlineModeWorldEnabled != enabled) {
            LOGGER.warn("[VRRWGameSettings] Ignored Online Mode switch for locked world: current={}, requested={}, source={}, lockSource={}",
                    onlineModeWorldEnabled,
                    enabled,
                    normalizeLockSource(source),
                    onlineModeLockSource);
            return false;
        }

        onlineModeWorldEnabled = enabled;
        // The first successful call both sets the value and seals it. Every later call can only
        // confirm that value.
        if (!onlineModeWorldLocked) {
            lockOnlineMode(normalizeLockSource(source));
        }
        setDirty();
        return true;
    }

    /**
     * Initializes the Online/Local lock if the world is not locked yet.
     *
     * @return true when the stored value was initialized or was already consistent.
     */
    public boolean initializeOnlineModeLockIfNeeded(boolean enabled, String source) {
        if (onlineModeWorldLocked) {
            // A mismatch on an existing lock is logged and reported as false, but nothing is
            // changed and the world is not marked dirty.
            if (onlineModeWorldEnabled != enabled) {
                LOGGER.warn("[VRRWGameSettings] Existing Online Mode lock kept: current={}, requested={}, source={}, lockSource={}",
                        onlineModeWorldEnabled,
                        enabled,
                        normalizeLockSource(source),
                        onlineModeLockSource);
                return false;
            }
            return true;
        }

        onlineModeWorldEnabled = enabled;
        lockOnlineMode(normalizeLockSource(source));
        setDirty();
        return true;
    }

    public boolean isOnlineModeWorldLocked() {
        return onlineModeWorldLocked;
    }

    /**
     * True means the world is not only online, but was also locked as Online.
     * This is required for enabling Crossworld travel.
     */
    public boolean isStrictOnlineModeWorld() {
        return onlineModeWorldLocked && onlineModeWorldEnabled;
    }

    public String getOnlineModeLockSource() {
        return onlineModeLockSource;
    }

    public long getOnlineModeLockedAtMs() {
        return onlineModeLockedAtMs;
    }

    /**
     * Persistent online world id, or an empty string.
     */
    public String getOnlineWorldId() {
        // The null guard keeps callers from getting null, even though the id fields start empty.
        return onlineWorldId == null ? "" : onlineWorldId;
    }

    /**
     * Persistent online server id, or an empty string.
     */
    public String getOnlineServerId() {
        return onlineServerId == null ? "" : onlineServerId;
    }

    /**
     * Assigns the online identity where the stored one is missing or generic.
     * Returns true if the saved data changed.
     */
    public boolean ensureOnlineIdentity(String worldId, String serverId) {
        String safeWorld = normalizeIdentity(worldId, "world");
        // The server fallback is built from the already normalized world id. For example, a null
        // worldId and a null serverId give "world" and "server_world".
        String safeServer = normalizeIdentity(serverId, "server_" + safeWorld);
        boolean changed = false;
        // Only missing or generic ids are replaced. A specific stored id is never overwritten
        // here.
        if (onlineWorldId == null || onlineWorldId.isBlank() || isGenericIdentity(onlineWorldId)) {
            onlineWorldId = safeWorld;
            changed = true;
        }
        if (onlineServerId == null || onlineServerId.isBlank() || isGenericIdentity(onlineServerId)) {
            onlineServerId = safeServer;
            changed = true;
        }
        if (changed) {
            setDirty();
            LOGGER.info("[VRRWGameSettings] Persistent online identity set: worldId={}, serverId={}", onlineWorldId, onlineServerId);
        }
        return changed;
    }

    /**
     * Replaces the stored identity with one confirmed by the backend, unless the
     * confirmed world id is generic. Returns true if the saved data changed.
     */
    public boolean confirmBackendOnlineIdentity(String worldId, String serverId) {
        String safeWorld = normalizeIdentity(worldId, "world");
        String safeServer = normalizeIdentity(serverId, "server_" + safeWorld);
        // Because of the fallback, a null or blank worldId becomes "world", which is generic. Such
        // a call is therefore always refused.
        if (!safeWorld.isBlank() && !isGenericIdentity(safeWorld)) {
            // Both ids are written together. A changed server id alone is enough to replace the
            // pair.
            boolean changed = !safeWorld.equals(onlineWorldId) || !safeServer.equals(onlineServerId);
            if (changed) {
                onlineWorldId = safeWorld;
                onlineServerId = safeServer;
                setDirty();
                LOGGER.info("[VRRWGameSettings] Backend-confirmed online identity set: worldId={}, serverId={}", onlineWorldId, onlineServerId);
            }
            return changed;
        }
        return false;
    }

    /**
     * Hard-seals a save into LOCAL mode.
     *
     * This disables Online and also disables any Crossworld travel for that world.
     */
    public boolean forceLocalOnlineLock(String source) {
        // Computed before any field is overwritten. It is true only if this call actually seals
        // something: the world was Online, crossworld was on, or the world was not yet locked. The
        // dirty flag below is set either way.
        boolean changed = this.onlineModeWorldEnabled || this.crossworldTravelEnabled || !this.onlineModeWorldLocked;
        this.onlineModeWorldEnabled = false;
        this.onlineModeWorldLocked = true;
        this.onlineModeLockSource = normalizeLockSource(source);
        // The first lock time is kept. Re-sealing an already locked world updates the source but
        // not the timestamp.
        if (this.onlineModeLockedAtMs <= 0L) {
            this.onlineModeLockedAtMs = System.currentTimeMillis();
        }
        this.crossworldTravelEnabled = false;
        // The reason for disabling is recorded in the crossworld source, so the record shows which
        // lock turned crossworld off.
        this.crossworldTravelSource = "disabled_by_" + this.onlineModeLockSource;
        this.crossworldTravelEnabledAtMs = 0L;
        setDirty();
        if (changed) {
            LOGGER.warn("[VRRWGameSettings] World locked LOCAL permanently: source={}", this.onlineModeLockSource);
        }
        return changed;
    }

    /**
     * Returns whether Crossworld travel is enabled for this world.
     */
    public boolean isCrossworldTravelEnabled() {
        return crossworldTravelEnabled;
    }

    public String getCrossworldTravelSource() {
        return crossworldTravelSource;
    }

    public long getCrossworldTravelEnabledAtMs() {
        return crossworldTravelEnabledAtMs;
    }

    /**
     * Enables Crossworld travel permission for this world when allowed.
     *
     * It does not move the player. It is only a persistent world permission.
     * Worlds that are not strictly Online-locked can never enable this.
     */
    public boolean enableCrossworldTravelIfNeeded(String source) {
        // Only a world that is both Online and locked qualifies. An unlocked Online world is
        // refused as well.
        if (!isStrictOnlineModeWorld()) {
            LOGGER.warn("[VRRWGameSettings] Refused Crossworld enable because world is not strictly Online-locked: online={}, locked={}, source={}",
                    onlineModeWorldEnabled,
                    onlineModeWorldLocked,
                    normalizeLockSource(source));
            return false;
        }
        // An already enabled permission is left alone, so the original source and timestamp
        // survive repeated calls.
        if (crossworldTravelEnabled) {
            return true;
        }
        crossworldTravelEnabled = true;
        crossworldTravelSource = normalizeLockSource(source);
        crossworldTravelEnabledAtMs = System.currentTimeMillis();
        setDirty();
        LOGGER.info("[VRRWGameSettings] Crossworld travel enabled for world: source={}", crossworldTravelSource);
        return true;
    }

    /**
     * Check if this world has been initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Mark world as initialized.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
        // Marking the world initialized seals its current Online/Local value. Setting it back to
        // false does not unlock it.
        if (initialized && !onlineModeWorldLocked) {
            // An initialized world gets its current Online/Local state locked.
            lockOnlineMode("set_initialized");
        }
        setDirty();
    }

    /**
     * Load settings from NBT.
     */
    public static VRRWGameSettings load(CompoundTag tag, HolderLookup.Provider provider) {
        VRRWGameSettings settings = new VRRWGameSettings();

        settings.vrrwModeEnabled = tag.getBoolean("vrrwMode");
        // The default is used only when the key is absent. A stored value is taken as written,
        // without the clamping the setter applies.
        settings.inventorySlots = tag.contains("inventorySlots") ? tag.getInt("inventorySlots") : 27;
        settings.hotbarSlots = tag.contains("hotbarSlots") ? tag.getInt("hotbarSlots") : 9;
        settings.oneBlockMode = tag.getBoolean("oneBlockMode");

        // A missing key reads as Local, so saves written before Online Mode existed load as Local
        // worlds.
        settings.onlineModeWorldEnabled = tag.contains("onlineModeWorldEnabled") && tag.getBoolean("onlineModeWorldEnabled");
        settings.initialized = tag.getBoolean("initialized");
        // A save without this key counts as locked exactly when it was already initialized. Older
        // initialized worlds therefore cannot switch Online/Local after loading.
        settings.onlineModeWorldLocked = tag.contains("onlineModeWorldLocked")
                ? tag.getBoolean("onlineModeWorldLocked")
                : settings.initialized;
        // The lock source only gets a default when the world ended up locked. An unlocked save
        // keeps an empty source.
        settings.onlineModeLockSource = tag.contains("onlineModeLockSource")
                ? tag.getString("onlineModeLockSource")
                : (settings.onlineModeWorldLocked ? "legacy_initialized" : "");
        settings.onlineModeLockedAtMs = tag.contains("onlineModeLockedAtMs") ? tag.getLong("onlineModeLockedAtMs") : 0L;

        settings.onlineWorldId = tag.contains("onlineWorldId") ? tag.getString("onlineWorldId") : "";
        settings.onlineServerId = tag.contains("onlineServerId") ? tag.getString("onlineServerId") : "";
        settings.crossworldTravelEnabled = tag.contains("crossworldTravelEnabled") && tag.getBoolean("crossworldTravelEnabled");
        settings.crossworldTravelSource = tag.contains("crossworldTravelSource") ? tag.getString("crossworldTravelSource") : "";
        settings.crossworldTravelEnabledAtMs = tag.contains("crossworldTravelEnabledAtMs") ? tag.getLong("crossworldTravelEnabledAtMs") : 0L;

        // Initialized saves without a lock get their current Online/Local state locked.
        if (settings.initialized && !settings.onlineModeWorldLocked) {
            // Initialized saves that have no stored lock are sealed in whatever Online/Local state
            // they loaded with. The source is marked so these locks can be told apart from ones
            // set at runtime.
            settings.onlineModeWorldLocked = true;
            settings.onlineModeLockSource = "legacy_initialized";
        }

        LOGGER.info("[VRRWGameSettings] Loaded settings: VRRW={}, Inv={}, Hotbar={}, OneBlock={}, OnlineWorld={}, OnlineLocked={}, OnlineWorldId={}, OnlineServerId={}, Crossworld={}",
                settings.vrrwModeEnabled,
                settings.inventorySlots,
                settings.hotbarSlots,
                settings.oneBlockMode,
                settings.onlineModeWorldEnabled,
                settings.onlineModeWorldLocked,
                settings.onlineWorldId,
                settings.onlineServerId,
                settings.crossworldTravelEnabled);

        return settings;
    }

    /**
     * Save settings to NBT.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("vrrwMode", vrrwModeEnabled);
        tag.putInt("inventorySlots", inventorySlots);
        tag.putInt("hotbarSlots", hotbarSlots);
        tag.putBoolean("oneBlockMode", oneBlockMode);

        tag.putBoolean("onlineModeWorldEnabled", onlineModeWorldEnabled);
        tag.putBoolean("onlineModeWorldLocked", onlineModeWorldLocked);
        tag.putString("onlineModeLockSource", onlineModeLockSource == null ? "" : onlineModeLockSource);
        tag.putLong("onlineModeLockedAtMs", onlineModeLockedAtMs);

        tag.putString("onlineWorldId", onlineWorldId == null ? "" : onlineWorldId);
        tag.putString("onlineServerId", onlineServerId == null ? "" : onlineServerId);
        tag.putBoolean("crossworldTravelEnabled", crossworldTravelEnabled);
        tag.putString("crossworldTravelSource", crossworldTravelSource == null ? "" : crossworldTravelSource);
        tag.putLong("crossworldTravelEnabledAtMs", crossworldTravelEnabledAtMs);

        tag.putBoolean("initialized", initialized);
        return tag;
    }

    /**
     * Get VRRWGameSettings from a server level.
     * Creates a new instance if one doesn't exist.
     */
    public static VRRWGameSettings get(ServerLevel level) {
        // Data is always read from the overworld's storage, whichever level is passed in. So every
        // dimension of a server shares one settings instance.
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        return storage.computeIfAbsent(
                new SavedData.Factory<>(
                        VRRWGameSettings::new,
                        VRRWGameSettings::load
                ),
                DATA_NAME
        );
    }

    /**
     * Initialize all settings at once.
     */
    public void initializeNewWorld(boolean vrrwMode, int invSlots, int hotSlots, boolean oneBlock) {
        initializeNewWorld(vrrwMode, invSlots, hotSlots, oneBlock, false);
    }

    /**
     * Initialize all settings at once for a newly-created game world.
     *
     * @param onlineWorld true if this world is locked as Online, false for Local.
     */
    public void initializeNewWorld(boolean vrrwMode, int invSlots, int hotSlots, boolean oneBlock, boolean onlineWorld) {
        initializeNewWorld(vrrwMode, invSlots, hotSlots, oneBlock, onlineWorld, false);
    }

    /**
     * Initialize all settings and explicitly enable/disable Crossworld travel permission for this world.
     */
    public void initializeNewWorld(boolean vrrwMode, int invSlots, int hotSlots, boolean oneBlock, boolean onlineWorld, boolean crossworldVisits) {
        boolean requestedOnlineMode = onlineWorld;
        // A locked world keeps its Online/Local value even here. The remaining settings in this
        // call are still applied, and crossworld is computed from the kept value.
        if (onlineModeWorldLocked && onlineModeWorldEnabled != requestedOnlineMode) {
            LOGGER.warn("[VRRWGameSettings] New-world Online Mode request ignored because the world is already locked: current={}, requested={}, lockSource={}",
                    onlineModeWorldEnabled,
                    requestedOnlineMode,
                    onlineModeLockSource);
            requestedOnlineMode = onlineModeWorldEnabled;
        }

        this.vrrwModeEnabled = vrrwMode;
        this.inventorySlots = invSlots;
        this.hotbarSlots = hotSlots;
        this.oneBlockMode = oneBlock;

        this.onlineModeWorldEnabled = requestedOnlineMode;
        // Crossworld travel can only be enabled in an Online world.
        this.crossworldTravelEnabled = requestedOnlineMode && crossworldVisits;
        this.crossworldTravelSource = this.crossworldTravelEnabled ? "new_world_initialization" : "";
        this.crossworldTravelEnabledAtMs = this.crossworldTravelEnabled ? System.currentTimeMillis() : 0L;

        this.initialized = true;
        // Locking happens after the value is chosen, so the lock captures the final Online/Local
        // state.
        if (!onlineModeWorldLocked) {
            lockOnlineMode("new_world_initialization");
        }
        setDirty();

        LOGGER.info("[VRRWGameSettings] Initialized new world: VRRW={}, Inv={}, Hotbar={}, OneBlock={}, OnlineWorld={}, OnlineLocked={}, CrossworldVisits={}",
                vrrwModeEnabled,
                inventorySlots,
                hotbarSlots,
                oneBlockMode,
                onlineModeWorldEnabled,
                onlineModeWorldLocked,
                crossworldTravelEnabled);
    }

    private void lockOnlineMode(String source) {
        onlineModeWorldLocked = true;
        onlineModeLockSource = normalizeLockSource(source);
        // A timestamp of zero or less means "never locked". Any earlier positive time is
        // preserved.
        if (onlineModeLockedAtMs <= 0L) {
            onlineModeLockedAtMs = System.currentTimeMillis();
        }
    }

    private static String normalizeLockSource(String source) {
        // Null or blank sources are stored as "unknown", so logs and saved data never hold an
        // empty lock source from this path.
        if (source == null || source.isBlank()) {
            return "unknown";
        }
        return source.trim();
    }

    private static String normalizeIdentity(String raw, String fallback) {
        String v = raw == null || raw.isBlank() ? fallback : raw;
        // Runs of characters outside a-z, 0-9, ':', '_', '-' and '.' become one underscore. For
        // example, " My World!! " becomes "my_world_" and then, after the steps below, "my_world".
        v = v.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9:_\\-.]+", "_");
        // This collapses underscores that were already present next to each other or next to a
        // replacement, e.g. "a__!b" becomes "a_b".
        while (v.contains("__")) {
            v = v.replace("__", "_");
        }
        v = v.replaceAll("^_+|_+$", "");
        // The fallback is used as given, without normalizing. If it is also blank, "world" is
        // used.
        if (v.isBlank()) {
            v = fallback == null || fallback.isBlank() ? "world" : fallback;
        }
        // The length is capped at 180 characters after trimming, so the cut can leave a trailing
        // underscore.
        if (v.length() > 180) {
            v = v.substring(0, 180);
        }
        return v;
    }

    private static boolean isGenericIdentity(String raw) {
        // A null id counts as generic, so it is always eligible for replacement.
        if (raw == null) {
            return true;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        // The comparison ignores case and surrounding spaces, e.g. " World " counts as generic.
        return v.isBlank()
                || v.equals("world")
                || v.equals("default")
                || v.equals("local_world")
                || v.equals("singleplayer_world")
                || v.equals("singleplayer")
                || v.equals("server")
                || v.equals("local_server");
    }

    @Override
    public String toString() {
        return "VRRWGameSettings{" +
                "vrrwMode=" + vrrwModeEnabled +
                ", inventorySlots=" + inventorySlots +
                ", hotbarSlots=" + hotbarSlots +
                ", oneBlockMode=" + oneBlockMode +
                ", onlineModeWorld=" + onlineModeWorldEnabled +
                ", onlineModeLocked=" + onlineModeWorldLocked +
                ", onlineModeLockSource='" + onlineModeLockSource + "'" +
                ", onlineWorldId='" + onlineWorldId + "'" +
                ", onlineServerId='" + onlineServerId + "'" +
                ", crossworldTravel=" + crossworldTravelEnabled +
                ", crossworldTravelSource='" + crossworldTravelSource + "'" +
                ", initialized=" + initialized +
                '}';
    }
}
