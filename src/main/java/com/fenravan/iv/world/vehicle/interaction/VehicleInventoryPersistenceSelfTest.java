/*
 * Runs four inventory persistence scenarios on VehicleData as a standalone program. Each scenario
 * builds a fresh vehicle with fixture(), changes its container, overflow or engine state, and
 * checks the result with require(), which throws AssertionError at the first failed condition.
 * Scenarios that check saved state pass the vehicle through reload(), which serializes it to NBT
 * and back, so their checks compare a restored copy and not the original object.
 */
package com.fenravan.iv.world.vehicle.interaction;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.persistence.VehicleNBTSerializer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.LoadingModList;

import org.joml.Vector3d;

/** Pins down vehicle inventory preservation across placed and stored forms. */
public final class VehicleInventoryPersistenceSelfTest {
    public static void main(String[] args) {
        // Runs outside a mod-loading session, so an empty mod list is installed first.
        if (LoadingModList.get() == null) {
            LoadingModList.of(
                    List.of(), List.of(), List.of(),
                    List.of(), Map.of());
        }
        // Version detection and Bootstrap.bootStrap() must run before any scenario, because Items,
        // Blocks and BuiltInRegistries can only be used once the game has bootstrapped.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        filledShulkerComponentsReachOwnedInventory();
        smallInventoryRetainsLegacyOverflowAcrossReload();
        removalEmptiesAlreadyOpenContainerReferences();
        engineViewsNeverRetainDetachedItemCopies();
        // This line runs only if no require() threw, so the printed count matches the four calls
        // above.
        System.out.println("VehicleInventoryPersistenceSelfTest: 4 scenarios passed");
    }

    /**
     * Each scenario gets its own vehicle with a random UUID, so no state carries over between
     * them. Item registries are bound here, and reload() binds them again on each restored copy.
     */
    private static VehicleData fixture() {
        VehicleData data = new VehicleData(UUID.randomUUID(), "Inventory regression",
                new Vector3d(), EngineType.CAR);
        data.bindItemRegistries(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        return data;
    }

    /** A filled packed container's contents reach the vehicle's live inventory. */
    private static void filledShulkerComponentsReachOwnedInventory() {
        VehicleData data = fixture();
        BlockPos pos = new BlockPos(17, 64, -3);
        BlockState state = Blocks.SHULKER_BOX.defaultBlockState();
        ItemStack packed = new ItemStack(Items.SHULKER_BOX);
        packed.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                List.of(new ItemStack(Items.DIAMOND, 13))));

        // The item's components are applied to a fresh block entity whose saved data is handed to the vehicle.
        BlockEntity exactStateTemplate = ((EntityBlock) state.getBlock())
                .newBlockEntity(pos, state);
        require(exactStateTemplate != null, "shulker entity");
        exactStateTemplate.applyComponentsFromItemStack(packed);
        data.getChunkManager().addBlock(pos, state);
        data.setBlockEntityData(pos, exactStateTemplate.saveWithFullMetadata(
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)));

        // Slot 0 should hold the 13 diamonds taken from the item component. Removing 3 leaves 10,
        // which is the count the reloaded copy must show.
        SimpleContainer live = data.getOrCreateContainer(data.containerKey(pos), 27);
        require(live.getItem(0).is(Items.DIAMOND) && live.getItem(0).getCount() == 13,
                "filled placed shulker");
        live.removeItem(0, 3);

        VehicleData saved = reload(data);
        SimpleContainer restored = saved.getOrCreateContainer(saved.containerKey(pos), 27);
        require(restored.getItem(0).getCount() == 10, "live contents saved");
        // The item's component must still report 13, which checks that taking 3 diamonds from the
        // vehicle's inventory did not write back into the original stack.
        require(packed.get(DataComponents.CONTAINER).copyOne().getCount() == 13,
                "item component snapshot not mutated");
    }

    /** Storage contents and recovery overflow remain exact and slot-bounded. */
    private static void smallInventoryRetainsLegacyOverflowAcrossReload() {
        VehicleData data = fixture();
        BlockPos pos = new BlockPos(1, 2, 3);
        data.getChunkManager().addBlock(pos, Blocks.HOPPER.defaultBlockState());

        // A hopper has five slots; legacy contents saved with nine slots spill into overflow.
        NonNullList<ItemStack> legacy = NonNullList.withSize(9, ItemStack.EMPTY);
        legacy.set(0, new ItemStack(Items.IRON_INGOT, 2));
        legacy.set(7, new ItemStack(Items.DIAMOND, 9));
        CompoundTag savedContainer = new CompoundTag();
        ContainerHelper.saveAllItems(savedContainer, legacy,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        // The nine-slot tag is restored into a hopper. Slot 0 (2 iron ingots) fits within the five
        // real slots, while slot 7 (9 diamonds) lies past slot 4 and is expected in the overflow
        // for pos with size 5.
        data.restoreContainerInventory(data.containerKey(pos), savedContainer);

        SimpleContainer visible = data.getOrCreateContainer(data.containerKey(pos), 5);
        require(visible.getContainerSize() == 5, "hopper has exactly five writable storage slots");
        require(visible.getItem(0).getCount() == 2, "real contents retained");
        VehicleData reloaded = reload(data);
        require(reloaded.getContainerOverflow(pos, 5).getFirst().getCount() == 9,
                "legacy overflow survives reload");

        // Replacing the overflow keeps exactly the given remainder.
        reloaded.replaceContainerOverflow(pos, 5, List.of(new ItemStack(Items.DIAMOND, 4)));
        require(reloaded.getContainerOverflow(pos, 5).getFirst().getCount() == 4,
                "unaccepted recovery remainder retained");
        // After removal the overflow list must be empty, and slot 0 must still hold the 2 iron
        // ingots restored at the start.
        reloaded.removeContainerOverflow(pos, 5);
        require(reloaded.getContainerOverflow(pos, 5).isEmpty(),
                "recovered overflow removed exactly once");
        require(reloaded.getOrCreateContainer(reloaded.containerKey(pos), 5).getItem(0).getCount() == 2,
                "recovery leaves real slots alone");
    }

    /** Already-open menus cannot keep pointing at dropped detached inventories. */
    private static void removalEmptiesAlreadyOpenContainerReferences() {
        VehicleData data = fixture();
        BlockPos pos = BlockPos.ZERO;
        data.getChunkManager().addBlock(pos, Blocks.CHEST.defaultBlockState());
        SimpleContainer open = data.getOrCreateContainer(data.containerKey(pos), 27);
        open.setItem(0, new ItemStack(Items.DIAMOND, 5));

        // The block entity tag is captured before removal. Afterwards it must still list the 5
        // diamonds under "Items" as compound entries, which is NBT tag type 10.
        CompoundTag savedDrops = data.getBlockEntityData(pos);
        data.removeBlockEntityData(pos);
        // The SimpleContainer handed out before removal must now be empty, and its key must no
        // longer map to any container.
        require(open.isEmpty(), "existing menu cannot withdraw dropped inventory");
        require(data.getContainer(data.containerKey(pos)) == null,
                "old live identity invalidated");
        require(!savedDrops.getList("Items", 10).isEmpty(),
                "captured drops remain available after detach");
    }

    /** Engine menus observe one authoritative slot set. */
    private static void engineViewsNeverRetainDetachedItemCopies() {
        VehicleData data = fixture();
        SimpleContainer firstView = data.getLiveEngineInventory();
        SimpleContainer secondView = data.getLiveEngineInventory();
        // Both calls are expected to return views over the same slots. A write through the first
        // view shows in the second, and clearing the second empties the first view and the
        // vehicle's own engine slot 0.
        firstView.setItem(0, new ItemStack(Items.COAL, 8));
        require(secondView.getItem(0).getCount() == 8, "engine menus share authoritative slots");
        secondView.clearContent();
        require(firstView.getItem(0).isEmpty() && data.getEngineInventorySlot(0).isEmpty(),
                "detached engine inventory cleared for all views");
    }

    private static VehicleData reload(VehicleData source) {
        // Blocks are finalized before the vehicle is saved and restored.
        source.getChunkManager().finalizeBlocks();
        // Round-trips the vehicle through vehicleDataToNBT and nbtToVehicleData. A null result
        // fails the scenario, and the restored copy gets the same registry binding as fixture()
        // before its containers are read.
        VehicleData restored = VehicleNBTSerializer.nbtToVehicleData(
                VehicleNBTSerializer.vehicleDataToNBT(source));
        require(restored != null, "saved vehicle restores");
        restored.bindItemRegistries(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        return restored;
    }

    /**
     * Throws explicitly instead of using the assert keyword, so the checks run even when the JVM
     * has assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
