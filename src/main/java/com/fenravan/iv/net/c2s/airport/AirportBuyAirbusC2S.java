package com.fenravan.iv.net.c2s.airport;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.airport.AirportSyncS2C;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.airport.AirportControlStationBlock;
import com.fenravan.iv.world.vehicle.ScheduledAirbusBuild;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C2S Packet: Buy an Airbus for 100,000 V.
 *
 * Checks if player has enough V, then starts the scheduled build.
 */
public record AirportBuyAirbusC2S(BlockPos pos) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(AirportBuyAirbusC2S.class);

    public static final Type<AirportBuyAirbusC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "airport_buy_airbus")
    );

    public static final StreamCodec<ByteBuf, AirportBuyAirbusC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AirportBuyAirbusC2S::pos,
            AirportBuyAirbusC2S::new
    );

    @Override
    public Type<AirportBuyAirbusC2S> type() {
        return TYPE;
    }

    /**
     * Runs on the server thread via enqueueWork. Every check that can fail returns before the
     * balance is charged, so a refused purchase never costs the player anything.
     */
    public static void handle(AirportBuyAirbusC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer sp)) return;

            ServerLevel level = sp.serverLevel();
            // Rejects positions in unloaded chunks and positions beyond interaction reach (1.0
            // extra blocks), so a client cannot trigger a purchase for a station it is not
            // standing at.
            if (!level.isLoaded(msg.pos()) || !sp.canInteractWithBlock(msg.pos(), 1.0)) {
                sp.displayClientMessage(Component.translatable("message.intelligentvillagers.airport.invalid_station")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            BlockState state = level.getBlockState(msg.pos());

            if (!state.is(ModBlocks.AIRPORT_CONTROL_STATION.get())) {
                sp.displayClientMessage(Component.translatable("message.intelligentvillagers.airport.invalid_station")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }

            long cost = 100_000L;

            if (!OnlineSafeCurrencyV39.hasBalance(sp, cost)) {
                sp.displayClientMessage(Component.translatable("message.intelligentvillagers.airport.not_enough_v",
                        OnlineSafeCurrencyV39.format(cost)).withStyle(ChatFormatting.RED), true);
                return;
            }

            // The station is a two-block-tall block. The click may land on either half, but the
            // runway search and the fallback position are both measured from the lower half.
            DoubleBlockHalf half = state.getValue(AirportControlStationBlock.HALF);
            BlockPos lowerPos = (half == DoubleBlockHalf.LOWER) ? msg.pos() : msg.pos().below();

            // ========== FIND RUNWAY AND CALCULATE SPAWN POSITION ==========
            RunwayInfo runwayInfo = findRunwayAndSpawnPosition(level, lowerPos);

            BlockPos runwaySpawnPos;
            Direction airbusDirection;

            if (runwayInfo != null) {
                // Use runway info
                runwaySpawnPos = runwayInfo.spawnPos();
                airbusDirection = runwayInfo.direction();

                // Check if runway is long enough for Airbus
                int requiredLength = 45; // Airbus is 45 blocks long
                int requiredWidth = 28;  // Airbus is 28 blocks wide

                // The level hint is integer arithmetic on the required length. With 45 it gives
                // (45-40)/20+1 = 1.
                if (runwayInfo.length() < requiredLength) {
                    sp.displayClientMessage(Component.literal("§cRunway too short! Need " + requiredLength +
                            " blocks, have " + runwayInfo.length() +
                            ". Upgrade to Airport Level " + ((requiredLength - 40) / 20 + 1) + "!"), true);
                    return;
                }

                if (runwayInfo.width() < 10) {
                    sp.displayClientMessage(Component.literal("§cRunway too narrow! Need at least 10 blocks width."), true);
                    return;
                }

                // Only the runway width is checked here, against 10. The full 28-block footprint
                // is tested later by canPlaceAirbus.
                LOGGER.info("Using runway info: spawn={}, direction={}, level~{}", runwaySpawnPos, airbusDirection, runwayInfo.estimatedLevel());
            } else {
                // Fallback: use station-relative position
                runwaySpawnPos = calculateRunwaySpawnPosition(lowerPos);
                airbusDirection = Direction.SOUTH;
                LOGGER.warn("No runway found, using fallback position: {}", runwaySpawnPos);
            }

            // Space check with rotation
            if (!canPlaceAirbus(level, runwaySpawnPos, airbusDirection)) {
                sp.displayClientMessage(Component.literal("§cNot enough space on runway! Clear the runway first.\n§7Required: 45x28x12 blocks"), true);
                return;
            }

            // Deduct cost
            OnlineSafeCurrencyV39.removeBalance(sp, cost);

            // Start building with direction
            ScheduledAirbusBuild.startBuild(level, runwaySpawnPos, airbusDirection, sp.getUUID());

            // Play ChimeNote sound
            level.playSound(null, msg.pos(),
                    SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 1.0f, 1.0f);

            sp.displayClientMessage(Component.literal("§a✈ Airbus purchased! Building on runway facing " + airbusDirection.getName() + "..."), true);

            LOGGER.info("Player {} purchased Airbus for {} at {} facing {}",
                    sp.getName().getString(), OnlineSafeCurrencyV39.format(cost), runwaySpawnPos, airbusDirection);

            // Sync balance updates to client manually
            long newBalance = OnlineSafeCurrencyV39.getBalance(sp);
            // The level is hard-coded to 1 and the lists are empty. The only fresh value this
            // update carries is the balance after deduction.
            AirportSyncS2C syncPacket = new AirportSyncS2C(
                    msg.pos(),
                    newBalance,
                    1, // airport level
                    new ArrayList<>(),
                    new ArrayList<>()
            );
            sp.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
        });
    }

    /**
     * start and end are the corners of the flood-filled bounding box at the seed's Y. Nothing in
     * this file reads them.
     */
    private record RunwayInfo(BlockPos spawnPos, Direction direction, int length, int width, int estimatedLevel, BlockPos start, BlockPos end) {}

    /**
     * ========== FLOOD-FILL RUNWAY FINDER ==========
     *
     * 1. Searches broadly (radius 100) with vertical tolerance for the "first" runway block.
     * 2. Flood-fills from that block to collect all connected runway/edge blocks.
     * 3. Determines bounding box, direction, level.
     * 4. Spawn at the start of the bounding box along its length, centred across its width, one block above the runway.
     */
    private static RunwayInfo findRunwayAndSpawnPosition(ServerLevel level, BlockPos stationPos) {
        // Vertical layers are scanned in order from dy=-5 up to +5, and each layer is searched
        // ring by ring outward. So a runway block lower down wins over a nearer one higher up. A
        // full miss costs about 11 × 201² block reads.
        int searchRadius = 100;

        // 1. Search for the FIRST runway block with vertical tolerance (-5 to +5)
        BlockPos firstRunwayBlock = null;
        int firstRunwayY = -1;

        // Iterate radii from closest to farthest to find the "seed" block
        for (int dy = -5; dy <= 5; dy++) {
            int checkY = stationPos.getY() + dy;
            // Skips negative Y values. In dimensions whose floor is below zero, runways there are
            // never found.
            if (checkY < 0) continue;

            for (int dist = 1; dist <= searchRadius; dist++) {
                // Check only outer ring
                for (int dx = -dist; dx <= dist; dx++) {
                    for (int dz = -dist; dz <= dist; dz++) {
                        // Visits only the square ring at Chebyshev distance dist. Cells inside the
                        // ring were already checked at smaller radii.
                        if (Math.abs(dx) != dist && Math.abs(dz) != dist) continue;

                        BlockPos checkPos = new BlockPos(
                                stationPos.getX() + dx,
                                checkY,
                                stationPos.getZ() + dz
                        );

                        BlockState state = level.getBlockState(checkPos);
                        if (state.is(ModBlocks.LANDING_RUNWAY.get())) {
                            firstRunwayBlock = checkPos;
                            firstRunwayY = checkY;
                            break;
                        }
                    }
                    if (firstRunwayBlock != null) break;
                }
                if (firstRunwayBlock != null) break;
            }
            if (firstRunwayBlock != null) break;
        }

        if (firstRunwayBlock == null) {
            LOGGER.warn("No runway found near station at {}", stationPos);
            return null;
        }

        LOGGER.info("Found first runway block at {}", firstRunwayBlock);

        // 2. Flood Fill from the seed block to find connected runway area
        Set<BlockPos> runwayBlocks = new HashSet<>();
        Queue<BlockPos> toCheck = new LinkedList<>();
        toCheck.add(firstRunwayBlock);

        int minX = firstRunwayBlock.getX();
        int maxX = firstRunwayBlock.getX();
        int minZ = firstRunwayBlock.getZ();
        int maxZ = firstRunwayBlock.getZ();

        // We use 2D neighbor check (X, Z) for the runway surface

        while (!toCheck.isEmpty() && runwayBlocks.size() < 10000) { // Limit to 10k blocks
            BlockPos current = toCheck.poll();
            if (runwayBlocks.contains(current)) continue;

            // Verify it is runway
            BlockState state = level.getBlockState(current);
            // Edge blocks join the fill and widen the bounding box, but only a LANDING_RUNWAY
            // block can be the seed.
            if (!state.is(ModBlocks.LANDING_RUNWAY.get()) && !state.is(ModBlocks.RUNWAY_EDGE.get())) {
                continue;
            }

            runwayBlocks.add(current);

            // Update bounds
            minX = Math.min(minX, current.getX());
            maxX = Math.max(maxX, current.getX());
            minZ = Math.min(minZ, current.getZ());
            maxZ = Math.max(maxZ, current.getZ());

            // Add neighbors (4-way connectivity)
            toCheck.add(current.offset(1, 0, 0));
            toCheck.add(current.offset(-1, 0, 0));
            toCheck.add(current.offset(0, 0, 1));
            toCheck.add(current.offset(0, 0, -1));
        }

        if (runwayBlocks.isEmpty()) {
            LOGGER.warn("Flood-fill found no runway blocks");
            return null;
        }

        // 3. Analyze bounds to get Length and Direction
        int runwayLengthZ = maxZ - minZ + 1;
        int runwayWidthX = maxX - minX + 1;

        LOGGER.info("Runway bounds: ({},{}) to ({},{}), size {}x{}",
                minX, minZ, maxX, maxZ, runwayWidthX, runwayLengthZ);

        Direction airbusDirection;
        int length;
        int width;

        // Ties, such as a square runway, resolve to the Z axis and WEST.
        if (runwayLengthZ >= runwayWidthX) {
            // Runs along Z axis (North-South)
            // Airbus should face WEST or EAST
            airbusDirection = Direction.WEST;
            length = runwayLengthZ;
            width = runwayWidthX;
        } else {
            // Runs along X axis (East-West)
            // Airbus should face SOUTH (default)
            airbusDirection = Direction.SOUTH;
            length = runwayWidthX;
            width = runwayLengthZ;
        }

        // Rough level estimate from runway length, clamped to 1..5
        int estimatedLevel = Math.max(1, Math.min(5, (length - 60) / 25 + 1));

        // 4. Calculate Spawn Position at the start of the runway area found by flood fill, centred across its width
        int centerX;
        int centerZ;

        // The width axis is centred with integer halves of the box measured from its min corner
        // (a 10-wide box starting at x=0 centres on x=5). The length axis starts at the min
        // corner, because canPlaceAirbus scans the length forward from the origin.
        if (airbusDirection == Direction.WEST) {
            // Airbus faces West/East. Runway runs North-South (Z)
            centerX = minX + (runwayWidthX / 2);
            centerZ = minZ;
        } else {
            // Airbus faces South. Runway runs East-West (X)
            centerX = minX;
            centerZ = minZ + (runwayLengthZ / 2);
        }

        // Target spawn position: 1 block above runway Y
        BlockPos spawnPos = new BlockPos(centerX, firstRunwayY + 1, centerZ);

        LOGGER.info("✅ Airbus spawn: pos={}, direction={}, runway={}x{}, level~{}",
                spawnPos, airbusDirection, length, width, estimatedLevel);

        return new RunwayInfo(spawnPos, airbusDirection, length, width, estimatedLevel,
                new BlockPos(minX, firstRunwayY, minZ),
                new BlockPos(maxX, firstRunwayY, maxZ));
    }

    /**
     * Check if Airbus can be placed at the given position (with rotation) WITHOUT destroying anything.
     * Performs a 3D scan of the footprint and height to detect obstructions like trees.
     */
    private static boolean canPlaceAirbus(ServerLevel level, BlockPos origin, Direction facing) {
        int airbusLength = 45;
        int airbusWidth = 28;
        int airbusHeight = 14;

        // Offset range relative to origin:
        // facing WEST/EAST: length along +Z (0 to Length), width along X (-Width/2 to +Width/2)
        // otherwise:        length along +X (0 to Length), width along Z (-Width/2 to +Width/2)

        int checkLengthZ;
        int checkLengthX;
        int halfWidthX;
        int halfWidthZ;
        int yStart = 0; // Start checking from floor (0)
        // The loop is inclusive, so it scans 15 layers (y 0..14). The player-facing message still
        // says 12.
        int yEnd = 0 + airbusHeight; // Check up to airbusHeight blocks up

        // Facing WEST or EAST, the length runs along +Z from the origin and the width is centred
        // on X. Otherwise the length runs along +X and the width along Z. The inclusive bounds
        // make the scanned box 29 × 15 × 46.
        if (facing == Direction.WEST || facing == Direction.EAST) {
            checkLengthZ = airbusLength;
            checkLengthX = 0;
            halfWidthX = airbusWidth / 2;
            halfWidthZ = 0;
        } else {
            checkLengthX = airbusLength;
            checkLengthZ = 0;
            halfWidthX = 0;
            halfWidthZ = airbusWidth / 2;
        }

        int minX = -halfWidthX;
        int maxX = checkLengthX + halfWidthX;
        int minZ = -halfWidthZ;
        int maxZ = checkLengthZ + halfWidthZ;

        int blockedCount = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = yStart; y <= yEnd; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos checkPos = origin.offset(x, y, z);
                    BlockState state = level.getBlockState(checkPos);

                    // Any block not in this list counts as an obstruction, including other natural
                    // terrain such as sand or deepslate.
                    if (!state.isAir() &&
                        !state.canBeReplaced() &&
                        // Runway elements and plain terrain do not count as obstructions
                        !state.is(ModBlocks.LANDING_RUNWAY.get()) &&
                        !state.is(ModBlocks.RUNWAY_EDGE.get()) &&
                        !state.is(ModBlocks.TAXIWAY.get()) &&
                        !state.is(ModBlocks.APRON.get()) &&
                        !state.is(ModBlocks.RUNWAY_LIGHT.get()) &&
                        !state.is(ModBlocks.APPROACH_LIGHT.get()) &&
                        !state.is(ModBlocks.THRESHOLD_LIGHT.get()) &&
                        !state.is(ModBlocks.RUNWAY_END_LIGHT.get()) &&
                        !state.is(ModBlocks.BEACON_LIGHT.get()) &&
                        !state.is(Blocks.GRAY_CONCRETE) &&
                        !state.is(Blocks.WHITE_CONCRETE) &&
                        !state.is(Blocks.YELLOW_CONCRETE) &&
                        !state.is(Blocks.BLACK_CONCRETE) &&
                        !state.is(Blocks.GRASS_BLOCK) &&
                        !state.is(Blocks.DIRT) &&
                        !state.is(Blocks.STONE)) {

                        blockedCount++;
                        if (blockedCount <= 5) { // Log first few obstructions
                            LOGGER.info("Airbus placement blocked at {} by {} (Y={})",
                                    checkPos, state.getBlock(), checkPos.getY());
                        }
                    }
                }
            }
        }

        if (blockedCount > 0) {
            LOGGER.warn("Airbus placement blocked by {} total blocks!", blockedCount);
            return false;
        }

        return true;
    }

    /**
     * Fallback spawn position relative to the station, used when no runway is found.
     */
    private static BlockPos calculateRunwaySpawnPosition(BlockPos stationPos) {
        // The fixed offsets place the result at station + (-25, -14, 0) relative to the lower
        // half. No block there is checked except through canPlaceAirbus.
        BlockPos airportAnchor = stationPos.offset(-45, -15, -35);

        int runwayStartX = 15;
        int runwayStartZ = 10;
        int runwayWidth = 10;

        int centerX = runwayStartX + runwayWidth / 2;
        int spawnZ = runwayStartZ + 25;

        return new BlockPos(
                airportAnchor.getX() + centerX,
                airportAnchor.getY() + 1,
                airportAnchor.getZ() + spawnZ
        );
    }

    // Default rotation
    private static boolean canPlaceAirbus(ServerLevel level, BlockPos origin) {
        return canPlaceAirbus(level, origin, Direction.SOUTH);
    }
}
