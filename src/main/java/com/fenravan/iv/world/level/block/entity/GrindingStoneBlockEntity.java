/*
 * Runs a mill block that moves wheat from its single inventory slot into an internal hopper
 * counter, feeds it one at a time onto a spinning stone, grinds it there while enough kinetic
 * energy comes from the block above, and spawns flour below. Each server tick reads energy, sets
 * speed and grinds, then moves wheat, feeds and drops flour, and pushes the whole state to
 * clients. Both sides advance the rotation angle and item bobbing. saveDynamicData and
 * getUpdateTag write the same fields and loadDynamicData reads them back, so all three must keep
 * matching keys.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.inventory.GrindingStoneMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GrindingStoneBlockEntity extends AbstractEnergyConsumerBlockEntity{
    /**
     * Energy at or above this makes the stone active and lets grinding run; below it the stone
     * coasts down.
     */
    private static final int REQUIRED_ENERGY = 20;
    private static final int BASE_PROCESS_TIME = 100;
    /**
     * Cap on wheat lying on the stone at once; feedFromHopper only starts a new feed while fewer
     * than this are present.
     */
    private static final int MAX_WHEAT_ON_STONE = 8;
    private static final int TICKS_PER_GRIND = 40;

    /**
     * Stone angle in degrees, kept within 0 to 360 by tick; the speed is the number of degrees
     * added per tick.
     */
    private float rotation = 0;
    private float rotationSpeed = 0;
    private boolean active = false;

    private final List<GrindingItem> itemsOnStone = new ArrayList<>();
    /**
     * Wheat held between the slot and the stone, capped at 64 by transferToHopper; the two
     * progress fields run from 0 to 1 and finish a feed or a flour drop on reaching 1.
     */
    private int hopperWheatCount = 0;
    private float hopperFeedProgress = 0;
    private boolean hopperFeeding = false;
    private int flourReadyToDrop = 0;
    private float flourDropProgress = 0;

    /**
     * One wheat on the stone: angle in radians and radius place it, grindProgress reaching 1 turns
     * it into flour, and bobOffset is a display value that is not saved.
     */
    public static class GrindingItem {
        public float angle;
        public float radius;
        public float grindProgress;
        public float bobOffset;

        public GrindingItem(float angle, float radius, float grindProgress) {
            this.angle = angle;
            this.radius = radius;
            this.grindProgress = grindProgress;
            this.bobOffset = 0;
        }
    }

    public GrindingStoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GRINDING_STONE.get(), pos, state);
    }

    @Override
    protected int getInventorySize() {
        return 1;
    }

    @Override
    protected int getRequiredEnergyAmount() {
        return REQUIRED_ENERGY;
    }

    @Override
    protected int getBaseProcessTime() {
        return BASE_PROCESS_TIME;
    }

    @Override
    public void tick() {
        if (level == null) return;

        if (!level.isClientSide) {
            updateEnergyFromShaft();

            // Energy 100 gives speed 2 + 100 * 0.05 = 7, and energy 260 or more hits the cap of
            // 15; this replaces any speed the shaft set in updateEnergyFromShaft.
            if (currentEnergy >= REQUIRED_ENERGY) {
                active = true;
                rotationSpeed = Math.min(15, 2 + currentEnergy * 0.05f);
                processGrinding();
            } else {
                active = false;
                // Without enough energy the stone slows by 0.5 per tick down to zero and nothing
                // grinds, though the hopper, feeding and flour steps below still run.
                rotationSpeed = Math.max(0, rotationSpeed - 0.5f);
            }

            transferToHopper();
            feedFromHopper();
            dropFlour();

            // Marks the entity dirty and resends the update tag every server tick so clients see
            // the rotation and the items.
            this.setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        // Runs on both sides, so clients keep spinning between updates from the server.
        if (active || rotationSpeed > 0) {
            rotation += rotationSpeed;
            if (rotation >= 360) rotation -= 360;
        }

        updateItemAnimations();
    }

    private void updateEnergyFromShaft() {
        if (!(level instanceof ServerLevel)) return;

        BlockPos abovePos = worldPosition.above();
        BlockEntity above = level.getBlockEntity(abovePos);
        // A shaft sets energy even when idle, but only overrides the speed while it is turning;
        // with no shaft or active provider above, energy drops to zero.
        if (above instanceof KineticShaftBlockEntity shaft) {
            currentEnergy = shaft.getCachedEnergy();
            if (shaft.getRotationSpeed() > 0) {
                rotationSpeed = shaft.getRotationSpeed();
            }
        } else if (above instanceof IKineticEnergyProvider provider && provider.isActive()) {
            currentEnergy = provider.getKineticEnergyOutput();
            rotationSpeed = provider.getRotationSpeed();
        } else {
            currentEnergy = 0;
        }
    }

    private void transferToHopper() {
        ItemStack input = inventory.getStackInSlot(0);
        if (!input.isEmpty() && input.getItem() == Items.WHEAT) {
            // With the hopper at 50 and a stack of 32, 14 are moved and 18 stay in the slot; items
            // other than wheat are left untouched.
            int canAdd = Math.min(64 - hopperWheatCount, input.getCount());
            if (canAdd > 0) {
                hopperWheatCount += canAdd;
                input.shrink(canAdd);
            }
        }
    }

    private void feedFromHopper() {
        // A feed starts only when none is running, so at most one wheat is in transit, and the
        // stone limit is checked only here.
        if (hopperWheatCount > 0 && itemsOnStone.size() < MAX_WHEAT_ON_STONE && !hopperFeeding) {
            hopperFeeding = true;
            hopperFeedProgress = 0;
        }

        if (hopperFeeding) {
            // At 0.05 per tick a wheat lands 20 ticks after its feed starts, at a random angle and
            // a radius between 0.3 and 0.9.
            hopperFeedProgress += 0.05f;
            if (hopperFeedProgress >= 1.0f) {
                hopperFeeding = false;
                hopperFeedProgress = 0;
                hopperWheatCount--;

                float angle = (float)(Math.random() * Math.PI * 2);
                float radius = 0.3f + (float)(Math.random() * 0.6f);
                itemsOnStone.add(new GrindingItem(angle, radius, 0));
            }
        }
    }

    private void processGrinding() {
        // Walks backwards so that removing finished items by index does not skip the next one.
        for (int i = itemsOnStone.size() - 1; i >= 0; i--) {
            GrindingItem item = itemsOnStone.get(i);
            // At speed 7 progress grows by 0.07 per tick, so a wheat becomes flour after 15 ticks
            // while drifting inward by 0.0035 per tick to no less than 0.1 and turning with the
            // stone.
            item.grindProgress += rotationSpeed * 0.01f;
            item.radius = Math.max(0.1f, item.radius - (rotationSpeed * 0.0005f));
            item.angle += Math.toRadians(rotationSpeed);

            if (item.grindProgress >= 1.0f) {
                itemsOnStone.remove(i);
                flourReadyToDrop++;
            }
        }
    }

    private void dropFlour() {
        if (flourReadyToDrop > 0 && level instanceof ServerLevel serverLevel) {
            // Progress of 0.1 per tick spawns one flour every 10 ticks at the centre of the block
            // below, pushed downward.
            flourDropProgress += 0.1f;
            if (flourDropProgress >= 1.0f) {
                flourDropProgress = 0;
                flourReadyToDrop--;

                ItemStack flour = new ItemStack(ModItems.FLOUR.get());
                BlockPos dropPos = getBlockPos().below();
                ItemEntity itemEntity = new ItemEntity(level, dropPos.getX() + 0.5, dropPos.getY() + 0.5, dropPos.getZ() + 0.5, flour);
                itemEntity.setDeltaMovement(0, -0.1, 0);
                level.addFreshEntity(itemEntity);
            }
        }
    }

    private void updateItemAnimations() {
        for (GrindingItem item : itemsOnStone) {
            // The bob uses wall-clock time rather than ticks, with the item's angle as its phase
            // so items do not bob in unison; its amplitude is 0.02.
            item.bobOffset = (float)Math.sin(System.currentTimeMillis() * 0.01 + item.angle) * 0.02f;
        }
    }

    @Override
    protected void processWithEnergy() {}

    public float getRotation() { return rotation; }
    public float getRotationSpeed() { return rotationSpeed; }
    public boolean isActive() { return active; }
    /**
     * Returns the live list, so callers see every change and any edit they make changes what is
     * ground.
     */
    public List<GrindingItem> getItemsOnStone() { return itemsOnStone; }
    public int getHopperWheatCount() { return hopperWheatCount; }
    public float getHopperFeedProgress() { return hopperFeedProgress; }
    public boolean isHopperFeeding() { return hopperFeeding; }
    public int getFlourReadyToDrop() { return flourReadyToDrop; }
    public float getFlourDropProgress() { return flourDropProgress; }

    @Override
    protected void saveDynamicData(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveDynamicData(tag, provider);
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putBoolean("active", active);
        tag.putInt("hopperWheatCount", hopperWheatCount);
        tag.putFloat("hopperFeedProgress", hopperFeedProgress);
        tag.putBoolean("hopperFeeding", hopperFeeding);
        tag.putInt("flourReadyToDrop", flourReadyToDrop);

        ListTag itemsList = new ListTag();
        for (GrindingItem item : itemsOnStone) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putFloat("angle", item.angle);
            itemTag.putFloat("radius", item.radius);
            itemTag.putFloat("grindProgress", item.grindProgress);
            itemsList.add(itemTag);
        }
        tag.put("itemsOnStone", itemsList);
    }

    @Override
    protected void loadDynamicData(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadDynamicData(tag, provider);
        rotation = tag.getFloat("rotation");
        rotationSpeed = tag.getFloat("rotationSpeed");
        active = tag.getBoolean("active");
        hopperWheatCount = tag.getInt("hopperWheatCount");
        hopperFeedProgress = tag.getFloat("hopperFeedProgress");
        hopperFeeding = tag.getBoolean("hopperFeeding");
        flourReadyToDrop = tag.getInt("flourReadyToDrop");

        // Cleared first so that loading again replaces the items instead of appending to them;
        // each item's bobOffset restarts at 0.
        itemsOnStone.clear();
        if (tag.contains("itemsOnStone")) {
            ListTag itemsList = tag.getList("itemsOnStone", Tag.TAG_COMPOUND);
            for (int i = 0; i < itemsList.size(); i++) {
                CompoundTag itemTag = itemsList.getCompound(i);
                itemsOnStone.add(new GrindingItem(
                        itemTag.getFloat("angle"),
                        itemTag.getFloat("radius"),
                        itemTag.getFloat("grindProgress")
                ));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Copies the saved fields into the client sync tag, which getUpdatePacket sends.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putBoolean("active", active);
        tag.putInt("hopperWheatCount", hopperWheatCount);
        tag.putFloat("hopperFeedProgress", hopperFeedProgress);
        tag.putBoolean("hopperFeeding", hopperFeeding);
        tag.putInt("flourReadyToDrop", flourReadyToDrop);

        ListTag itemsList = new ListTag();
        for (GrindingItem item : itemsOnStone) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putFloat("angle", item.angle);
            itemTag.putFloat("radius", item.radius);
            itemTag.putFloat("grindProgress", item.grindProgress);
            itemsList.add(itemTag);
        }
        tag.put("itemsOnStone", itemsList);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.grinding_stone");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new GrindingStoneMenu(id, inv, getBlockPos());
    }
}
