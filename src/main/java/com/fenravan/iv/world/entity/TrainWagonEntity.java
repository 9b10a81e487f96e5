/*
 * A minecart-based cargo wagon that keeps each cargo slot in its own synced entity-data entry.
 * Every Container read and write goes through those entries, so clients see cargo changes without
 * a separate packet. Right clicks switch the wagon between coupled, leashed by a player and free.
 * While free and leashed, each server tick pulls it toward the holder and turns its wheels, and a
 * holder who is missing or too far away loses the leash. Cargo, train id and wheel angle are
 * saved; the live train reference is set through setCachedTrain.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Cargo wagon for the mining train. A player leashes it with a right click and leads it to a
 * train, which couples it on the next right click and then drags it along. Sneak-right-click
 * opens the 9 cargo slots; the cargo is synced so the first 6 show on the wagon.
 */
public class TrainWagonEntity extends AbstractMinecart implements Container, MenuProvider {
    /**
     * Nine slots fill the single chest row opened in createMenu.
     */
    private static final int CARGO_SLOTS = 9;
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<ItemStack>[] DATA_CARGO = new EntityDataAccessor[CARGO_SLOTS];
    static {
        // One accessor per slot. Ids are assigned in definition order, so these come before the
        // train, leash and wheel entries.
        for (int i = 0; i < CARGO_SLOTS; i++) {
            DATA_CARGO[i] = SynchedEntityData.defineId(TrainWagonEntity.class, EntityDataSerializers.ITEM_STACK);
        }
    }
    /**
     * UUID of the coupled train; empty means the wagon is not coupled.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TRAIN =
            SynchedEntityData.defineId(TrainWagonEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * The player holding the leash; it is not saved, so a reloaded wagon is unleashed.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_LEASH_HOLDER =
            SynchedEntityData.defineId(TrainWagonEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Float> DATA_WHEEL_ROTATION =
            SynchedEntityData.defineId(TrainWagonEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Item registry paths, without namespace, that are drawn as sacks in addition to ores and raw
     * items.
     */
    private static final Set<String> SACK_ITEMS = Set.of("coal", "diamond", "emerald", "lapis_lazuli",
            "redstone", "quartz", "amethyst_shard", "ancient_debris");
    /**
     * Within 3 blocks horizontally the leash is slack and nothing pulls.
     */
    private static final double LEASH_SLACK = 3.0;
    /**
     * Beyond 12 blocks of full 3D distance the leash breaks.
     */
    private static final double LEASH_BREAK_DISTANCE = 12.0;

    /**
     * Wheel angle at the start of the current tick, kept next to the synced value.
     */
    private float prevWheelRotation = 0;
    /**
     * Optional live reference used for detaching; it may be null or removed, so it is checked
     * before use.
     */
    @Nullable
    private MiningTrainEntity cachedTrain;

    public TrainWagonEntity(EntityType<? extends TrainWagonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        for (EntityDataAccessor<ItemStack> slot : DATA_CARGO) builder.define(slot, ItemStack.EMPTY);
        builder.define(DATA_TRAIN, Optional.empty());
        builder.define(DATA_LEASH_HOLDER, Optional.empty());
        builder.define(DATA_WHEEL_ROTATION, 0.0f);
    }

    // === Coupling and leash ===

    @Nullable public UUID getTrainUUID() { return entityData.get(DATA_TRAIN).orElse(null); }
    public void setTrainUUID(@Nullable UUID uuid) { entityData.set(DATA_TRAIN, Optional.ofNullable(uuid)); }
    public boolean isAttached() { return getTrainUUID() != null; }
    /**
     * Not saved; only the UUID in DATA_TRAIN survives a reload.
     */
    public void setCachedTrain(@Nullable MiningTrainEntity train) { this.cachedTrain = train; }

    @Nullable public UUID getLeashHolderUUID() { return entityData.get(DATA_LEASH_HOLDER).orElse(null); }
    public boolean isLeashedByPlayer() { return getLeashHolderUUID() != null; }
    public void detachLeash() { entityData.set(DATA_LEASH_HOLDER, Optional.empty()); }

    public float getWheelRotation() { return entityData.get(DATA_WHEEL_ROTATION); }
    public void setWheelRotation(float rotation) { entityData.set(DATA_WHEEL_ROTATION, rotation); }
    public float getPrevWheelRotation() { return prevWheelRotation; }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The client only reports success; all state changes happen on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            player.openMenu(this);
        } else if (isAttached()) {
            // A coupled wagon is released from its train and handed to the player on the leash.
            if (cachedTrain != null && !cachedTrain.isRemoved()) cachedTrain.detachWagon(this);
            else setTrainUUID(null);
            // After uncoupling, the clicking player takes the leash.
            entityData.set(DATA_LEASH_HOLDER, Optional.of(player.getUUID()));
        } else if (player.getUUID().equals(getLeashHolderUUID())) {
            // The holder clicking again drops the leash.
            detachLeash();
        } else {
            // A free wagon, or one held by another player, is taken over by the clicker.
            entityData.set(DATA_LEASH_HOLDER, Optional.of(player.getUUID()));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void tick() {
        // Read before super.tick(), so it holds the angle this tick started with.
        prevWheelRotation = getWheelRotation();
        super.tick();
        // A coupled wagon is moved by its train, so the leash logic is skipped.
        if (level().isClientSide || isAttached()) return;
        UUID holderId = getLeashHolderUUID();
        if (holderId == null) return;
        Player holder = level().getPlayerByUUID(holderId);
        // getPlayerByUUID searches this level's players, so a holder who has left or changed
        // dimension also drops the leash.
        if (holder == null || holder.distanceTo(this) > LEASH_BREAK_DISTANCE) {
            detachLeash();
            return;
        }
        // Pulled toward the player once the leash is taut.
        Vec3 toHolder = holder.position().subtract(position());
        double distance = toHolder.horizontalDistance();
        if (distance > LEASH_SLACK) {
            // Horizontal pull of (d − 3)·0.1, capped at 0.4 per tick. Example: d = 5 adds 0.2, and
            // d ≥ 7 adds 0.4.
            Vec3 pull = new Vec3(toHolder.x, 0, toHolder.z).normalize().scale(Math.min(0.4, (distance - LEASH_SLACK) * 0.1));
            setDeltaMovement(getDeltaMovement().add(pull));
            // Turns the wagon to face the holder, using the same atan2(-x, z) yaw convention.
            setYRot((float) Math.toDegrees(Math.atan2(-toHolder.x, toHolder.z)));
            // 50 degrees per block of horizontal speed, wrapped below 360. Example: a speed of 0.2
            // turns the wheels 10 degrees.
            setWheelRotation((getWheelRotation() + (float) (getDeltaMovement().horizontalDistance() * 50)) % 360);
        }
    }

    /**
     * How a cargo stack is drawn: blocks as blocks, ores and gems in sacks, the rest in crates.
     */
    public MinerContainerBlockEntity.DisplayMode getDisplayMode(ItemStack stack) {
        // Empty stacks and block items both draw as blocks. Ore blocks are block items, so the
        // "_ore" test below only matters for non-block items.
        if (stack.isEmpty() || stack.getItem() instanceof BlockItem) return MinerContainerBlockEntity.DisplayMode.BLOCK;
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Examples: raw_iron and diamond give SACK, and iron_ingot gives CRATE.
        return path.contains("_ore") || path.contains("raw_") || SACK_ITEMS.contains(path)
                ? MinerContainerBlockEntity.DisplayMode.SACK : MinerContainerBlockEntity.DisplayMode.CRATE;
    }

    @Override
    public void destroy(DamageSource source) {
        super.destroy(source);
        // Spills the cargo at the wagon after the base destroy handling.
        Containers.dropContents(level(), this, this);
    }

    @Override
    public AbstractMinecart.Type getMinecartType() {
        return AbstractMinecart.Type.RIDEABLE;
    }

    @Override
    protected Item getDropItem() {
        return ModItems.TRAIN_WAGON_ITEM.get();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag cargo = new ListTag();
        for (int i = 0; i < CARGO_SLOTS; i++) {
            ItemStack stack = getItem(i);
            // Empty slots are skipped; loading leaves those slots as they are.
            if (stack.isEmpty()) continue;
            CompoundTag slotTag = new CompoundTag();
            slotTag.putByte("Slot", (byte) i);
            // stack.save writes into slotTag, so the slot byte and the stack share one compound.
            cargo.add(stack.save(level().registryAccess(), slotTag));
        }
        tag.put("Cargo", cargo);
        UUID train = getTrainUUID();
        if (train != null) tag.putUUID("Train", train);
        tag.putFloat("WheelRotation", getWheelRotation());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // 10 is the compound tag type; entries of any other type are not read.
        ListTag cargo = tag.getList("Cargo", 10);
        for (int i = 0; i < cargo.size(); i++) {
            CompoundTag slotTag = cargo.getCompound(i);
            // The unsigned byte gives 0 to 255; slots of 9 or more are ignored.
            int slot = slotTag.getByte("Slot") & 255;
            if (slot < CARGO_SLOTS) setItem(slot, ItemStack.parseOptional(level().registryAccess(), slotTag));
        }
        // A missing key clears any coupling.
        setTrainUUID(tag.hasUUID("Train") ? tag.getUUID("Train") : null);
        setWheelRotation(tag.getFloat("WheelRotation"));
    }

    // === Container: the synced cargo slots ===

    @Override public int getContainerSize() { return CARGO_SLOTS; }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < CARGO_SLOTS; i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return entityData.get(DATA_CARGO[slot]); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Works on a copy and writes the rest back through setItem, so the change reaches the
        // synced entry. Example: taking 10 from 64 cobblestone returns 10 and leaves 54.
        ItemStack rest = stack.copy();
        ItemStack taken = rest.split(amount);
        setItem(slot, rest);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Returns the stored stack and empties the slot through setItem.
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    // A copy is stored so the synced value changes and reaches the clients.
    @Override public void setItem(int slot, ItemStack stack) { entityData.set(DATA_CARGO[slot], stack.copy()); }

    /**
     * Nothing to do here, because every write already goes through setItem, which updates the
     * synced data.
     */
    @Override public void setChanged() { }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the wagon is removed or the player is 8 or more blocks away.
        return !this.isRemoved() && this.position().closerThan(player.position(), 8.0);
    }

    @Override
    public void clearContent() {
        // Clears each slot through setItem, so clients see the empty wagon.
        for (int i = 0; i < CARGO_SLOTS; i++) setItem(i, ItemStack.EMPTY);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("entity.intelligentvillagers.train_wagon");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
        // A generic single row of 9 slots backed by this container.
        return new ChestMenu(MenuType.GENERIC_9x1, id, playerInventory, this, 1);
    }
}
