// Stand-in for NeoForge's BaseFlowingFluid: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public abstract class BaseFlowingFluid extends FlowingFluid {
    private final Supplier<? extends Fluid> source;
    private final Supplier<? extends Fluid> flowing;
    private final int tickRate;

    protected BaseFlowingFluid(Properties properties) {
        this.source = properties.source;
        this.flowing = properties.flowing;
        this.tickRate = properties.tickRate;
    }

    public Fluid getSource() {
        return source.get();
    }

    public Fluid getFlowing() {
        return flowing.get();
    }

    public int getTickDelay(LevelReader level) {
        return tickRate;
    }

    public boolean isSame(Fluid other) {
        return other == source.get() || other == flowing.get();
    }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }

        public boolean isSource(FluidState state) {
            return false;
        }
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        public boolean isSource(FluidState state) {
            return true;
        }
    }

    public static class Properties {
        private final Supplier<? extends Fluid> source;
        private final Supplier<? extends Fluid> flowing;
        private int tickRate = 5;

        /**
         * The fluid type supplier is ignored here, while NeoForge keeps it for the fluid.
         */
        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> source, Supplier<? extends Fluid> flowing) {
            this.source = source;
            this.flowing = flowing;
        }

        /**
         * This and the next three setters store nothing, whereas NeoForge keeps the bucket, block,
         * slope distance and level drop for the fluid to use.
         */
        public Properties bucket(Supplier<? extends Item> bucket) {
            return this;
        }

        public Properties block(Supplier<? extends Block> block) {
            return this;
        }

        public Properties slopeFindDistance(int slopeFindDistance) {
            return this;
        }

        public Properties levelDecreasePerBlock(int levelDecreasePerBlock) {
            return this;
        }

        public Properties tickRate(int tickRate) {
            this.tickRate = tickRate;
            return this;
        }
    }
}
