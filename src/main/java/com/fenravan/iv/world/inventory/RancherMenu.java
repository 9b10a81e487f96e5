/*
 * Defines a menu for editing a living entity's equipment and, for a RancherEntity, its 27-slot
 * inventory next to the player's inventory. The pos constructors add only one data slot, no item
 * slots, and set entityId to -1. The entityId constructor builds 69 slots in order: player
 * inventory 0-35, equipment 36-41, entity inventory 42-68. On the server, a living entity's
 * equipment is wrapped in a LiveEquipmentContainer that writes straight to the entity. Otherwise
 * equip stays detached, and removed copies it onto the entity if the id then resolves to a
 * LivingEntity. stillValid checks the entity when entityId is 0 or more, and the block otherwise.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class RancherMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    public final int entityId;
    public boolean isActive = false;
    public String rancherId = "";
    /**
     * The server replaces this with a LiveEquipmentContainer when the entity resolves. Otherwise
     * it stays a detached copy.
     */
    private Container equip = new SimpleContainer(6); // [HEAD, CHEST, LEGS, FEET, MAINHAND, OFFHAND]
    /**
     * True means slot edits already reach the entity, so removed skips the copy-back.
     */
    private boolean liveEquipment = false;
    /**
     * Starts as an empty 27-slot placeholder. It is swapped for the rancher's own inventory on the
     * server, so slot edits reach that container.
     */
    private Container entityInventory;
    private final ContainerData data;

    public RancherMenu(int id, Inventory inv, BlockPos pos) {
        this(id, inv, pos, new SimpleContainerData(1));
    }

    public RancherMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.RANCHER.get(), id);
        this.pos = pos;
        // A value of -1 sends stillValid down the block-entity branch.
        this.entityId = -1;
        this.data = data;
        this.entityInventory = new SimpleContainer(27);
        // This constructor adds no item slots, only the single data entry.
        addDataSlots(data);
    }

    public RancherMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.RANCHER.get(), id);
        this.pos = BlockPos.ZERO;
        this.entityId = entityId;
        this.data = new SimpleContainerData(1);
        this.entityInventory = new SimpleContainer(27);

        // The client keeps the placeholder containers. Their slot contents arrive through the
        // menu's normal slot synchronisation.
        if (!inv.player.level().isClientSide) {
            if (inv.player.level() instanceof ServerLevel sl) {
                Entity entity = sl.getEntity(entityId);
                if (entity instanceof LivingEntity living) {
                    equip = new LiveEquipmentContainer(living);
                    liveEquipment = true;
                    if (entity instanceof RancherEntity rancherEntity) {
                        entityInventory = rancherEntity.getInventory();
                    }
                }
            }
        }

        // --- Player Inventory ---
        int invX = 9;
        int invY = 83;

        // Player Main Inventory (27 slots)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9-35 hold the main grid. For example, row 1 col 2 maps
                // to index 2+9+9=20, drawn at x=45, y=101.
                addSlot(new Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
            }
        }
        // Player Hotbar (9 slots)
        for (int col = 0; col < 9; col++) {
            // Inventory indices 0-8 become menu slots 27-35. They sit at y=140, 3 pixels below the
            // last main row at 119+18.
            addSlot(new Slot(inv, col, invX + col * 18, 140));
        }

        // --- Equipment Slots (right panel) ---
        int equipX = 349;
        int equipY = 19;
        // Menu slots 36-39 accept only armor that matches each slot's equipment type.
        addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY,      EquipmentSlot.HEAD));
        addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        // The hand slots, menu slots 40 and 41, accept any item.
        addSlot(new Slot(equip, 4, equipX + 22, equipY + 72)); // MAINHAND
        addSlot(new Slot(equip, 5, equipX + 22, equipY + 90)); // OFFHAND

        // --- Entity Inventory (27 slots, right panel) ---
        int entityInvX = 349;
        int entityInvY = 129;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Entity inventory indices 0-26 map to menu slots 42-68.
                addSlot(new Slot(entityInventory, col + row * 9, entityInvX + col * 18, entityInvY + row * 18));
            }
        }
    }

    public static RancherMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int entityId;
        try {
            // An empty or short buffer yields -1, which makes stillValid check a rancher block at
            // BlockPos.ZERO.
            entityId = (buf != null && buf.readableBytes() > 0) ? buf.readVarInt() : -1;
        } catch (IndexOutOfBoundsException e) {
            entityId = -1;
        }
        return new RancherMenu(id, inv, entityId);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The copy-back runs only on the server and only for a detached container. The copies keep
        // the entity from sharing stack objects with equip.
        if (!liveEquipment && !player.level().isClientSide && player.level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                living.setItemSlot(EquipmentSlot.HEAD,     equip.getItem(0).copy());
                living.setItemSlot(EquipmentSlot.CHEST,    equip.getItem(1).copy());
                living.setItemSlot(EquipmentSlot.LEGS,     equip.getItem(2).copy());
                living.setItemSlot(EquipmentSlot.FEET,     equip.getItem(3).copy());
                living.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
                living.setItemInHand(InteractionHand.OFF_HAND,  equip.getItem(5).copy());
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        if (!(player.level() instanceof ServerLevel sl)) return false;
        // Only a living RancherEntity within 8 blocks (64 = 8 squared) keeps this branch true.
        if (entityId >= 0) {
            Entity entity = sl.getEntity(entityId);
            return entity instanceof RancherEntity r && r.isAlive()
                    && player.distanceToSqr(r) <= 64.0;
        }
        return sl.getBlockEntity(pos) instanceof RancherBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click is disabled, so items move only by direct clicks.
        return ItemStack.EMPTY;
    }

    public int getUpgradeLevel() { return data.get(0); }
    public BlockPos getBlockPos() { return pos; }

    /**
     * Accepts only an ArmorItem whose equipment slot equals type. Every other item is rejected.
     */
    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;

        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) {
            super(container, index, x, y);
            this.type = type;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (stack.getItem() instanceof ArmorItem armor) {
                return armor.getEquipmentSlot() == type;
            }
            return false;
        }
    }

    /**
     * Extends SimpleContainer but ignores its own storage. Every read and write goes to the
     * entity's equipment, with indices following SLOTS.
     */
    public static final class LiveEquipmentContainer extends SimpleContainer {
        private static final EquipmentSlot[] SLOTS = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET,
                EquipmentSlot.MAINHAND,
                EquipmentSlot.OFFHAND
        };

        private final LivingEntity entity;

        public LiveEquipmentContainer(LivingEntity entity) {
            super(SLOTS.length);
            this.entity = entity;
        }

        @Override
        public ItemStack getItem(int index) {
            // An index outside 0-5 reads as EMPTY instead of throwing.
            return index >= 0 && index < SLOTS.length ? entity.getItemBySlot(SLOTS[index]) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int index, int count) {
            if (index < 0 || index >= SLOTS.length || count <= 0) {
                return ItemStack.EMPTY;
            }
            // The copy is split, then the remainder is written back. For example, 16 torches in
            // slot 4 with count 10 returns 10 and leaves 6 on the entity.
            ItemStack stack = getItem(index).copy();
            ItemStack removed = stack.split(count);
            setItem(index, stack);
            return removed;
        }

        @Override
        public ItemStack removeItemNoUpdate(int index) {
            if (index < 0 || index >= SLOTS.length) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = getItem(index).copy();
            setItem(index, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int index, ItemStack stack) {
            if (index < 0 || index >= SLOTS.length) {
                return;
            }
            // A null stack is stored as EMPTY.
            entity.setItemSlot(SLOTS[index], stack == null ? ItemStack.EMPTY : stack);
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < SLOTS.length; i++) {
                if (!getItem(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < SLOTS.length; i++) {
                setItem(i, ItemStack.EMPTY);
            }
        }

        @Override
        public boolean stillValid(Player player) {
            // Requires the entity to be alive and within 8 blocks of the player.
            return entity.isAlive() && player.distanceToSqr(entity) <= 64.0;
        }
    }
}
