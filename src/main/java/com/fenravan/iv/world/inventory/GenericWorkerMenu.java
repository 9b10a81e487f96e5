package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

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
import net.minecraft.world.item.ItemStack;

/**
 * Lets a player edit a living entity's armor and hands through six slots that, on the server, read
 * and write the entity's own gear.
 */
public class GenericWorkerMenu extends AbstractContainerMenu {
    public final int entityId;
    public String workerName = "Worker";
    public String workerJob = "";
    public boolean active = true;

    /**
     * Reads and writes the wearer's own gear, so every menu open on it shows the same items; each
     * edit is also written back to the entity at once, and again in removed().
     */
    private SimpleContainer equip = new SimpleContainer(6);
    // slots 0-3: head, chest, legs, feet; 4: main hand; 5: offhand
    private Container entityInventory;

    public GenericWorkerMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.GENERIC_WORKER.get(), id);
        this.entityId = entityId;
        // A 27-slot placeholder keeps the slot count at 36 + 6 + 27 = 69 on both sides. Only the
        // server swaps in a BaseWorkerEntity's own inventory.
        this.entityInventory = new SimpleContainer(27);

        // Only the server reads the entity here. The client's copy starts empty.
        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(entityId);
            if (e instanceof LivingEntity le) {
                equip = new RancherMenu.LiveEquipmentContainer(le);
                equip.addListener(c -> writeEquip(le));
                // Other living entities get their gear shown, but their inventory slots stay on
                // the unlinked placeholder.
                if (e instanceof BaseWorkerEntity worker) {
                    this.entityInventory = worker.getInventory();
                    // A custom name takes precedence over getWorkerName().
                    this.workerName = worker.hasCustomName() ? worker.getCustomName().getString()
                            : worker.getWorkerName();
                    this.workerJob = "";
                }
            }
        }

        int invX = 9;
        int invY = 83;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
        // Hotbar y = 83 + 57 = 140.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, invX + col * 18, invY + 57));

        // Equipment slots
        int equipX = 349, equipY = 19;
        addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
        addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        addSlot(new Slot(equip, 4, equipX + 22, equipY + 72));
        addSlot(new Slot(equip, 5, equipX + 22, equipY + 90));

        // Worker's inventory: 3 rows x 9 cols, below the equipment
        int entityInvX = 349, entityInvY = 129;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(entityInventory, col + row * 9,
                        entityInvX + col * 18, entityInvY + row * 18));
    }

    public static GenericWorkerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int entityId;
        try {
            // An empty or short buffer yields entity id -1.
            entityId = (buf != null && buf.readableBytes() > 0) ? buf.readVarInt() : -1;
        } catch (IndexOutOfBoundsException ex) {
            entityId = -1;
        }
        return new GenericWorkerMenu(id, inv, entityId);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Writes equip back onto the entity. If the id no longer finds a living entity, nothing is
        // written.
        if (!player.level().isClientSide && player.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(entityId);
            if (e instanceof LivingEntity le) {
                writeEquip(le);
            }
        }
    }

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
        Entity e = player.level().getEntity(entityId);
        // 64.0 is 8 blocks squared.
        return e != null && e.isAlive() && player.distanceToSqr(e) <= 64.0D;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing in this menu.
        return ItemStack.EMPTY;
    }

    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;

        public ArmorOnlySlot(Container cont, int index, int x, int y, EquipmentSlot type) {
            super(cont, index, x, y);
            this.type = type;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only an ArmorItem whose equipment slot matches this slot's type is accepted. Every
            // other item is refused.
            if (stack.getItem() instanceof ArmorItem armor) {
                return armor.getEquipmentSlot() == type;
            }
            return false;
        }
    }
}
