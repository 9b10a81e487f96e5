/*
 * Opens a firefighter's equipment and inventory beside the player's inventory and carries a
 * snapshot of its duty state. On the server, the six equipment slots hold copies of the entity's
 * worn and held items. A listener on that container calls writeEquip after each change, so the
 * entity receives fresh copies, and removed() writes them once more on close. A firefighter's own
 * inventory backs the last 27 slots. On the client, both containers start empty and are filled by
 * slot sync.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.FirefighterEntity;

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

public class FirefighterMenu extends AbstractContainerMenu {
    public final int entityId;
    /**
     * These three are read from the firefighter once, when the server builds the menu, and nothing
     * in this class refreshes them. On the client they keep these defaults.
     */
    public int firesExtinguished = 0;
    public boolean onDuty = true;
    public boolean fightingFire = false;
    private final SimpleContainer equip = new SimpleContainer(6);
    private Container entityInventory;

    public FirefighterMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.FIREFIGHTER.get(), id);
        this.entityId = entityId;
        this.entityInventory = new SimpleContainer(27);

        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                // These are copies; each edit is written back to the entity at once and again
                // when the menu closes.
                equip.setItem(0, living.getItemBySlot(EquipmentSlot.HEAD).copy());
                equip.setItem(1, living.getItemBySlot(EquipmentSlot.CHEST).copy());
                equip.setItem(2, living.getItemBySlot(EquipmentSlot.LEGS).copy());
                equip.setItem(3, living.getItemBySlot(EquipmentSlot.FEET).copy());
                equip.setItem(4, living.getMainHandItem().copy());
                equip.setItem(5, living.getOffhandItem().copy());
                // The listener is added after the six initial setItem calls so that filling the
                // container does not trigger writes. Any later change to the container rewrites
                // all six entity slots.
                equip.addListener(c -> writeEquip(living));
                // Other living entities keep the detached 27-slot container and the default duty
                // values.
                if (entity instanceof FirefighterEntity firefighter) {
                    this.entityInventory = firefighter.getInventory();
                    this.firesExtinguished = firefighter.getFiresExtinguished();
                    this.onDuty = firefighter.isOnDuty();
                    this.fightingFire = firefighter.isFightingFire();
                }
            }
        }

        // Menu slots 0-26 hold player inventory indices 9-35 and slots 27-35 the hotbar. Equipment
        // takes 36-41 and the entity inventory 42-68.
        int invX = 9, invY = 83;
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                this.addSlot(new Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
        for (int col = 0; col < 9; ++col)
            this.addSlot(new Slot(inv, col, invX + col * 18, 140));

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
    public static FirefighterMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int eid;
        try { eid = (buf != null && buf.readableBytes() > 0) ? buf.readVarInt() : -1; } catch (IndexOutOfBoundsException ex) { eid = -1; }
        return new FirefighterMenu(id, inv, eid);
    }

    /**
     * Finds the entity by id again at close. If it has left the level, nothing is written and the
     * stacks remain only in this menu's container.
     */
    @Override public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            Entity entity = (player.level() instanceof ServerLevel s) ? s.getEntity(entityId) : null;
            if (entity instanceof LivingEntity living) {
                writeEquip(living);
            }
        }
    }

    /**
     * Each stack is copied so the entity and this container never share an ItemStack object, and
     * later edits to one do not reach the other. The hands are set through setItemInHand.
     */
    private void writeEquip(LivingEntity living) {
        living.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
        living.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
        living.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
        living.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
        living.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
        living.setItemInHand(InteractionHand.OFF_HAND, equip.getItem(5).copy());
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
