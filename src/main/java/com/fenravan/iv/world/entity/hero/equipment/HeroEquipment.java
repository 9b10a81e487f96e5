/*
 * Models one piece of hero gear whose effective stats are its fixed base stats plus the summed
 * stats of gems placed in its sockets. The constructor creates as many empty sockets as the rarity
 * allows. insertGem and removeGem change a socket and then rebuild the cached socketStats, which
 * getTotalStats adds onto a copy of the base. save and load write and restore every field through
 * NBT, with enum values stored as ordinals. getTooltip turns the current state into display lines.
 */
package com.fenravan.iv.world.entity.hero.equipment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Hero Equipment - Gear items with stats and socket system.
 */
public class HeroEquipment {

    /**
     * Each constructed item gets a new random UUID; load replaces it with the saved one, so
     * identity survives a save and reload.
     */
    private UUID itemId;
    private String name;
    private EquipmentSlot slot;
    private EquipmentRarity rarity;
    private EquipmentStats baseStats;
    /**
     * A cached sum of all occupied sockets' gem stats. It is rebuilt only by
     * recalculateSocketStats, so it stays correct only while sockets change through insertGem and
     * removeGem.
     */
    private EquipmentStats socketStats; // Stats from gems
    private String setId; // Equipment set ID (null if not part of a set)
    /**
     * The length is fixed at construction from rarity.getMaxSockets(); load swaps in the saved
     * list instead.
     */
    private List<SocketSlot> sockets;
    private int itemLevel;
    private String loreText; // Flavor text

    /**
     * Creates a new equipment item.
     */
    public HeroEquipment(String name, EquipmentSlot slot, EquipmentRarity rarity, EquipmentStats baseStats) {
        this.itemId = UUID.randomUUID();
        this.name = name;
        this.slot = slot;
        this.rarity = rarity;
        this.baseStats = baseStats;
        this.socketStats = new EquipmentStats();
        this.setId = null;
        this.sockets = new ArrayList<>();
        this.itemLevel = 1;
        this.loreText = "";

        // Initialize sockets based on rarity
        initializeSockets();
    }

    /**
     * Initializes socket slots based on rarity.
     */
    private void initializeSockets() {
        int socketCount = rarity.getMaxSockets();
        for (int i = 0; i < socketCount; i++) {
            this.sockets.add(new SocketSlot());
        }
    }

    /**
     * Gets the total stats including base stats and socket stats.
     */
    public EquipmentStats getTotalStats() {
        // The sum is built on the object returned by baseStats.copy() rather than on baseStats.
        // This keeps repeated calls from adding gem bonuses into the stored base.
        EquipmentStats total = baseStats.copy();
        total.add(socketStats);
        return total;
    }

    /**
     * Inserts a gem into a socket.
     *
     * @param socketIndex The socket index (0-based)
     * @param gemType The gem type to insert
     * @param gemTier The gem tier (1-5)
     * @return True if successful, false if socket occupied or invalid index
     */
    public boolean insertGem(int socketIndex, GemType gemType, int gemTier) {
        // Out-of-range indexes are rejected rather than thrown. For example, with 2 sockets, index
        // 2 or -1 returns false.
        if (socketIndex < 0 || socketIndex >= sockets.size()) {
            return false;
        }

        SocketSlot socket = sockets.get(socketIndex);
        if (socket.isOccupied()) {
            return false; // Socket already has a gem
        }

        // The tier is clamped to 1-5 inside SocketSlot.insertGem, so an out-of-range tier still
        // succeeds.
        socket.insertGem(gemType, gemTier);
        recalculateSocketStats();
        return true;
    }

    /**
     * Removes a gem from a socket.
     *
     * @param socketIndex The socket index (0-based)
     * @return The removed gem type, or null if socket was empty or invalid index
     */
    public GemType removeGem(int socketIndex) {
        if (socketIndex < 0 || socketIndex >= sockets.size()) {
            return null;
        }

        // An empty socket is not rejected. Its null gem type is returned, and it is cleared and
        // recalculated anyway.
        SocketSlot socket = sockets.get(socketIndex);
        GemType removedGem = socket.getGemType();
        socket.removeGem();
        recalculateSocketStats();
        return removedGem;
    }

    /**
     * Recalculates socket stats from all gems.
     */
    private void recalculateSocketStats() {
        // The total is rebuilt from scratch instead of adjusted, so removing one of two gems
        // leaves exactly the remaining gem's stats.
        socketStats = new EquipmentStats();
        for (SocketSlot socket : sockets) {
            if (socket.isOccupied()) {
                EquipmentStats gemStats = socket.getGemStats();
                socketStats.add(gemStats);
            }
        }
    }

    /**
     * Checks if this item is part of a set.
     */
    public boolean isSetItem() {
        // An empty-string setId counts as no set here. However, save still writes it, because save
        // only checks for null.
        return setId != null && !setId.isEmpty();
    }

    /**
     * Gets the number of empty sockets.
     */
    public int getEmptySocketCount() {
        int count = 0;
        for (SocketSlot socket : sockets) {
            if (!socket.isOccupied()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the number of filled sockets.
     */
    public int getFilledSocketCount() {
        // The result is derived from the empty count. For example, 3 sockets with 1 empty gives 2
        // filled.
        return sockets.size() - getEmptySocketCount();
    }

    /**
     * Saves equipment to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("ItemId", itemId);
        tag.putString("Name", name);
        // Slot and rarity are stored by ordinal, so reordering either enum's constants changes
        // what existing saves load as.
        tag.putInt("Slot", slot.ordinal());
        tag.putInt("Rarity", rarity.ordinal());
        tag.put("BaseStats", baseStats.save());
        tag.put("SocketStats", socketStats.save());

        // The key is omitted when there is no set, and load's contains check then leaves setId
        // null.
        if (setId != null) {
            tag.putString("SetId", setId);
        }

        ListTag socketList = new ListTag();
        for (SocketSlot socket : sockets) {
            socketList.add(socket.save());
        }
        tag.put("Sockets", socketList);

        tag.putInt("ItemLevel", itemLevel);
        tag.putString("Lore", loreText);

        return tag;
    }

    /**
     * Loads equipment from NBT.
     */
    public static HeroEquipment load(CompoundTag tag) {
        String name = tag.getString("Name");
        // A missing key reads as 0, which is the first slot. An ordinal beyond the enum's size
        // throws ArrayIndexOutOfBoundsException.
        EquipmentSlot slot = EquipmentSlot.values()[tag.getInt("Slot")];
        EquipmentRarity rarity = EquipmentRarity.byOrdinal(tag.getInt("Rarity"));
        EquipmentStats baseStats = EquipmentStats.load(tag.getCompound("BaseStats"));

        // The constructor runs first and generates a fresh id and rarity-based sockets; the lines
        // below overwrite both with saved data.
        HeroEquipment equipment = new HeroEquipment(name, slot, rarity, baseStats);
        equipment.itemId = tag.getUUID("ItemId");
        // The saved socket-stat sum is restored as stored rather than recomputed from the loaded
        // sockets.
        equipment.socketStats = EquipmentStats.load(tag.getCompound("SocketStats"));

        if (tag.contains("SetId")) {
            equipment.setId = tag.getString("SetId");
        }

        // The rarity-based empty sockets made by the constructor are discarded, so the saved count
        // and contents win.
        equipment.sockets.clear();
        // The value 10 is the NBT compound tag type, so only compound entries are read from the
        // list.
        ListTag socketList = tag.getList("Sockets", 10);
        for (int i = 0; i < socketList.size(); i++) {
            equipment.sockets.add(SocketSlot.load(socketList.getCompound(i)));
        }

        equipment.itemLevel = tag.getInt("ItemLevel");
        equipment.loreText = tag.getString("Lore");

        return equipment;
    }

    // Getters
    public UUID getItemId() { return itemId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public EquipmentSlot getSlot() { return slot; }
    public EquipmentRarity getRarity() { return rarity; }
    public EquipmentStats getBaseStats() { return baseStats; }
    public EquipmentStats getSocketStats() { return socketStats; }
    public String getSetId() { return setId; }
    public void setSetId(String setId) { this.setId = setId; }
    /**
     * The live list is returned. Changing sockets through it does not rebuild socketStats.
     */
    public List<SocketSlot> getSockets() { return sockets; }
    public int getItemLevel() { return itemLevel; }
    public void setItemLevel(int itemLevel) { this.itemLevel = itemLevel; }
    public String getLoreText() { return loreText; }
    public void setLoreText(String loreText) { this.loreText = loreText; }

    /**
     * Gets a formatted tooltip for this equipment.
     */
    public List<Component> getTooltip() {
        List<Component> tooltip = new ArrayList<>();

        // Name with rarity color
        tooltip.add(Component.literal(name).withColor(rarity.getColor()));
        // The second line joins slot and rarity display names, for example "Helmet - Rare".
        tooltip.add(Component.literal(slot.getDisplayName() + " - " + rarity.getDisplayName())
                .withColor(0xAAAAAA));

        // Set info
        if (isSetItem()) {
            tooltip.add(Component.translatable("tooltip.intelligentvillagers.hero.set", setId)
                    .withColor(0x55FF55));
        }

        // Stats
        EquipmentStats total = getTotalStats();
        // This separator line is always added, even when no stat line follows.
        tooltip.add(Component.literal("")); // Blank line

        // Only positive stats get a line, so a zero or negative stat is left out of the tooltip.
        if (total.getAttackDamage() > 0) {
            tooltip.add(Component.translatable("tooltip.intelligentvillagers.hero.attack_damage",
                    total.getAttackDamage()).withColor(0xFF5555));
        }
        if (total.getDefense() > 0) {
            tooltip.add(Component.translatable("tooltip.intelligentvillagers.hero.defense",
                    total.getDefense()).withColor(0x5555FF));
        }
        if (total.getMaxHealth() > 0) {
            tooltip.add(Component.translatable("tooltip.intelligentvillagers.hero.health",
                    total.getMaxHealth()).withColor(0xFF5555));
        }

        // Sockets
        if (!sockets.isEmpty()) {
            tooltip.add(Component.literal("")); // Blank line
            // The counts are passed as arguments in the order filled, then total, for example 2
            // and 3.
            tooltip.add(Component.translatable("tooltip.intelligentvillagers.hero.sockets",
                    getFilledSocketCount(), sockets.size()).withColor(0xFFAA00));
        }

        // Lore
        if (!loreText.isEmpty()) {
            tooltip.add(Component.literal("")); // Blank line
            tooltip.add(Component.literal("\"" + loreText + "\"").withColor(0xAA00AA));
        }

        return tooltip;
    }

    /**
     * Represents a socket slot that can hold a gem.
     */
    public static class SocketSlot {
        /**
         * The occupied flag is stored separately from gemType; save and load key off this flag.
         */
        private boolean occupied;
        private GemType gemType;
        private int gemTier;

        public SocketSlot() {
            this.occupied = false;
            this.gemType = null;
            this.gemTier = 0;
        }

        public void insertGem(GemType gemType, int gemTier) {
            this.occupied = true;
            this.gemType = gemType;
            // For example, a tier of 7 becomes 5, and a tier of 0 or -3 becomes 1.
            this.gemTier = Math.max(1, Math.min(5, gemTier)); // Clamp to 1-5
        }

        public void removeGem() {
            this.occupied = false;
            this.gemType = null;
            this.gemTier = 0;
        }

        public boolean isOccupied() { return occupied; }
        public GemType getGemType() { return gemType; }
        public int getGemTier() { return gemTier; }

        public EquipmentStats getGemStats() {
            // An empty socket yields a new empty stats object, so callers can add it without a
            // null check.
            if (!occupied || gemType == null) {
                return new EquipmentStats();
            }
            return gemType.getStats(gemTier);
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Occupied", occupied);
            // The gem type and tier are written only for a filled socket, which matches load
            // reading them only when Occupied is true.
            if (occupied && gemType != null) {
                tag.putInt("GemType", gemType.ordinal());
                tag.putInt("GemTier", gemTier);
            }
            return tag;
        }

        public static SocketSlot load(CompoundTag tag) {
            SocketSlot socket = new SocketSlot();
            socket.occupied = tag.getBoolean("Occupied");
            if (socket.occupied) {
                // The gem type is decoded by ordinal, as in save. An out-of-range value throws.
                socket.gemType = GemType.values()[tag.getInt("GemType")];
                // The tier is taken as stored, without the 1-5 clamp that insertGem applies.
                socket.gemTier = tag.getInt("GemTier");
            }
            return socket;
        }
    }
}
