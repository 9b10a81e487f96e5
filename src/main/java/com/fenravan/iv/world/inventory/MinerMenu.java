package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MinerMenu extends AbstractContainerMenu {

	public final int entityId;
	public long start = 0L;
	/**
	 * Defaults used until synced values overwrite them.
	 */
	public int depth = 20, phase = 0, dir = 2, ladderFace = 4, palletSizeX = 5, palletSizeZ = 5;

	private final SimpleContainer equip;
	private final Container entityInventory;
	private MinerEntity minerEntity; // Store reference to entity for syncing

	public MinerMenu(int id, Inventory inv, int e) {
		super(ModMenus.MINER.get(), id);
		this.entityId = e;
		// Six slots: 0-3 head, chest, legs, feet; 4 main hand; 5 off hand. The same order is
		// written back in removed().
		this.equip = new SimpleContainer(6);

		// Only the server can look up the entity; the client gets empty placeholder containers of
		// the same sizes so slot counts match on both sides.
		if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel sl) {
			Entity ent = sl.getEntity(e);
			if (ent instanceof LivingEntity le) {
				// Copies, not the live stacks; each edit in the menu is written back to the entity
				// at once by the listener below, and again by removed().
				equip.setItem(0,le.getItemBySlot(EquipmentSlot.HEAD).copy());
				equip.setItem(1,le.getItemBySlot(EquipmentSlot.CHEST).copy());
				equip.setItem(2,le.getItemBySlot(EquipmentSlot.LEGS).copy());
				equip.setItem(3,le.getItemBySlot(EquipmentSlot.FEET).copy());
				equip.setItem(4,le.getMainHandItem().copy());
				equip.setItem(5,le.getOffhandItem().copy());
				equip.addListener(c -> writeEquip(le, c));
			}
			// Use the miner's own inventory container
			if (ent instanceof com.fenravan.iv.world.entity.MinerEntity miner) {
				this.minerEntity = miner;
				// Miner slots are bound to the entity's own container, so edits there apply at
				// once.
				this.entityInventory = miner.getInventory();
				// Log what we found when opening the menu
				StringBuilder invContents = new StringBuilder();
				for (int i = 0; i < entityInventory.getContainerSize(); i++) {
					ItemStack stack = entityInventory.getItem(i);
					if (!stack.isEmpty()) {
						net.minecraft.resources.ResourceLocation regName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
						invContents.append(String.format("[%d:%s x%d] ", i, regName, stack.getCount()));
					}
				}
				com.fenravan.iv.IntelligentVillagers.LOGGER.info(
					"MinerMenu OPENED: entityId={}, minerId={}, inventory={}",
					e, miner.getId(), invContents.length() > 0 ? invContents.toString() : "EMPTY"
				);
			} else {
				// Same 27-slot size as the client placeholder, so the slot count is always 36 + 6
				// + 27 = 69.
				this.entityInventory = new SimpleContainer(27);
				com.fenravan.iv.IntelligentVillagers.LOGGER.warn(
					"MinerMenu OPENED: entityId={} is NOT a MinerEntity!", e
				);
			}
		} else {
			// Client-side - create empty container
			this.entityInventory = new SimpleContainer(27);
		}

		// Player inventory slots (main inventory - 3 rows of 9)
		int invX = 9, invY = 83;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Slots 0..26 of the menu map to player inventory indices 9..35.
				this.addSlot(new net.minecraft.world.inventory.Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
			}
		}

		// Player inventory slots (hotbar)
		for (int col = 0; col < 9; col++)
			this.addSlot(new net.minecraft.world.inventory.Slot(inv, col, invX + col * 18, 140));

		// Equipment slots (right side)
		int equipX = 349 , equipY = 19;
		// Menu slots 36..39 take armor only, each bound to its one body slot.
		this.addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD)); // Head
		this.addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST)); // Chest
		this.addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS)); // Legs
		this.addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET)); // Feet
		// Hand slots 40 and 41 accept any item.
		this.addSlot(new net.minecraft.world.inventory.Slot(equip, 4, equipX + 22, equipY + 72)); // Mainhand
		this.addSlot(new net.minecraft.world.inventory.Slot(equip, 5, equipX + 22, equipY + 90)); // Offhand
		// Entity inventory slots (3 rows of 9) - where miner items are stored
		int entityInvX = 349, entityInvY = 129;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Menu slots 42..68 map to entity container indices 0..26.
				this.addSlot(new net.minecraft.world.inventory.Slot(entityInventory, col + row * 9, entityInvX + col * 18, entityInvY + row * 18));
			}
		}
	}

	public static MinerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
		int eid;
		try {
			// A readable varint is required; an empty or short buffer gives entity id -1, which
			// matches no entity, so no equipment is copied and stillValid fails on the server.
			if (buf != null && buf.readableBytes() > 0) eid = buf.readVarInt();
			else eid = -1;
		} catch (IndexOutOfBoundsException ignored) {
			eid = -1;
		}
		return new MinerMenu(id, inv, eid);
	}

	@Override
	public void removed(Player p) {
		super.removed(p);
		// Equipment is written back from the menu copies on each change and again on close; any
		// items the entity picked up in those slots while the menu was open are overwritten.
		if (!p.level().isClientSide && p.level() instanceof ServerLevel sl) {
			Entity e = sl.getEntity(entityId);
			if (e instanceof LivingEntity le) {
				le.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
				le.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
				le.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
				le.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
				le.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, equip.getItem(4).copy());
				le.setItemInHand( net.minecraft.world.InteractionHand.OFF_HAND, equip.getItem(5).copy());
			}

			// Log the miner's inventory after the menu edits
			if (minerEntity != null) {
				StringBuilder invContents = new StringBuilder();
				net.minecraft.world.SimpleContainer inv = minerEntity.getInventory();
				for (int i = 0; i < inv.getContainerSize(); i++) {
					ItemStack stack = inv.getItem(i);
					if (!stack.isEmpty()) {
						net.minecraft.resources.ResourceLocation regName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
						invContents.append(String.format("[%d:%s x%d] ", i, regName, stack.getCount()));
					}
				}
				com.fenravan.iv.IntelligentVillagers.LOGGER.info(
					"MinerMenu CLOSED: entityId={}, minerEntity={}, inventory={}",
					entityId, minerEntity.getId(), invContents.length() > 0 ? invContents.toString() : "EMPTY"
				);
				
				// Sync counters from inventory after menu is closed
				minerEntity.syncCountersFromInventoryPublic();
			} else {
				com.fenravan.iv.IntelligentVillagers.LOGGER.warn(
					"MinerMenu CLOSED: entityId={}, but minerEntity is NULL!", entityId
				);
			}
		}
	}

	private static void writeEquip(LivingEntity le, Container c) {
		le.setItemSlot(EquipmentSlot.HEAD, c.getItem(0).copy());
		le.setItemSlot(EquipmentSlot.CHEST, c.getItem(1).copy());
		le.setItemSlot(EquipmentSlot.LEGS, c.getItem(2).copy());
		le.setItemSlot(EquipmentSlot.FEET, c.getItem(3).copy());
		le.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, c.getItem(4).copy());
		le.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, c.getItem(5).copy());
	}

	@Override
	public boolean stillValid(Player p) {
		// The client cannot look up the entity, so it defers to the server's check.
		if (p.level().isClientSide) return true;
		if (p.level() instanceof ServerLevel sl) {
			Entity e = sl.getEntity(entityId);
			// Closes when the miner dies, is missing, or is more than 8 blocks away (squared
			// distance 64).
			return e instanceof com.fenravan.iv.world.entity.MinerEntity m && m.isAlive()
					&& p.distanceToSqr(m) <= 64.0;
		}
		return false;
	}

	@Override
	public ItemStack quickMoveStack(Player p, int idx) {
		// Shift-click is disabled, so items move only by direct clicks.
		return ItemStack.EMPTY;
	}

	/**
	 * Custom slot class that only accepts armor items for armor slots
	 */
	private static class ArmorOnlySlot extends Slot {
		private final EquipmentSlot type;
		public ArmorOnlySlot(Container c, int index, int x, int y, EquipmentSlot type) {
			super(c, index, x, y);
			this.type = type;
		}
		
		@Override
		public boolean mayPlace(ItemStack s) {
			if (s.getItem() instanceof net.minecraft.world.item.ArmorItem a) {
				// An armor item fits only the body slot it is made for; a helmet is refused by the
				// chest slot.
				return a.getEquipmentSlot() == type;
			}
			// Non-armor items such as a carved pumpkin are refused here.
			return false; // Only accept armor items in armor slots
		}
	}
}
