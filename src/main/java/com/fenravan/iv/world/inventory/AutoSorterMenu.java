/*
 * On the server, loads a living entity's four armor pieces and two held items into a six-slot
 * container and, for an AutoSorterEntity, also exposes that entity's 27-slot inventory. The client
 * builds the same 69 slots on blank containers, so slot indices agree on both sides and the
 * server's contents arrive through menu sync. The entity id travels in the opening buffer and is
 * read by fromNetwork. stillValid keeps the menu open only while the target is an AutoSorterEntity
 * within eight blocks.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.AutoSorterEntity;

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

/**
 * Edits a living entity's gear through a detached six-slot copy that is written back on every
 * change and when the menu closes.
 */
public class AutoSorterMenu extends AbstractContainerMenu {

    /**
     * Network id of the target entity, or -1 when the opening buffer carried none; -1 makes
     * stillValid return false and makes removed return early.
     */
    public final int entityId;
    public boolean enabled = true;
    public long wh = 0L;

    /**
     * Index 0 to 3 hold head, chest, legs and feet, 4 the main hand and 5 the off hand; writeEquip
     * reads them in the same order.
     */
    private final SimpleContainer equip = new SimpleContainer(6);
    private Container entityInventory;

    public AutoSorterMenu(int id, Inventory inv, int targetEntityId) {
        super(ModMenus.AUTOSORTER.get(), id);
        this.entityId = targetEntityId;

        // Placeholder so the 27 entity-inventory slots exist on the client and for targets that
        // are not an AutoSorterEntity; without it the slot counts on the two sides would differ.
        this.entityInventory = new SimpleContainer(27);

        // Only the server looks the entity up, so on the client the equipment slots start empty
        // until sync fills them.
        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel level) {
            Entity e = level.getEntity(targetEntityId);
            if (e instanceof LivingEntity le) {
                // Copies, written to the entity on every change by the listener below and again
                // by removed.
                this.equip.setItem(0, le.getItemBySlot(EquipmentSlot.HEAD).copy());
                this.equip.setItem(1, le.getItemBySlot(EquipmentSlot.CHEST).copy());
                this.equip.setItem(2, le.getItemBySlot(EquipmentSlot.LEGS).copy());
                this.equip.setItem(3, le.getItemBySlot(EquipmentSlot.FEET).copy());
                this.equip.setItem(4, le.getMainHandItem().copy());
                this.equip.setItem(5, le.getOffhandItem().copy());
                // The listener captures le, so every write goes to this entity object for as long
                // as the menu lives.
                this.equip.addListener(c -> writeEquip(le));

                if (e instanceof AutoSorterEntity aw) {
                    this.entityInventory = aw.getInventory();
                }
            }
        }

        // Player inventory indices 9 to 35 become menu slots 0 to 26; for example, row 1, column 2
        // maps to index 20 at (45, 101). The hotbar, indices 0 to 8, follows as menu slots 27 to
        // 35 at y 140.
        final int slotSize = 18;
        int invX = 9;
        int invY = 83;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(inv, c + r * 9 + 9, invX + c * slotSize, invY + r * slotSize));
        for (int c = 0; c < 9; c++)
            this.addSlot(new Slot(inv, c, invX + c * slotSize, 140));

        // The equipment column sits at x 349 and holds menu slots 36 to 41. The armor slots are 18
        // pixels apart from y 19 to 73, and the two hand slots are shifted right to x 371 at y 91
        // and 109.
        int equipX = 9 + 168 + 172;
        int equipY = 19;
        this.addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
        this.addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        this.addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        this.addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        this.addSlot(new Slot(equip, 4, equipX + 22, equipY + 72));
        this.addSlot(new Slot(equip, 5, equipX + 22, equipY + 90));

        // The entity inventory becomes menu slots 42 to 68, in three rows of nine starting at y
        // 129.
        int entityInvX = 9 + 168 + 172;
        int entityInvY = 129;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(entityInventory, c + r * 9, entityInvX + c * slotSize, entityInvY + r * slotSize));
    }

    /**
     * A null or empty buffer gives -1, and so does a truncated var-int whose read throws.
     */
    public static AutoSorterMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int eid;
        try {
            eid = (buf == null || buf.readableBytes() <= 0) ? -1 : buf.readVarInt();
        } catch (IndexOutOfBoundsException ex) {
            eid = -1;
        }
        return new AutoSorterMenu(id, inv, eid);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Write-back is skipped when the entity is gone.
        if (this.entityId < 0) return;
        // Only the server writes back, and only when the id still resolves to a living entity.
        if (!player.level().isClientSide && player.level() instanceof ServerLevel level) {
            Entity e = level.getEntity(entityId);
            if (e instanceof LivingEntity le) {
                writeEquip(le);
            }
        }
    }

    /**
     * Each stack is copied, so the entity receives its own ItemStack objects rather than the
     * container's.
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
        // distanceToSqr is squared, so 64.0 allows eight blocks. Any target that is not an
        // AutoSorterEntity closes the menu, including other living entities whose gear was loaded.
        if (player == null || this.entityId < 0) return false;
        Entity e = player.level().getEntity(this.entityId);
        return (e instanceof AutoSorterEntity) && (e.distanceToSqr(player) <= 64.0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) {
            super(container, index, x, y);
            this.type = type;
        }
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only an ArmorItem made for this slot's piece is accepted; any other item, such as a
            // chestplate offered to the head slot, is refused.
            if (stack.getItem() instanceof ArmorItem armor) {
                return armor.getEquipmentSlot() == this.type;
            }
            return false;
        }
    }
}
