package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.TransporterEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for a transporter entity; it edits the entity's equipment through a temporary copy, written
 * back on every change, and its inventory directly.
 */
public class TransporterMenu extends AbstractContainerMenu {
    public final int entityId;
    public int selected = -1;
    public int routeCount = 0;
    public int tempSrc = 0;
    public int tempDst = 0;
    public boolean active = false;
    public long warehousePos = 0L;

    // Temporary inventory for equipment slots during menu - armor and weapons
    private final SimpleContainer equip = new SimpleContainer(6); // 4 armor + mainhand + offhand
    // Entity inventory for storing items
    private Container entityInventory;

    public TransporterMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.TRANSPORTER.get(), id);
        this.entityId = entityId;

        // Initialize entity inventory - will be populated when entity is found
        this.entityInventory = new SimpleContainer(27); // 3 rows of 9 slots

        // Sync equipment from TransporterEntity to temp container
        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel sl) {
            net.minecraft.world.entity.Entity ent = sl.getEntity(entityId);
            if (ent instanceof LivingEntity le) {
                // Copies are stored, and the listener below writes each edit to the entity at once.
                equip.setItem(0, le.getItemBySlot(EquipmentSlot.HEAD).copy());
                equip.setItem(1, le.getItemBySlot(EquipmentSlot.CHEST).copy());
                equip.setItem(2, le.getItemBySlot(EquipmentSlot.LEGS).copy());
                equip.setItem(3, le.getItemBySlot(EquipmentSlot.FEET).copy());
                equip.setItem(4, le.getMainHandItem().copy());
                equip.setItem(5, le.getOffhandItem().copy());
                equip.addListener(c -> writeEquip(le));

                // Initialize entity inventory for TransporterEntity
                if (ent instanceof TransporterEntity transporter) {
                    // The transporter's own container is used directly, so changes in these slots
                    // apply to the entity at once, with no write-back.
                    this.entityInventory = transporter.getInventory();
                }
            }
        }

        // Player inventory (3 rows)
        int invX = 9;
        int invY = 83;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Main inventory comes first: menu indices 0-26 map to inventory slots 9-35, and
                // the hotbar follows at 27-35.
                int index = col + row * 9 + 9;
                this.addSlot(new Slot(inv, index, invX + col * 18, invY + row * 18));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inv, col, invX + col * 18, 140));
        }

        // Equipment slots
        int equipX = 349;
        int equipY = 19;
        
        // Armor slots (Head, Chest, Legs, Feet) in vertical column
        this.addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
        this.addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        this.addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        this.addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        
        // Weapon slots (Main hand, Off hand) - separate column to the right
        this.addSlot(new Slot(equip, 4, equipX + 22, equipY + 72)); // Main hand
        this.addSlot(new Slot(equip, 5, equipX + 22, equipY + 90)); // Off hand - below main hand

        // Entity inventory (27 slots in 3 rows of 9) below the equipment slots
        int entityInvX = 349;
        int entityInvY = 129;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                int index = col + row * 9;
                this.addSlot(new Slot(entityInventory, index, entityInvX + col * 18, entityInvY + row * 18));
            }
        }
    }

    public static TransporterMenu fromNetwork(int id, Inventory inv, net.minecraft.network.FriendlyByteBuf buf) {
        int eid;
        try {
            // Only read entity ID if there are enough bytes remaining
            if (buf != null && buf.readableBytes() > 0) { 
                eid = buf.readVarInt(); 
            } else {
                eid = -1;
            }
        } catch (IndexOutOfBoundsException e) {
            eid = -1;
        }
        return new TransporterMenu(id, inv, eid);
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player p) {
        super.removed(p);
        // Equipment is written back whenever the entity still exists, even out of range.
        if (entityId < 0) return;
        if (!p.level().isClientSide && p.level() instanceof ServerLevel sl) {
            net.minecraft.world.entity.Entity ent = sl.getEntity(entityId);
            if (ent instanceof LivingEntity le) {
                // Copies go back to the entity, so the temporary container never shares stacks
                // with it.
                writeEquip(le);
            }
        }
    }

    /** All six slots are replaced, including with empty stacks. */
    private void writeEquip(LivingEntity le) {
        le.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
        le.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
        le.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
        le.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
        le.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
        le.setItemInHand(InteractionHand.OFF_HAND, equip.getItem(5).copy());
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player p) {
        // Entity ID -1 marks a failed network read and always makes the menu invalid.
        if (p == null || entityId < 0) return false;
        net.minecraft.world.entity.Entity ent = p.level().getEntity(entityId);
        // 64.0 is the squared distance, so the player must be within 8 blocks.
        return ent instanceof TransporterEntity && ent.distanceToSqr(p) <= 64.0D;
    }

    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player p, int idx) {
        return ItemStack.EMPTY;
    }

    // Custom slot that only accepts armor items for the corresponding armor slot
    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        
        public ArmorOnlySlot(net.minecraft.world.Container cont, int index, int x, int y, EquipmentSlot type) {
            super(cont, index, x, y);
            this.type = type;
        }
        
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only armor whose equipment slot matches this slot's type may be placed, so a helmet
            // cannot go in the chest slot.
            if (stack.getItem() instanceof ArmorItem armor) {
                return armor.getEquipmentSlot() == this.type;
            }
            return false;
        }
    }
}
