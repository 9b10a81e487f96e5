package com.fenravan.iv.event;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.SeatEntity;
import com.fenravan.iv.world.level.block.BlindsBlock;
import com.fenravan.iv.world.level.block.CourtBlock;
import com.fenravan.iv.world.level.block.cinema.CinemaCounterBlock;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.KitchenCabinetBlock;
import com.fenravan.iv.world.level.block.KitchenCounterBlock;
import com.fenravan.iv.world.level.block.Sittable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public class SeatInteractionHandler {

    /**
     * Filled lazily on first use, since the mod's registered blocks can't be resolved when the
     * class loads.
     */
    private static Map<Block, Double> SEAT_HEIGHTS = null;

    private static Map<Block, Double> getSeatHeights() {
        // No lock: this runs from the interaction event thread, and concurrent first calls would
        // only build the same map twice.
        if (SEAT_HEIGHTS == null) {
            SEAT_HEIGHTS = new HashMap<>();
            // Custom seat heights for the mod's own seats (checked before any other detection)
            SEAT_HEIGHTS.put(ModBlocks.BAR_STOOL.get(), 0.875);
            SEAT_HEIGHTS.put(ModBlocks.COUNCIL_SEAT.get(), 0.5);
            SEAT_HEIGHTS.put(ModBlocks.THRONE.get(), 0.375);
        }
        return SEAT_HEIGHTS;
    }

    /**
     * LOW priority lets other handlers act on the click first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        // Seat mounting only on shift+empty-hand click
        if (!player.isShiftKeyDown()) return;

        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        // Both hands must be empty, so using held items on these blocks is never taken over.
        if (!mainHand.isEmpty() || !offHand.isEmpty()) return;

        // Skip if player is already riding something
        if (player.isPassenger()) return;

        // Skip blocks that handle sitting themselves, and weapon stations, which a sneaking player mans
        if (block instanceof Sittable) return;
        if (level.getBlockEntity(pos) instanceof com.fenravan.iv.world.level.block.entity.military.WeaponStation) return;

        // Skip non-seat blocks (fridge, cabinet, counter, blinds, the court, whose shift-use opens the law book,
        // and the cinema counter, whose shift-use hires its ticket seller)
        if (block instanceof FridgeBlock ||
            block instanceof KitchenCabinetBlock ||
            block instanceof KitchenCounterBlock ||
            block instanceof BlindsBlock ||
            block instanceof CourtBlock ||
            block instanceof CinemaCounterBlock) {
            return;
        }

        // Determine if this block should be a seat and get its height
        Double seatHeight = getSeatHeight(state, block, level, pos);
        if (seatHeight == null) return; // Not a seat block

        // The client only cancels, stopping the vanilla use and swinging the hand; only the server
        // spawns the seat entity.
        if (level.isClientSide) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // Check if a seat entity already exists at this position (prevent spam)
        List<SeatEntity> existingSeats = level.getEntitiesOfClass(
            SeatEntity.class,
            new AABB(pos)
        );
        // One seat per block position, so repeated clicks don't pile up seat entities.
        if (!existingSeats.isEmpty()) return;

        SeatEntity seat = new SeatEntity(level, pos, seatHeight);
        level.addFreshEntity(seat);
        // The seat is added to the level before startRiding, so the player mounts an entity that
        // is already in the world.
        player.startRiding(seat);

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    /**
     * Determine the seat riding height for a block, or null if it's not a seat block.
     * Uses a multi-tier detection approach:
     *   1. Custom map (highest priority)
     *   2. Keyword detection on the block's description ID
     *   3. Block class checks (StairBlock, SlabBlock)
     *   4. Shape-based detection (any block with collision)
     */
    private static Double getSeatHeight(BlockState state, Block block, Level level, BlockPos pos) {
        Map<Block, Double> customHeights = getSeatHeights();

        // Tier 1: Custom heights
        if (customHeights.containsKey(block)) {
            // Custom entries win over every later tier, so a mod seat named like "throne" keeps
            // its own height.
            return customHeights.get(block);
        }

        // Tier 2: Seat-related keywords in the description ID
        // Also matches furniture from other mods by name
        String blockName = block.getDescriptionId().toLowerCase();
        // Matches substrings of the description ID, so any block whose ID contains one of these
        // words, including logs and hay, seats at 0.5.
        if (blockName.contains("chair") || blockName.contains("stool") ||
            blockName.contains("seat") || blockName.contains("bench") ||
            blockName.contains("sofa") || blockName.contains("couch") ||
            blockName.contains("throne") || blockName.contains("log") ||
            blockName.contains("hay")) {
            return 0.5;
        }

        // Tier 3: Stairs
        if (block instanceof StairBlock) {
            // Only bottom-half stairs are seats; a stair without a HALF property also returns
            // null.
            if (state.hasProperty(StairBlock.HALF) &&
                state.getValue(StairBlock.HALF) == Half.BOTTOM) {
                return 0.5;
            }
            return null; // Top half stair - not a seat
        }

        // Tier 3: Slabs
        if (block instanceof SlabBlock) {
            if (state.hasProperty(SlabBlock.TYPE)) {
                SlabType slabType = state.getValue(SlabBlock.TYPE);
                if (slabType == SlabType.BOTTOM) {
                    return 0.5;
                } else if (slabType == SlabType.DOUBLE) {
                    // Double slabs count as full blocks and share the fallback height of 1.0.
                    return 1.0;
                }
            }
            return null; // Top slab - not a seat
        }

        // Tier 4: Shape fallback - any block with collision is a potential seat
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            // Any other block with a collision shape seats at 1.0, so most solid blocks can be sat
            // on.
            return 1.0;
        }

        return null;
    }

}
