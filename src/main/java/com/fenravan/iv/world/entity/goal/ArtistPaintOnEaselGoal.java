package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.net.s2c.ArtistPaintStartS2C;
import com.fenravan.iv.world.entity.ArtistEntity;
import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artist paints portraits into EMPTY portrait-frame blocks near the artist.
 * <p>
 * The goal claims a nearby empty master {@link PortraitBlockEntity}, waits until
 * the owner is within range, then sends {@link ArtistPaintStartS2C} once to the
 * owner with the portrait position, artist id and either the prompt or the
 * library image id.
 * <p>
 * Every {@link #TICKS_PER_PROGRESS_STEP} ticks the paint progress of the claimed
 * portrait rises by {@link #PROGRESS_PER_STEP}, up to {@link #HOLD_BELOW_COMPLETE}.
 * <p>
 * <b>Failure handling:</b>
 * <ul>
 *   <li>If the targeted portrait vanishes mid-job (broken / unloaded), the
 *       goal drops its {@code targetPortraitPos} and searches again.</li>
 *   <li>Owner missing or out of range: the start packet is held back until
 *       they are in range.</li>
 *   <li>After {@link #JOB_TIMEOUT_TICKS} the claim is released and the owner
 *       is told to try again.</li>
 * </ul>
 */
public class ArtistPaintOnEaselGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArtistPaintOnEaselGoal.class);

    /** How far the artist searches for an empty portrait (blocks). */
    private static final int SEARCH_RADIUS = 6;

    /** How often the artist bumps progress. */
    private static final int TICKS_PER_PROGRESS_STEP = 20;

    /** Max squared distance between the artist and the owner for the start
     *  packet to be sent. 1024 = 32 blocks. */
    private static final double OWNER_PROXIMITY_SQR = 32.0 * 32.0;

    /** Progress gained per progress step. */
    private static final float PROGRESS_PER_STEP = 0.05F;

    /** Ceiling for the progress this goal sets on its own. */
    private static final float HOLD_BELOW_COMPLETE = 0.9F;

    /** Max ticks a job runs before we give up (~90 seconds). After this we
     *  release the paint-claim and flip {@code Painting=false}. */
    private static final int JOB_TIMEOUT_TICKS = 90 * 20;

    /** Value of {@code startSent} once the start packet has gone out. */
    private static final String START_SENT_FLAG = "SENT";

    private final ArtistEntity artist;
    /** The portrait position we've claimed. null = not yet
     *  assigned (searching). Non-null = actively working that block entity. */
    private BlockPos targetPortraitPos = null;
    private int tickCounter = 0;
    /** Ticks spent in the current job. Resets on start() and on every new
     *  claim. Drives {@link #JOB_TIMEOUT_TICKS}. */
    private int jobTickCounter = 0;
    private int portraitSearchCooldown = 0;

    public ArtistPaintOnEaselGoal(ArtistEntity artist) {
        this.artist = artist;
        // No flags — this goal runs alongside movement goals.
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        return artist.isAlive()
            && !artist.level().isClientSide
            && artist.hasJob();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        targetPortraitPos = null;
        tickCounter = 0;
        jobTickCounter = 0;
        portraitSearchCooldown = 0;
        // Reset the sentinel so a fresh job sends a fresh packet on its
        // first in-proximity window.
        startSent = "";
        // Painting transitions to true only once we have a target and the
        // start packet has been sent.
        artist.setPainting(false);
    }

    @Override
    public void stop() {
        // Release any claimed empty portrait we were mid-job on so
        // `beingPaintedBy` doesn't stay stuck.
        releaseClaimedPortraitIfIncomplete();
        targetPortraitPos = null;
        startSent = "";
        artist.setPainting(false);
    }

    /** Per-goal guard — the start packet is sent once per claimed portrait.
     *  Reset on every start(). */
    private String startSent = "";

    @Override
    public void tick() {
        if (!(artist.level() instanceof ServerLevel level)) return;

        // Step 1 — find or keep an empty portrait claim.
        if (targetPortraitPos == null) {
            artist.setPainting(false);
            // tickCounter is shared with Step 3 and post-incremented, so the reminder fires on the
            // first searching tick (counter 0) and then every 100 ticks.
            if (tickCounter++ % 100 == 0) {
                // Remind the owner every 100 ticks while no frame is found.
                ServerPlayer owner = resolveOwner(level);
                if (owner != null) {
                    artist.sendChat(owner, "§7Ich warte auf einen leeren §fPortrait-Rahmen§7 in meiner Nähe…");
                }
            }
            // After a search the cooldown is 40 and is decremented on 40 ticks, so searches run
            // every 41 ticks.
            if (portraitSearchCooldown > 0) { portraitSearchCooldown--; return; }
            portraitSearchCooldown = 40;
            targetPortraitPos = findNearbyEmptyPortrait(level);
            if (targetPortraitPos == null) return;
            // Only claim if the portrait is currently loaded; otherwise retry the search.
            BlockEntity be = getLoadedPortrait(level, targetPortraitPos);
            // An unloaded target is not claimed, and the position is dropped so the next search
            // starts fresh.
            if (!(be instanceof PortraitBlockEntity cfe)) {
                targetPortraitPos = null;
                return;
            }
            cfe.setBeingPaintedBy(artist.getStringUUID());
            cfe.setPaintProgress(0.0F);
            // Re-arm the timeout clock when a fresh portrait is claimed.
            jobTickCounter = 0;
            LOGGER.info("[ArtistPaint] {} claimed portrait at {}",
                artist.getArtistName(), targetPortraitPos);
        }

        // Step 2 — first owner contact: send the start packet.
        if (startSent.isEmpty()) {
            ServerPlayer owner = resolveOwner(level);
            if (owner == null) return;
            if (owner.distanceToSqr(artist) > OWNER_PROXIMITY_SQR) return;

            // Missing prompt / image id or an unknown source: release the
            // claim and clear the job instead of sending a packet.
            String src = artist.getJobSource();
            String prompt = "";
            String libraryId = "";
            // Each failure branch clears the job. hasJob() then turns false, canContinueToUse
            // fails, and stop() runs.
            if ("GENERATE_FRESH".equals(src)) {
                prompt = artist.getJobPrompt();
                if (prompt == null || prompt.isEmpty()) {
                    artist.sendChat(owner, "§7Ich habe keinen Prompt erhalten — bitte sag mir nochmal was ich malen soll.");
                    releaseClaimedPortraitIfIncomplete();
                    artist.clearJob();
                    targetPortraitPos = null;
                    startSent = "";
                    return;
                }
            } else if ("FROM_LIBRARY".equals(src)) {
                libraryId = artist.getJobImageId();
                if (libraryId == null || libraryId.isEmpty()) {
                    artist.sendChat(owner, "§7Du hast kein Bild aus deiner Sammlung ausgewählt.");
                    releaseClaimedPortraitIfIncomplete();
                    artist.clearJob();
                    targetPortraitPos = null;
                    startSent = "";
                    return;
                }
            } else {
                // Unknown source — bail out before sending a packet.
                releaseClaimedPortraitIfIncomplete();
                artist.clearJob();
                targetPortraitPos = null;
                startSent = "";
                return;
            }

            PacketDistributor.sendToPlayer(owner,
                new ArtistPaintStartS2C(
                    targetPortraitPos, artist.getId(), prompt, libraryId));
            // Same value as START_SENT_FLAG. Only non-emptiness is checked.
            startSent = "SENT";
            artist.setPainting(true);
        }

        // Step 3 — tick progress on the claimed portrait.
        jobTickCounter++;
        // Progress rises 0.05 every 20 ticks. From 0 it reaches the 0.9 ceiling after 18 steps
        // (360 ticks, about 18 s) and then holds there until released.
        if (tickCounter++ % TICKS_PER_PROGRESS_STEP == 0) {
            BlockEntity be = getLoadedPortrait(level, targetPortraitPos);
            if (!(be instanceof PortraitBlockEntity cfe)) {
                // Portrait disappeared mid-job (broken / unloaded / replaced).
                // Drop the target; the next tick searches again.
                LOGGER.info("[ArtistPaint] target portrait at {} disappeared — releasing job", targetPortraitPos);
                // The claim is not cleared here because the block entity cannot be reached. Only
                // the local target and sentinel reset.
                targetPortraitPos = null;
                startSent = "";
                artist.setPainting(false);
                return;
            }
            float current = cfe.getPaintProgress();
            if (current < HOLD_BELOW_COMPLETE) {
                cfe.setPaintProgress(Math.min(HOLD_BELOW_COMPLETE, current + PROGRESS_PER_STEP));
            }
        }

        // Step 4 — timeout. Releases the claim, flips Painting=false and
        // clears the sentinel; the job itself is kept.
        if (jobTickCounter >= JOB_TIMEOUT_TICKS) {
            LOGGER.info("[ArtistPaint] {} job timed out after {}s — releasing canvas",
                artist.getArtistName(), JOB_TIMEOUT_TICKS / 20);
            ServerPlayer owner = resolveOwner(level);
            if (owner != null) {
                artist.sendChat(owner, "§7Die Farben wollten nicht trocknen. Versuche es gleich nochmal, bring einen frischen Rahmen…");
            }
            releaseClaimedPortraitIfIncomplete();
            targetPortraitPos = null;
            startSent = "";
            artist.setPainting(false);
            // Zeroed here as well, since a re-claim in Step 1 re-arms it only when a new frame is
            // found.
            jobTickCounter = 0;
            return;
        }
    }

    /** Look up the owner among the players of this level. Null when
     *  there is no owner or the owner isn't here. */
    private ServerPlayer resolveOwner(ServerLevel level) {
        // A null owner UUID short-circuits the search. Owners in another dimension also resolve to
        // null.
        if (artist.getOwnerUuid() == null) return null;
        for (ServerPlayer p : level.players()) {
            if (p.getUUID().equals(artist.getOwnerUuid())) return p;
        }
        return null;
    }

    /** Release the portrait we were mid-job on, if this artist still holds
     *  the claim, so {@code beingPaintedBy} doesn't hang around forever. */
    private void releaseClaimedPortraitIfIncomplete() {
        if (targetPortraitPos == null) return;
        if (!(artist.level() instanceof ServerLevel level)) return;
        BlockEntity be = getLoadedPortrait(level, targetPortraitPos);
        if (be instanceof PortraitBlockEntity cfe
            && cfe.getBeingPaintedBy().equals(artist.getStringUUID())) {
            cfe.setBeingPaintedBy("");
            // Push an unfinished portrait to 1.0.
            if (cfe.getPaintProgress() < 1.0F) cfe.setPaintProgress(1.0F);
        }
    }

    /** Scan the level around the artist for an empty {@link PortraitBlockEntity}.
     *  Empty means: {@code selectedImageId} is blank AND the
     *  {@code imageHash} is also blank AND it isn't being claimed by a different
     *  painter. */
    private BlockPos findNearbyEmptyPortrait(ServerLevel level) {
        BlockPos origin = artist.blockPosition();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;
        int r = SEARCH_RADIUS;
        // Iterate the block entities of each chunk that overlaps the search box.
        int minX = origin.getX() - r;
        int maxX = origin.getX() + r;
        int minY = origin.getY() - r;
        int maxY = origin.getY() + r;
        int minZ = origin.getZ() - r;
        int maxZ = origin.getZ() + r;
        // Shifting by 4 gives the chunk coordinate and rounds toward negative infinity, so x = -1
        // lands in chunk -1, not 0.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // Skip unloaded chunks so the search never loads them.
                LevelChunk chunk =
                    level.getChunkSource().getChunkNow(chunkX, chunkZ);
                // getChunkNow returns null for chunks that are not loaded, so the scan never
                // triggers a load.
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof PortraitBlockEntity cfe)) continue;
                    var p = cfe.getBlockPos();
                    // A chunk spans more than the search box, so each block entity is filtered
                    // back to the box of ±6 blocks.
                    if (p.getX() < minX || p.getX() > maxX
                        || p.getY() < minY || p.getY() > maxY
                        || p.getZ() < minZ || p.getZ() > maxZ) continue;
                    // Only the master block is a valid "empty portrait" anchor —
                    // otherwise several BlockPoses would resolve to the same
                    // multiblock, leading to double-painting.
                    if (!cfe.isMaster()) continue;

                    // Empty = no image piped in.
                    boolean hasImage = !cfe.getSelectedImageId().isEmpty()
                        || !cfe.getImageHash().isEmpty();
                    if (hasImage) continue;

                    // If the panel is being claimed by a different painter,
                    // treat it as unavailable.
                    String painter = cfe.getBeingPaintedBy();
                    // A frame already claimed by this same artist still counts as empty, so it can
                    // be re-found after a restart of the goal.
                    if (!painter.isEmpty() && !painter.equals(artist.getStringUUID())) continue;

                    double d = p.distSqr(origin);
                    // An immutable copy is stored so the chosen position cannot change under later
                    // use.
                    if (d < bestDistSqr) { bestDistSqr = d; best = p.immutable(); }
                }
            }
        }
        return best;
    }

    /** Resolve a block entity at a BlockPos only if its chunk is already
     *  loaded, so we never force-load chunks from a paint goal. */
    private static BlockEntity getLoadedPortrait(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        // Same rule as the search: no position is resolved unless its chunk is already loaded.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return null;
        return level.getBlockEntity(pos);
    }
}
