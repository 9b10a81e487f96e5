package com.fenravan.iv.world.level.feature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Deferred Register for the mod's world generation features.
 */
public final class ModFeatures {
    private ModFeatures() {}

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "intelligentvillagers");

    /** Crude oil pockets under the surface, placed by the biome modifiers in data. */
    public static final DeferredHolder<Feature<?>, CrudeOilFeature> CRUDE_OIL =
            FEATURES.register("crude_oil", () -> new CrudeOilFeature(NoneFeatureConfiguration.CODEC));
}
