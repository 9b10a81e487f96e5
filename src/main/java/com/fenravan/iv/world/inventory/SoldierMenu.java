/*
 * Lets a player view and change a soldier's six equipment slots and 27-slot inventory beside their
 * own inventory. It also exposes eleven synced values for commands, formation, hunger and
 * guarding. Menu slots are laid out in a fixed order: player inventory 0 to 35, equipment 36 to
 * 41, entity inventory 42 to 68, which shift-click relies on. On the server, the constructor fills
 * the equipment container from the entity, and for an owner it binds that container to the entity,
 * pushing each change back through writeEquip. stillValid and removed both limit server-side edits
 * to the owner.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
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

public class SoldierMenu extends AbstractContainerMenu {
	/**
	 * A negative id means no entity, and stillValid then returns false.
	 */
	public final int entityId;
	private static final int PLAYER_INV_START = 0;  // Player main inventory
	private static final int PLAYER_INV_END = 36;   // 27 main + 9 hotbar
	private static final int EQUIP_START = 36;      // head, chest, legs, feet, hand0, hand1
	private static final int EQUIP_END = 42;
	private static final int ENTITY_INV_START = 42; // Entity inventory (27 slots)
	private static final int ENTITY_INV_END = 69;
	/**
	 * Holds copies of the entity's gear by default; for an owner it is replaced with a container
	 * bound to the entity.
	 */
	private SimpleContainer equip = new SimpleContainer(6);
	private Container entityInventory; // Will be set from entity if it's a BaseSoldierEntity
	private final ContainerData data;
	public SoldierMenu(int id, Inventory inv, int entityId) { this(id, inv, entityId, new SimpleContainerData(11)); }
	public SoldierMenu(int id, Inventory inv, int entityId, ContainerData data) {
		super(ModMenus.SOLDIER.get(), id);
		this.entityId = entityId;
		this.data = data;
		// Client doesn't have access to server entity inventory, use empty container
		this.entityInventory = new SimpleContainer(27);
		this.addDataSlots(data);
		// sync initial equipment from entity if server-side
		if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel sl) {
			// The swap below must happen before the slots are added, because each Slot keeps the
			// container it was built with.
			var e = sl.getEntity(entityId);
			if (e instanceof LivingEntity le) {
				equip.setItem(0, le.getItemBySlot(EquipmentSlot.HEAD).copy());
				equip.setItem(1, le.getItemBySlot(EquipmentSlot.CHEST).copy());
				equip.setItem(2, le.getItemBySlot(EquipmentSlot.LEGS).copy());
				equip.setItem(3, le.getItemBySlot(EquipmentSlot.FEET).copy());
				equip.setItem(4, le.getMainHandItem().copy());
				equip.setItem(5, le.getOffhandItem().copy());
				// The owner's slots read and write the soldier's own gear, so they follow its weapon
				// swaps; edits also reach the entity at once, as removed() would write them.
				if (!(e instanceof BaseSoldierEntity s) || inv.player.getUUID().equals(s.getOwnerUUID())) {
					equip = new RancherMenu.LiveEquipmentContainer(le);
					// Any change in the bound container writes all six items back onto the entity
					// at once.
					equip.addListener(c -> writeEquip(le));
				}
				// Get the entity's inventory if it's a BaseSoldierEntity
				if (e instanceof BaseSoldierEntity soldier) {
					this.entityInventory = soldier.getInventory();
					// Sync hunger level to ContainerData for client display
					data.set(6, soldier.getHungerLevel());
				}
			}
		}
		// Player inventory
		int invX = 9, invY = 83;
		// Added first so they take menu indices 0 to 35: three main rows from inventory index 9,
		// then the hotbar from 0.
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, c + r * 9 + 9, invX + c * 18, invY + r * 18));
		for (int c = 0; c < 9; c++)
			addSlot(new Slot(inv, c, invX + c * 18, 140));
		// Equipment slots (6 slots total)
		int equipX = 349, equipY = 19;
		// Slots 36 to 39 take only matching armor; slots 40 and 41, the hands, take any item.
		addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
		addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
		addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
		addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
		// Main hand slot
		addSlot(new Slot(equip, 4, equipX + 22, equipY + 72));
		// Off hand slot
		addSlot(new Slot(equip, 5, equipX + 22, equipY + 90));
		
		// Entity inventory slots (3 rows of 9 = 27 slots)
		int entityInvX = 349, entityInvY = 129;
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(entityInventory, c + r * 9, entityInvX + c * 18, entityInvY + r * 18));
	}
	public static SoldierMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
		int eid;
		try {
			// The id is read as a VarInt; an empty, null or truncated buffer gives -1.
			eid = (buf != null && buf.readableBytes() > 0) ? buf.readVarInt() : -1;
		} catch (IndexOutOfBoundsException ex) {
			eid = -1;
		}
		return new SoldierMenu(id, inv, eid);
	}
	@Override
	public boolean stillValid(Player p) {
		if (entityId < 0 || p.level() == null)
			return false;
		var e = p.level().getEntity(entityId);
		if (!(e instanceof LivingEntity le) || !le.isAlive())
			return false;
		// More than 64 squared, which is 8 blocks, closes the menu.
		if (p.distanceToSqr(le) > 8 * 8)
			return false;
		// Server-side: check if player is the owner
		if (!p.level().isClientSide && e instanceof BaseSoldierEntity soldier) {
			UUID ownerUUID = soldier.getOwnerUUID();
			return ownerUUID != null && ownerUUID.equals(p.getUUID());
		}
		return true;
	}
	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		ItemStack itemstack = ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (slot != null && slot.hasItem()) {
			final ItemStack stack = slot.getItem();
			itemstack = stack.copy();
			
			// Shift-click from equipment or entity inventory to player inventory
			if (index >= EQUIP_START && index < ENTITY_INV_END) {
				if (!moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true))
					return ItemStack.EMPTY;
			}
			// Shift-click from player inventory: armor slot first, then hands, then entity inventory
			else {
				if (stack.getItem() instanceof ArmorItem a) {
					int i = switch (a.getEquipmentSlot()) {
						case HEAD -> 0;
						case CHEST -> 1;
						case LEGS -> 2;
						case FEET -> 3;
						default -> -1;
					};
					// A helmet shift-clicked from the player inventory maps to i 0 and goes to
					// slot 36 only if that slot is empty.
					if (i >= 0 && slots.get(EQUIP_START + i).getItem().isEmpty()) {
						moveItemStackTo(stack, EQUIP_START + i, EQUIP_START + i + 1, false);
					}
				}
				if (!stack.isEmpty()) {
					// Index 40 is the main hand and 41 the off hand, so leftovers try both hands
					// before the entity inventory.
					moveItemStackTo(stack, 40, EQUIP_END, false);
				}
				if (!stack.isEmpty() && !moveItemStackTo(stack, ENTITY_INV_START, ENTITY_INV_END, false)) {
					return ItemStack.EMPTY;
				}
			}
			
			// An emptied source is cleared explicitly; a partly moved one is only marked changed.
			if (stack.isEmpty()) {
				slot.set(ItemStack.EMPTY);
			} else {
				slot.setChanged();
			}
		}
		return itemstack;
	}
	@Override
	public void removed(Player p) {
		// Equipment is written back on each change and again when the menu closes.
		super.removed(p);
		if (!p.level().isClientSide && p.level() instanceof ServerLevel sl) {
			var e = sl.getEntity(entityId);
			if (e instanceof LivingEntity le) {
				// A non-owner's edits went only into copies of the gear, so they are dropped here.
				if (e instanceof BaseSoldierEntity soldier) {
					UUID ownerUUID = soldier.getOwnerUUID();
					if (ownerUUID == null || !ownerUUID.equals(p.getUUID()))
						return;
				}
				writeEquip(le);
			}
		}
	}
	/**
	 * Equipment indices 0 to 5 map to head, chest, legs, feet, main hand and off hand. Each item
	 * is copied so the entity and the container never share a stack.
	 */
	private void writeEquip(LivingEntity le) {
		le.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
		le.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
		le.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
		le.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
		le.setItemSlot(EquipmentSlot.MAINHAND, equip.getItem(4).copy());
		le.setItemSlot(EquipmentSlot.OFFHAND, equip.getItem(5).copy());
	}
	private static class ArmorOnlySlot extends Slot {
		private final EquipmentSlot type;
		public ArmorOnlySlot(Container cont, int index, int x, int y, EquipmentSlot type) {
			super(cont, index, x, y);
			this.type = type;
		}
		@Override
		public boolean mayPlace(ItemStack stack) {
			// The item must be armor and its equipment slot must match this slot's type; boots
			// fail a HEAD slot.
			return stack.getItem() instanceof ArmorItem a && a.getEquipmentSlot() == type;
		}
	}
	// Data getters (guard-safe)
	public boolean isUnderCommand() { return data.get(0) != 0; }
	public boolean isFollow() { return data.get(1) != 0; }
	public int formationIdx() { return data.get(2); }
	public int circleRadius100() { return data.get(3); }
	public int lineSpacing100() { return data.get(4); }
	public int behaviorIdx() { return data.get(5); }
	/**
	 * Each guard reports a default when the supplied data has too few entries: hunger 20, guard
	 * wander 100, guard radius 160, and false for the flags.
	 */
	public int getHungerLevel() { return data.getCount() > 6 ? data.get(6) : 20; }
	public boolean isGuarding() { return data.getCount() > 7 && data.get(7) != 0; }
	public boolean isGuardStanding() { return data.getCount() > 8 && data.get(8) != 0; }
	public int guardWanderRadius10() { return data.getCount() > 9 ? data.get(9) : 100; }
	public int guardTtsRadius10() { return data.getCount() > 10 ? data.get(10) : 160; }
}
