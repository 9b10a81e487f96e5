/*
 * Handles right-clicks on the city expansion table. On a physical client, the client-side call
 * opens the expansion screen with the table and player positions. On the server, the table's chunk
 * must be owned by the player and the connected city's town hall must be at upgrade level 2 or
 * higher. The first failed check sends a red chat message. Every server outcome returns CONSUME;
 * only the client screen path returns SUCCESS.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.client.screen.CityExpansionScreen;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * CityExpansionTableBlock — Interaction point for city chunk expansions.
 */
public class CityExpansionTableBlock extends Block {

    public CityExpansionTableBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level,
                                             BlockPos pos, Player player,
                                             BlockHitResult hit) {
        // Both conditions are needed: the dist check keeps the client-only Minecraft and screen
        // classes behind openClientScreen from being touched where they don't exist.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            openClientScreen(pos, player.blockPosition());
            return InteractionResult.SUCCESS;
        }

        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            ChunkPos tableChunk = new ChunkPos(pos);
            UUID playerUUID = player.getUUID();

            // Ownership is checked for the chunk the table stands in, not the chunk the player
            // stands in.
            if (!ChunkOwnership.isChunkOwnedBy(tableChunk, playerUUID)) {
                player.sendSystemMessage(Component.literal(
                    "\u00a7c[Stadterweiterung] Tisch muss in deinem eigenen Stadtgebiet stehen."));
                return InteractionResult.CONSUME;
            }

            if (!hasCityTownHallLevel2(serverLevel, tableChunk)) {
                player.sendSystemMessage(Component.literal(
                    "\u00a7c[Stadterweiterung] Rathaus (Stufe 2+) in deiner Stadt erforderlich."));
                return InteractionResult.CONSUME;
            }
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Follows chunk to connected city id, to City, to town hall position, to the block entity
     * there. Any broken link returns false: no city, no recorded hall position, or a block at that
     * position that isn't a TownHallBlockEntity. Upgrade level 2 or more passes; level 1 fails.
     */
    public static boolean hasCityTownHallLevel2(ServerLevel level, ChunkPos chunk) {
        UUID cityId = ChunkOwnership.getConnectedCityId(chunk);
        if (cityId == null) return false;
        City city = CityDataManager.getInstance(level).getCity(cityId);
        if (city == null || city.getTownHallPos() == null) return false;
        BlockEntity be = level.getBlockEntity(city.getTownHallPos());
        if (!(be instanceof TownHallBlockEntity townHall)) {
            return false;
        }
        return townHall.getUpgradeLevel() >= 2;
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClientScreen(BlockPos tablePos, BlockPos playerPos) {
        Minecraft.getInstance().setScreen(
            new CityExpansionScreen(tablePos, playerPos));
    }
}
