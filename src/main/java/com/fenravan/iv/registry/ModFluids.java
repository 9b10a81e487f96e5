/*
 * Declares the mod's fluid registrations: one FluidType that describes crude oil's physical
 * behaviour and client rendering, plus source and flowing Fluid entries built from CrudeOilFluid.
 * Neither DeferredRegister creates its entries until it is attached to the mod event bus, and the
 * holders below resolve to the registered objects only after that.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.world.level.fluid.CrudeOilFluid;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Deferred Registers for the mod's fluids.
 */
public final class ModFluids {
    private ModFluids() {}

    /**
     * FluidType and Fluid live in separate registries, so the type and the source fluid can both
     * use the id crude_oil without clashing.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "intelligentvillagers");

    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "intelligentvillagers");

    /** Still, flowing and overlay textures all use the same sprite. */
    private static final ResourceLocation CRUDE_OIL_STILL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "block/crude_oil");
    /**
     * Each texture role has its own constant, so one role can point at a different sprite without
     * any change to the client extension below.
     */
    private static final ResourceLocation CRUDE_OIL_FLOW_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "block/crude_oil");
    private static final ResourceLocation CRUDE_OIL_OVERLAY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "block/crude_oil");

    /**
     * Crude oil: thick (high viscosity) source fluid.
     */
    public static final DeferredHolder<FluidType, FluidType> CRUDE_OIL_TYPE =
            FLUID_TYPES.register("crude_oil", () -> new FluidType(FluidType.Properties.create()
                    .density(870)
                    .viscosity(5000)
                    .temperature(300)
                    .lightLevel(0)
                    .canDrown(true)
                    .canSwim(false)
                    .canExtinguish(false)) {
                // NeoForge calls initializeClient only on the client side, so these texture
                // lookups are not used on a dedicated server.
                @Override
                public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
                    consumer.accept(new IClientFluidTypeExtensions() {
                        @Override
                        public ResourceLocation getStillTexture() {
                            return CRUDE_OIL_STILL_TEXTURE;
                        }

                        @Override
                        public ResourceLocation getFlowingTexture() {
                            return CRUDE_OIL_FLOW_TEXTURE;
                        }

                        @Override
                        public ResourceLocation getOverlayTexture() {
                            return CRUDE_OIL_OVERLAY_TEXTURE;
                        }

                        // -1 is 0xFFFFFFFF, which is opaque white in ARGB, so multiplying the
                        // sprite colour by it leaves every channel unchanged.
                        @Override
                        public int getTintColor() {
                            // No tint; the texture is used as is.
                            return -1;
                        }
                    });
                }
            });

    /**
     * The supplier runs when the register fires, and each fluid calls createProperties()
     * separately, so source and flowing each receive their own properties object.
     */
    public static final DeferredHolder<Fluid, CrudeOilFluid.Source> CRUDE_OIL_SOURCE =
            FLUIDS.register("crude_oil", () -> new CrudeOilFluid.Source(CrudeOilFluid.createProperties()));

    /**
     * The flowing variant needs a registry entry with its own distinct id, separate from the
     * source.
     */
    public static final DeferredHolder<Fluid, CrudeOilFluid.Flowing> CRUDE_OIL_FLOWING =
            FLUIDS.register("crude_oil_flowing", () -> new CrudeOilFluid.Flowing(CrudeOilFluid.createProperties()));
}
