package com.fenravan.iv.world.structure;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.CountrySellerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes Country Seller house structures and spawns the seller on the chair.
 * This works by detecting the chair block placement and checking if it's part of a country seller house.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class CountrySellerSpawnProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountrySellerSpawnProcessor.class);

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = event.getPlacedBlock();

        // Only process chair blocks
        if (state.getBlock() != ModBlocks.CHAIR.get()) return;

        BlockPos pos = event.getPos();

        // Check if there's already a country seller nearby (within 20 blocks)
        if (hasCountrySellerNearby(level, pos)) return;

        // Check if this chair is part of a Country Seller house structure
        if (isPartOfCountrySellerHouse(level, pos)) {
            spawnCountrySellerOnChair(level, pos);
        }
    }

    private static boolean hasCountrySellerNearby(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(CountrySellerEntity.class,
            new AABB(pos).inflate(20)).isEmpty();
    }

    private static boolean isPartOfCountrySellerHouse(ServerLevel level, BlockPos pos) {
        // A dark oak plank with a bookshelf on top within 15 blocks marks a Country Seller house
        for (int x = -15; x <= 15; x++) {
            for (int y = -15; y <= 15; y++) {
                for (int z = -15; z <= 15; z++) {
                    BlockPos checkPos = pos.offset(x, y, z);
                    BlockState state = level.getBlockState(checkPos);

                    if (state.getBlock() == Blocks.DARK_OAK_PLANKS) {
                        BlockState above = level.getBlockState(checkPos.above());
                        if (above.getBlock() == Blocks.BOOKSHELF) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public static void spawnCountrySellerOnChair(ServerLevel level, BlockPos chairPos) {
        CountrySellerEntity seller = ModEntities.COUNTRY_SELLER.get().create(level);
        if (seller != null) {
            // Spawn on top of the chair, facing yaw 180
            seller.moveTo(chairPos.getX() + 0.5, chairPos.getY() + 0.375, chairPos.getZ() + 0.5, 180f, 0f);
            seller.setYBodyRot(180f);
            seller.setYHeadRot(180f);
            // Persistence keeps the seller from despawning when no player is near.
            seller.setPersistenceRequired();

            // Store the chair position so the seller knows where it belongs
            seller.setChairPos(chairPos);

            level.addFreshEntity(seller);
            LOGGER.info("Spawned Country Seller '{}' on chair at {}", seller.getSellerName(), chairPos);
        }
    }
}
