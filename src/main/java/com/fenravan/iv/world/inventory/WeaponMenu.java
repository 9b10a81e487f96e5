/*
 * Provides the menu for a weapon station, which can be a block entity at a position or an entity
 * with an ID, with one ammo slot above the player's inventory. Nine synced integers carry ammo,
 * HP, operator counts, weapon type and AAA mode to the client. There the getters read them, and
 * the ammo slot uses the type to pick the one item it accepts. On the server, each change to the
 * ammo container calls slotsChanged, which looks the station up again and loads as many items as
 * fit. Closing the menu loads what is left and returns the rest to the player.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class WeaponMenu extends AbstractContainerMenu {

    /**
     * Weapon type IDs as carried in data index 6; they key TYPE_TO_AMMO_ITEM below.
     */
    public static final int TYPE_AT_GUN      = 0;
    public static final int TYPE_BALLISTA    = 1;
    public static final int TYPE_BUNKER      = 2;
    public static final int TYPE_MG_NEST     = 3;
    public static final int TYPE_BREEZE      = 4;
    public static final int TYPE_IRON_DOME   = 5;
    public static final int TYPE_SCULK       = 6;
    public static final int TYPE_MORTAR      = 7;

    /** Map weapon type ID → the item accepted in the ammo slot (resolved lazily). */
    private static final Map<Integer, Supplier<Item>> TYPE_TO_AMMO_ITEM = Map.of(
        TYPE_AT_GUN,    () -> ModItems.STORM_CHARGE.get(),
        TYPE_BALLISTA,  () -> ModItems.BALLISTA_BOLT.get(),
        TYPE_MG_NEST,   () -> ModItems.EMPLACEMENT_BOLT.get(),
        TYPE_BREEZE,    () -> ModItems.BREEZE_QUIVER.get(),
        TYPE_IRON_DOME, () -> ModItems.STAR_DOME_STARS_ITEM.get(),
        TYPE_SCULK,     () -> ModItems.SCULK_MISSILE_ITEM.get(),
        TYPE_MORTAR,    () -> ModItems.MORTAR_SHELL.get()
    );

    public final BlockPos weaponPos;
    public final int weaponEntityId;
    /**
     * Holds nine values in the order createData writes them: ammo, max ammo, HP, max HP,
     * operators, max operators, weapon type, AAA flag and a zero in index 8.
     */
    private final ContainerData data;
    private final Container ammoSlot;
    /**
     * Kept so lookupStation and slotsChanged can reach the player's level.
     */
    private final Inventory playerInv;

    /** Network constructor. */
    public WeaponMenu(int containerId, Inventory inv, FriendlyByteBuf buf) {
        // Arguments are read left to right, so the position's eight bytes come before the varint
        // entity ID; a short buffer falls back to BlockPos.ZERO and 0, the values lookupStation
        // treats as absent.
        this(containerId, inv,
            buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO,
            buf != null && buf.readableBytes() >= 1 ? buf.readVarInt() : 0,
            new SimpleContainerData(9));
    }

    /** Block constructor. */
    public WeaponMenu(int containerId, Inventory inv, BlockPos pos, ContainerData data) {
        // Entity ID 0 marks a block-bound menu, so stillValid measures to the position.
        this(containerId, inv, pos, 0, data);
    }

    /** Entity constructor. */
    public WeaponMenu(int containerId, Inventory inv, int entityId, ContainerData data) {
        // BlockPos.ZERO marks an entity-bound menu, so lookupStation skips the block check.
        this(containerId, inv, BlockPos.ZERO, entityId, data);
    }

    private WeaponMenu(int containerId, Inventory inv, BlockPos pos, int entityId, ContainerData data) {
        super(ModMenus.WEAPON.get(), containerId);
        this.weaponPos      = pos;
        this.weaponEntityId = entityId;
        this.data           = data;
        this.playerInv      = inv;

        // Loads ammo into the station whenever the slot contents change
        this.ammoSlot = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                WeaponMenu.this.slotsChanged(this);
            }
        };

        // Registers the nine values for syncing, so the client getters see the server's numbers.
        addDataSlots(data);

        // Ammo insertion slot at center (80, 35).
        addSlot(new AmmoSlot(ammoSlot, 0, 80, 35, () -> getWeaponType()));

        // Player inventory rows + hotbar
        for (int row = 0; row < 3; row++) {
            // Main rows use container indices 9 to 35 as menu slots 1 to 27, and the hotbar
            // follows as menu slots 28 to 36, the range quickMoveStack relies on.
            for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, 8 + col * 18, 142));
    }

    // ── ContainerData factory ────────────────────────────────────────────────

    public static ContainerData createData(WeaponStation station) {
        // Takes a one-time snapshot of the station; within this class only slotsChanged writes
        // back later, and only to index 0.
        SimpleContainerData data = new SimpleContainerData(9);
        data.set(0, station.getAmmo());
        data.set(1, station.getMaxAmmo());
        data.set(2, station.getHP());
        data.set(3, station.getMaxHP());
        data.set(4, station.getOperatorCount());
        data.set(5, station.getMaxOperators());
        data.set(6, station.getWeaponTypeId());
        data.set(7, station.isAAAModeActive() ? 1 : 0);
        data.set(8, 0);
        return data;
    }

    public static ContainerData createDataFromBlockEntity(BlockEntity be) {
        if (be instanceof WeaponStation station) return createData(station);
        // A block entity that is not a station still gets nine zeroed values, so every data index
        // stays readable.
        return new SimpleContainerData(9);
    }

    // ── WeaponStation lookup ─────────────────────────────────────────────────

    /** Returns the WeaponStation at this menu's entity or position, or null if none is found. */
    private WeaponStation lookupStation() {
        // Returns null on any missing link rather than throwing, so callers need only a null
        // check.
        if (playerInv == null || playerInv.player == null) return null;
        var level = playerInv.player.level();
        if (level == null) return null;
        
        // First check entity
        if (weaponEntityId != 0) {
            Entity e = level.getEntity(weaponEntityId);
            if (e instanceof WeaponStation s) return s;
        }
        
        // Then check block
        if (!BlockPos.ZERO.equals(weaponPos)) {
            BlockEntity be = level.getBlockEntity(weaponPos);
            if (be instanceof WeaponStation s) return s;
        }
        return null;
    }

    // ── Ammo slot logic ──────────────────────────────────────────────────────

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container != ammoSlot) return;
        // Loading happens only on the server; the client sees the new count through data index 0.
        if (playerInv.player.level().isClientSide) return; // server-only

        WeaponStation station = lookupStation();
        if (station == null) return;

        ItemStack in = ammoSlot.getItem(0);
        if (in.isEmpty()) return;
        if (!station.acceptsItem(in)) return;

        // Example: max 100 and current 80 give free 20, so a slot holding 40 loads 20 and keeps
        // 20.
        int free = station.getMaxAmmo() - station.getAmmo();
        if (free <= 0) return;

        int take = Math.min(in.getCount(), free);
        if (take <= 0) return;

        station.addAmmo(take);
        // The slot's stack is shrunk in place, so whatever did not fit stays in the ammo slot.
        in.shrink(take);
        
        // Sync the updated ammo count back to the client so the UI reflects it
        data.set(0, station.getAmmo());
    }

    /** Returns unused ammo to the player when the menu closes. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player.level().isClientSide) return;

        // Whatever slotsChanged could not load is tried once more against the station, then goes
        // to the player's inventory, and is dropped in the world if the inventory cannot take it.
        ItemStack leftover = ammoSlot.getItem(0);
        if (leftover.isEmpty()) return;

        WeaponStation station = lookupStation();
        if (station != null && station.acceptsItem(leftover)) {
            int free = station.getMaxAmmo() - station.getAmmo();
            // Math.max turns a negative free count, from a station holding more than its maximum,
            // into take 0.
            int take = Math.min(leftover.getCount(), Math.max(0, free));
            if (take > 0) {
                station.addAmmo(take);
                leftover.shrink(take);
            }
        }

        if (!leftover.isEmpty() && !player.getInventory().add(leftover)) {
            player.drop(leftover, false);
        }
    }

    // ── Overrides ────────────────────────────────────────────────────────────

    @Override
    public boolean stillValid(Player player) {
        if (weaponEntityId != 0) {
            Entity e = player.level().getEntity(weaponEntityId);
            return e != null && player.distanceToSqr(e) <= 256.0;
        }
        // Entity-bound menus allow 16 blocks (256 is 16 squared); block-bound ones measure to the
        // block centre and allow 8 blocks (64 is 8 squared).
        return player.distanceToSqr(weaponPos.getX() + 0.5, weaponPos.getY() + 0.5, weaponPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            // From the ammo slot, items go to menu slots 1 to 36, filled from the hotbar end; from
            // any player slot they go only into slot 0, where AmmoSlot.mayPlace filters them.
            if (index == 0) {
                if (!this.moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY;
            } else {
                if (!this.moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
            }
            // Clearing or marking the source slot reaches the container's setChanged, which for
            // the ammo slot runs the loading in slotsChanged.
            if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        }
        return result;
    }

    // ── Data accessors ───────────────────────────────────────────────────────

    public int getAmmo()         { return data.get(0); }
    public int getMaxAmmo()      { return data.get(1); }
    public int getHP()           { return data.get(2); }
    public int getMaxHP()        { return data.get(3); }
    public int getOperatorCount(){ return data.get(4); }
    public int getMaxOperators() { return data.get(5); }
    /**
     * Read from synced data, so on the client it is whatever the server last sent.
     */
    public int getWeaponType()   { return data.get(6); }
    public boolean isAAAMode()   { return data.get(7) == 1; }

    // ── AmmoSlot inner class ─────────────────────────────────────────────────

    private static class AmmoSlot extends Slot {
        /**
         * Reads the weapon type at each check rather than once, since the synced value can arrive
         * after the slot is built.
         */
        private final Supplier<Integer> weaponTypeGetter;

        public AmmoSlot(Container container, int index, int x, int y, Supplier<Integer> weaponTypeGetter) {
            super(container, index, x, y);
            this.weaponTypeGetter = weaponTypeGetter;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (stack.isEmpty()) return false;
            // Looks up the ammo item for the current type; an unknown type, or a supplier that
            // throws or returns null, rejects the stack.
            Supplier<Item> supplier = WeaponMenu.TYPE_TO_AMMO_ITEM.get(weaponTypeGetter.get());
            if (supplier == null) return false;
            Item expected;
            try {
                expected = supplier.get();
            } catch (Exception e) {
                return false;
            }
            return expected != null && stack.is(expected);
        }

        /**
         * Caps the ammo slot at 64 items per stack.
         */
        @Override public int getMaxStackSize() { return 64; }
    }
}
