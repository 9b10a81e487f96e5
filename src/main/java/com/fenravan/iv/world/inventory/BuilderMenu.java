/*
 * Lets a player edit a living entity's armor and held items and, for a BuilderEntity, its 27-slot
 * inventory. On the server the equipment slots are bound to a RancherMenu.LiveEquipmentContainer
 * for the entity, and a listener pushes every change through writeEquip. On the client the same 69
 * slots are built on empty containers and filled by menu sync. The opening buffer supplies the
 * entity id, and stillValid ends the session once the target is not a BuilderEntity or is more
 * than eight blocks away.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.BuilderEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class BuilderMenu extends AbstractContainerMenu {

    public final int entityId;
    public long a = 0L;
    public long b = 0L;
    public long t = 0L;
    public long h = 0L;
    public boolean active = false;
    public boolean followMode = false;

    /**
     * Not final because the server swaps in the entity-backed container. The swap must happen
     * before the slots below are built, since each Slot keeps the container it was created with.
     */
    private SimpleContainer equip = new SimpleContainer(6);
    private Container entityInventory;

    public BuilderMenu(int id, Inventory inv, int targetEntityId) {
        super(ModMenus.BUILDER.get(), id);
        this.entityId = targetEntityId;

        // Stays a blank 27-slot container on the client or when the target is not a BuilderEntity,
        // which keeps the slot counts equal on both sides.
        this.entityInventory = new SimpleContainer(27);

        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel level) {
            Entity e = level.getEntity(targetEntityId);
            if (e instanceof LivingEntity le) {
                // Equipment slots read and write the entity's own gear, so every menu open on it
                // shows the same items; each edit is also written back at once and again when the
                // menu closes.
                this.equip = new RancherMenu.LiveEquipmentContainer(le);
                // The listener captures le, so every write goes to this entity object for the
                // menu's lifetime.
                this.equip.addListener(c -> writeEquip(le));

                if (e instanceof BuilderEntity builder) {
                    this.entityInventory = builder.getInventory();
                }
            }
        }

        // Player main inventory fills menu slots 0 to 26 and the hotbar fills 27 to 35; for
        // example, row 2, column 8 is inventory index 35 at (153, 119).
        final int slotSize = 18;
        int invX = 9;
        int invY = 83;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(inv, c + r * 9 + 9, invX + c * slotSize, invY + r * slotSize));
        for (int c = 0; c < 9; c++)
            this.addSlot(new Slot(inv, c, invX + c * slotSize, 140));

        // Equipment Slots
        int equipX = 9 + 168 + 172; // Constant X for all equipment slots
        int equipY = 19;

        // Menu slots 36 to 39 take armor, 18 pixels apart from y 19 to 73; slots 40 and 41 are the
        // main and off hand at x 371.
        this.addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
        this.addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        this.addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        this.addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));

        // Main & Offhand
        this.addSlot(new Slot(equip, 4, equipX + 22, equipY + 72));
        this.addSlot(new Slot(equip, 5, equipX + 22, equipY + 90));

        // Entity Inventory (Worker's Storage)
        int entityInvX = 9 + 168 + 172;
        int entityInvY = 129;
        // These become menu slots 42 to 68.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(entityInventory, c + r * 9, entityInvX + c * slotSize, entityInvY + r * slotSize));
    }

    /**
     * An absent, empty or truncated buffer gives id -1, for which stillValid returns false.
     */
    public static BuilderMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int eid;
        try {
            eid = (buf == null || buf.readableBytes() <= 0) ? -1 : buf.readVarInt();
        } catch (IndexOutOfBoundsException ex) {
            eid = -1;
        }
        return new BuilderMenu(id, inv, eid);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // This runs without a stillValid check, so the slots are written back at any distance while
        // the entity still exists.
        if (!player.level().isClientSide && player.level() instanceof ServerLevel level) {
            Entity e = level.getEntity(entityId);
            if (e instanceof LivingEntity le) {
                writeEquip(le);
            }
        }
    }

    /**
     * Copies out of the container so the entity gets its own stack objects; the index order must
     * match the constructor's slot order.
     */
    private void writeEquip(LivingEntity le) {
        le.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
        le.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
        le.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
        le.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
        le.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
        le.setItemInHand(InteractionHand.OFF_HAND, equip.getItem(5).copy());
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is a squared distance, which allows eight blocks.
        if (player == null || this.entityId < 0) return false;
        Entity e = player.level().getEntity(this.entityId);
        return (e instanceof BuilderEntity) && (e.distanceToSqr(player) <= 64.0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) {
            super(container, index, x, y);
            this.type = type;
        }
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only armor made for this exact piece is accepted; non-armor items and armor made for
            // other pieces are refused.
            if (stack.getItem() instanceof ArmorItem armor) {
                return armor.getEquipmentSlot() == this.type;
            }
            return false;
        }
    }
}
