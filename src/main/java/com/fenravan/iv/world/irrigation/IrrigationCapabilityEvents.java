package com.fenravan.iv.world.irrigation;

import com.fenravan.iv.registry.ModBlockEntities;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Registered on the mod bus because capability registration happens during mod setup.
 */
@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.MOD)
public final class IrrigationCapabilityEvents {
    private IrrigationCapabilityEvents() {
    }

    @SubscribeEvent
    public static void registerCapabilities(final RegisterCapabilitiesEvent event) {
        // Every side gets the same tank, so fluid access does not depend on the face queried.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.WATER_PIPE.get(),
                (blockEntity, side) -> blockEntity.irrigationFluidHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.WATER_TANK.get(),
                (blockEntity, side) -> blockEntity.irrigationFluidHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.IRRIGATION_INLET.get(),
                (blockEntity, side) -> blockEntity.irrigationFluidHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.IRRIGATION_CHANNEL.get(),
                (blockEntity, side) -> blockEntity.irrigationFluidHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.IRRIGATION_SPRINKLER.get(),
                (blockEntity, side) -> blockEntity.irrigationFluidHandler()
        );
        // The marketplace carriers hand the money bag and the goods over through the collection box's inventory.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.MARKETPLACE_COLLECTION_BOX.get(),
                (blockEntity, side) -> blockEntity.getItemHandler()
        );
        // Builders fetch their materials from the hut's inventory.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.BUILDERS_HUT.get(),
                (blockEntity, side) -> blockEntity.getInventory()
        );
        // The tailor takes its wool and leather from the shop table's inventory and stores its products there.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.TAILOR_SHOP_TABLE.get(),
                (blockEntity, side) -> blockEntity.getItemHandler()
        );
        // The pharmacist stores its medicines on the shelf and the counter takes treatments from it.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.MEDICINE_SHELF.get(),
                (blockEntity, side) -> blockEntity.getItemHandler()
        );
    }
}
