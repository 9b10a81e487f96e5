/*
 * Right-clicking the table with an empty hand does different work on each side. On the client it
 * opens ChunkRentalScreen. On the server it looks for a town hall with upgrade level 2 or higher
 * in a box around the table and sends a chat message if none is found. The server check does not
 * stop the client from opening the screen, because the two sides run separately.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.client.screen.ChunkRentalScreen;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Tisch-Block für die Chunk-Vermietung.
 *
 * <p>Ein Rechts-Klick auf den Tisch öffnet auf dem Client den Vermietungs-Bildschirm;
 * der Server meldet, wenn kein Rathaus (Stufe 2) in der Nähe steht.
 */
public class ChunkRentalTableBlock extends Block {

    public ChunkRentalTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The client branch returns SUCCESS after opening the screen. The server always returns
     * CONSUME, whether or not a town hall was found.
     */
    public InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit) {
        // Checking both isClientSide and the physical distribution keeps the client-only screen
        // classes out of reach on a dedicated server.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            openClientScreen(pos, player.blockPosition());
            return InteractionResult.SUCCESS;
        }
        // Server-seitig Gemeindegrund prüfen
        if (!level.isClientSide) {
            boolean hasTownHall = false;
            // This box is centred on the table, not on the player as in the purchase handler, and
            // spans 129 by 41 by 129 blocks.
            for (BlockPos checkPos : BlockPos.betweenClosed(
                    pos.offset(-64, -20, -64),
                    pos.offset(64, 20, 64))) {
                if (level.getBlockEntity(checkPos) instanceof TownHallBlockEntity th
                    && th.getUpgradeLevel() >= 2) {
                    hasTownHall = true;
                    break;
                }
            }
            if (!hasTownHall) {
                player.sendSystemMessage(Component.literal(
                    "§c[Chunk-Miettisch] Du benötigst ein Rathaus (Stufe 2) in der Nähe."));
            }
        }
        return InteractionResult.CONSUME;
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClientScreen(BlockPos tablePos, BlockPos playerPos) {
        // The screen receives the table position and the player's block position as they were at
        // the moment of the click.
        Minecraft.getInstance().setScreen(new ChunkRentalScreen(tablePos, playerPos));
    }
}
