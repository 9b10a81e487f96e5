/*
 * Opens a farmer entity's equipment and inventory beside the player's inventory. On the server,
 * the six equipment slots are backed by a container that forwards every read and write to the
 * entity found by id, so edits apply to the entity as they happen. A farmer's own inventory backs
 * the last 27 slots. On the client, both containers are plain local storage filled by slot sync.
 * On close, removed() writes copies of the equipment back to the entity.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.FarmerEntity;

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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FarmerMenu extends AbstractContainerMenu {
    public final int entityId;
    public long ticks = 0, cooldown = 0;
    public long a = 0, b = 0;
    public boolean water = true, active = false;
    /**
     * Maps container index to the entity's slot. The index order matches the equipment slots added
     * in the constructor.
     */
    private static final EquipmentSlot[] EQUIP_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    /**
     * Set only on the server when the id resolves to a living entity. While it is null, equip
     * behaves as an ordinary SimpleContainer.
     */
    private LivingEntity wearer;
    private final SimpleContainer equip = new SimpleContainer(6) {
        @Override public ItemStack getItem(int slot) {
            return wearer != null ? wearer.getItemBySlot(EQUIP_SLOTS[slot]) : super.getItem(slot);
        }
        @Override public void setItem(int slot, ItemStack stack) {
            if (wearer != null) wearer.setItemSlot(EQUIP_SLOTS[slot], stack); else super.setItem(slot, stack);
        }
        // Splits the entity's own stack in place and writes the remainder back. For example, 10
        // items with amount 3 leaves 7 in the slot and returns 3. Taking 1 of 1 leaves a count of
        // 0, which counts as empty, so EMPTY is written.
        @Override public ItemStack removeItem(int slot, int amount) {
            if (wearer == null) return super.removeItem(slot, amount);
            ItemStack current = getItem(slot);
            ItemStack taken = current.isEmpty() ? ItemStack.EMPTY : current.split(amount);
            setItem(slot, current.isEmpty() ? ItemStack.EMPTY : current);
            return taken;
        }
        // Hands back the entity's stack object and clears the entity's slot.
        @Override public ItemStack removeItemNoUpdate(int slot) {
            if (wearer == null) return super.removeItemNoUpdate(slot);
            ItemStack current = getItem(slot);
            setItem(slot, ItemStack.EMPTY);
            return current;
        }
    };
    /**
     * Detached 27-slot storage unless the entity is a FarmerEntity; in that case the farmer's own
     * inventory is bound and edited directly.
     */
    private Container entityInventory;

    public FarmerMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.FARMER.get(), id);
        this.entityId = entityId;
        this.entityInventory = new SimpleContainer(27);

        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                // Equipment slots read and write the entity directly, so edits to them are live.
                this.wearer = living;
                // A living entity that is not a FarmerEntity still gets live equipment slots, but
                // keeps the detached 27-slot container.
                if (entity instanceof FarmerEntity farmer) {
                    this.entityInventory = farmer.getInventory();
                }
            }
        }

        // Menu slots 0-26 hold player inventory indices 9-35, and slots 27-35 hold the hotbar 0-8.
        // Equipment follows at 36-41 and the entity inventory at 42-68.
        int invX = 9, invY = 83;
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                this.addSlot(new Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
        for (int col = 0; col < 9; ++col)
            this.addSlot(new Slot(inv, col, invX + col * 18, 140));

        // The armor slots accept only armor for their own piece. The hand slots at 40 and 41,
        // shifted 22 pixels right, accept any stack.
        int equipX = 349, equipY = 19;
        this.addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
        this.addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        this.addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        this.addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        this.addSlot(new Slot(equip, 4, equipX + 22, equipY + 72));
        this.addSlot(new Slot(equip, 5, equipX + 22, equipY + 90));

        // Entity inventory (27 slots)
        int entityInvX = 349, entityInvY = 129;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(entityInventory, col + row * 9, entityInvX + col * 18, entityInvY + row * 18));
            }
        }
    }

    /**
     * Reads the entity id VarInt from the open packet, falling back to -1 when the buffer is null,
     * empty or too short.
     */
    public static FarmerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int eid;
        try { eid = (buf != null && buf.readableBytes() > 0) ? buf.readVarInt() : -1; } catch (IndexOutOfBoundsException ex) { eid = -1; }
        return new FarmerMenu(id, inv, eid);
    }

    /**
     * Rewrites the entity's six slots on close with copies of what the equipment slots show, which
     * on the server are the entity's current items; if the farmer is gone, nothing is written.
     */
    @Override public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            Entity entity = (player.level() instanceof ServerLevel s) ? s.getEntity(entityId) : null;
            if (entity instanceof LivingEntity living) {
                living.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
                living.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
                living.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
                living.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
                living.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
                living.setItemInHand(InteractionHand.OFF_HAND, equip.getItem(5).copy());
            }
        }
    }

    /**
     * The menu stays open while the entity exists, is alive and is within 8 blocks, since 64 is 8
     * squared.
     */
    @Override public boolean stillValid(Player player) {
        Entity entity = player.level().getEntity(entityId);
        return entity != null && entity.isAlive() && player.distanceToSqr(entity) <= 64.0D;
    }
    /**
     * Returns EMPTY for every index, so shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * Placement accepts only an ArmorItem whose equipment slot matches this slot's type.
     */
    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) { super(container, index, x, y); this.type = type; }
        @Override public boolean mayPlace(ItemStack stack) {
            Item item = stack.getItem();
            return item instanceof ArmorItem armor && armor.getEquipmentSlot() == type;
        }
    }
}
