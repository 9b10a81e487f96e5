package com.fenravan.iv.world.level.fluid;

import com.fenravan.iv.registry.ModFluids;
import com.fenravan.iv.registry.ModItems;

import net.neoforged.neoforge.fluids.BaseFlowingFluid;

/**
 * Crude oil: a slow, thick fluid of the crude oil type, carried in its bucket and in tanks. It
 * has no fluid block of its own: oil in the ground is the crude oil block with its block entity.
 */
public final class CrudeOilFluid {
    private CrudeOilFluid() {}

    /** Shared by both variants; the holders resolve lazily, as fluids register before items. */
    public static BaseFlowingFluid.Properties createProperties() {
        return new BaseFlowingFluid.Properties(ModFluids.CRUDE_OIL_TYPE, ModFluids.CRUDE_OIL_SOURCE, ModFluids.CRUDE_OIL_FLOWING)
                .bucket(ModItems.CRUDE_OIL_BUCKET)
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2)
                .tickRate(30);
    }

    public static class Source extends BaseFlowingFluid.Source {
        public Source(BaseFlowingFluid.Properties properties) {
            super(properties);
        }
    }

    public static class Flowing extends BaseFlowingFluid.Flowing {
        public Flowing(BaseFlowingFluid.Properties properties) {
            super(properties);
        }
    }
}
