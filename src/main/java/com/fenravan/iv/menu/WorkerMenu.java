package com.fenravan.iv.menu;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.inventory.RancherMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the worker with:
 * - worker data sync (paused, radius, anchor, needs)
 * - player inventory slots
 * - six equipment slots (head/chest/legs/feet + mainhand + offhand)
 */
public class WorkerMenu extends AbstractContainerMenu {

  // --- Menu state ---
  public final int entityId;
  private final ContainerData data;
  private SimpleContainer equip = new SimpleContainer(6);
  private final net.minecraft.world.entity.player.Player player;

  /** Client constructor from packet buffer. */
  public WorkerMenu(int id, Inventory inv, FriendlyByteBuf buf) {
    // A missing or empty buffer yields entity id -1, which no entity has, so the menu opens with
    // default data and empty equipment slots.
    this(id, inv, buf != null && buf.readableBytes() > 0 ? buf.readVarInt() : -1);
  }

  /** Normal constructor we also reuse on the server. */
  public WorkerMenu(int id, Inventory inv, int entityId) {
    super(ModMenus.WORKER.get(), id);
    this.entityId = entityId;
    this.player = inv.player;

    // link equipment on server
    if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel sl) {
      // Equipment is linked only on the server. The client sees these slots through normal slot
      // sync, never by reading the entity itself.
      Entity e = sl.getEntity(entityId);
      if (e instanceof LivingEntity le) {
        // These slots read and write the entity's own gear, so the player drags it in/out directly
        equip = new RancherMenu.LiveEquipmentContainer(le);
      }
    }

    // ---- ContainerData mirrored from the entity for the GUI
    this.data = new ContainerData() {
      // These defaults are what the client shows until the first data sync arrives, and they stay
      // in place whenever the entity is not a BaseWorkerEntity.
      private int paused = 0;
      private int radius = 8;
      private int hasAnchor = 0;
      private int needFood = 100;
      private int needDrink = 100;
      private int needHygiene = 100;

      @Override public int get(int i) { return switch (i) {
        case 0 -> paused;
        case 1 -> radius;
        case 2 -> hasAnchor;
        case 3 -> needFood;
        case 4 -> needDrink;
        case 5 -> needHygiene;
        default -> 0;
      }; }
      @Override public void set(int i, int v) { switch (i) {
        case 0 -> paused = v;
        case 1 -> radius = v;
        case 2 -> hasAnchor = v;
        case 3 -> needFood = v;
        case 4 -> needDrink = v;
        case 5 -> needHygiene = v;
        default -> {}
      } }
      // This must match the six addDataSlot calls below and the index cases above. Any index
      // outside 0-5 reads as 0 and is ignored on set.
      @Override public int getCount() { return 6; }
    };
    addDataSlot(DataSlot.forContainer(this.data, 0));
    addDataSlot(DataSlot.forContainer(this.data, 1));
    addDataSlot(DataSlot.forContainer(this.data, 2));
    addDataSlot(DataSlot.forContainer(this.data, 3));
    addDataSlot(DataSlot.forContainer(this.data, 4));
    addDataSlot(DataSlot.forContainer(this.data, 5));
    // Filling the data before the first broadcast means the initial sync already carries real
    // values rather than defaults.
    syncDataFromEntity();

    // ---- Player inventory layout ----
    int invX = 9, invY = 83;
    // Container indices 9-35 are the main inventory rows. Rows are 18 pixels apart, so row 2 sits
    // at y 83 + 36 = 119.
    for (int row = 0; row < 3; row++)
      for (int col = 0; col < 9; col++)
        this.addSlot(new Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
    // The hotbar uses inventory indices 0-8 and sits 58 pixels below the first row, which leaves a
    // gap above the main grid.
    for (int col = 0; col < 9; col++)
      this.addSlot(new Slot(inv, col, invX + col * 18, invY + 58));

    // ---- Worker equipment slots (right side) ----
    int equipX = 194, equipY = 10; // armor column (head, chest, legs, feet), hands in the next column
    // The menu slot index equals 36 + the equip index. The 36 player slots are added first, so
    // head is menu slot 36 and offhand is 41.
    this.addSlot(new ArmorOnlySlot(this.equip, 0, equipX, equipY, EquipmentSlot.HEAD));
    this.addSlot(new ArmorOnlySlot(this.equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
    this.addSlot(new ArmorOnlySlot(this.equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
    this.addSlot(new ArmorOnlySlot(this.equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
    // Hand slots accept any item, and neither this slot nor the armor slots limit the stack size.
    this.addSlot(new Slot(this.equip, 4, equipX + 22, equipY));        // mainhand
    this.addSlot(new Slot(this.equip, 5, equipX + 22, equipY + 18));   // offhand
  }

  /** When closing the GUI (server side), push equipment slots onto the mob. */
  @Override
  public void removed(net.minecraft.world.entity.player.Player p) {
    // The entity's slots are rewritten in every case, including when the player leaves the slots
    // untouched.
    super.removed(p);
    if (!p.level().isClientSide && p.level() instanceof ServerLevel sl) {
      Entity e = sl.getEntity(entityId);
      if (e instanceof LivingEntity le) {
        // On the server the equipment slots show the entity's current gear, so this writes copies
        // of that same gear back.
        le.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
        le.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
        le.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
        le.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
        le.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
        le.setItemInHand(InteractionHand.OFF_HAND, equip.getItem(5).copy());
      }
    }
  }

  @Override
  public boolean stillValid(net.minecraft.world.entity.player.Player player) {
    Entity e = player.level().getEntity(this.entityId);
    // 64.0 is a squared distance, so the menu stays open up to 8 blocks from the entity.
    return e != null && e.isAlive() && player.distanceToSqr(e) <= 64.0D;
  }

  /** Shift-click moves nothing. */
  @Override
  public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player p, int index) {
    // Returning EMPTY also stops the loop that repeats shift-click moves.
    return ItemStack.EMPTY;
  }

  /** Server → sync needed data. */
  private void syncDataFromEntity() {
    // On the client this does nothing, and the values come only from data slot sync.
    if (!player.level().isClientSide) {
      Entity e = player.level().getEntity(this.entityId);
      if (e instanceof BaseWorkerEntity w) {
        this.data.set(0, w.isPaused() ? 1 : 0);
        this.data.set(1, w.getWorkRadius());
        // The flag records only whether an anchor is present. The anchor position itself is not
        // synced.
        this.data.set(2, w.getAnchor() != null ? 1 : 0);
        this.data.set(3, w.getNeedFood());
        this.data.set(4, w.getNeedDrink());
        this.data.set(5, w.getNeedHygiene());
      }
    }
  }

  @Override
  public void broadcastChanges() {
    // The data is refreshed right before every broadcast so that changes made to the entity while
    // the GUI is open reach the client.
    syncDataFromEntity();
    super.broadcastChanges();
  }

  // getters for the synced data
  public boolean isPaused() { return this.data.getCount() > 0 && this.data.get(0) == 1; }
  /**
   * getCount is always 6, so the fallback values in these getters never apply.
   */
  public int getRadius() { return this.data.getCount() > 1 ? this.data.get(1) : 0; }
  public boolean hasAnchor() { return this.data.getCount() > 2 && this.data.get(2) == 1; }
  public int getNeedFood() { return this.data.getCount() > 3 ? this.data.get(3) : 100; }
  public int getNeedDrink() { return this.data.getCount() > 4 ? this.data.get(4) : 100; }
  public int getNeedHygiene() { return this.data.getCount() > 5 ? this.data.get(5) : 100; }

  /** Network factory. */
  public static WorkerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
    return new WorkerMenu(id, inv, buf);
  }

  /** Armor-only slot restricted to a specific EquipmentSlot. */
  private static class ArmorOnlySlot extends Slot {
    private final EquipmentSlot type;
    public ArmorOnlySlot(net.minecraft.world.Container cont, int index, int x, int y, EquipmentSlot type) {
      super(cont, index, x, y);
      this.type = type;
    }
    @Override public boolean mayPlace(ItemStack stack) {
      // Only an ArmorItem made for exactly this slot is accepted. Other wearables, such as heads
      // or elytra, are rejected.
      if (stack.getItem() instanceof ArmorItem armor) return armor.getEquipmentSlot() == this.type;
      return false;
    }
  }
}
