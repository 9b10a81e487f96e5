// Stand-in for Minecraft's NoneFeatureConfiguration: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = Codec.of(config -> new CompoundTag(), tag -> INSTANCE);
}
