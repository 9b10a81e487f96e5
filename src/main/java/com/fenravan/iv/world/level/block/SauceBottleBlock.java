/*
 * Sauce bottle: a thin decoration block whose COLOR state selects one of four sauce colours. The
 * baked model is hidden, so the bottle is drawn by the renderer of its SauceBottleBlockEntity.
 * Each BottleColor carries a packed colour value and a lower-case serialized name. Because COLOR
 * lives in the block state, it is saved and synced with the block rather than with the block
 * entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SauceBottleBlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Sauce bottle on a table; COLOR picks the sauce, and the bottle is drawn in that colour by its
 * block entity renderer.
 */
public class SauceBottleBlock extends DecorationBlock implements EntityBlock {
    /**
     * Stored in the block state under the name "color", with one value per BottleColor.
     */
    public static final EnumProperty<BottleColor> COLOR = EnumProperty.create("color", BottleColor.class);

    public SauceBottleBlock(BlockBehaviour.Properties properties) {
        // A 4 by 4 footprint centred on the block (six pixels of margin on each side), ten pixels
        // high.
        super(properties, Block.box(6, 0, 6, 10, 10, 10));
        // Built on defaultBlockState(), so defaults registered by DecorationBlock are kept and RED
        // is set on top of them.
        registerDefaultState(defaultBlockState().setValue(COLOR, BottleColor.RED));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call adds DecorationBlock's own properties; without it, setting them on this
        // block would fail.
        super.createBlockStateDefinition(builder);
        builder.add(COLOR);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The baked model is not drawn, so the bottle appears only through its block entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SauceBottleBlockEntity(pos, state);
    }

    public enum BottleColor implements StringRepresentable {
        /**
         * Each constant stores its colour as one packed int, returned by getColor.
         */
        RED(0xCC2222), YELLOW(0xE8C020), BROWN(0x6B3A1E), WHITE(0xF2F0E6);

        private final int color;

        BottleColor(int color) {
            this.color = color;
        }

        /** RGB colour of the bottle's sauce. */
        public int getColor() {
            return color;
        }

        @Override
        public String getSerializedName() {
            // Gives the lower-case state names "red", "yellow", "brown" and "white".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
