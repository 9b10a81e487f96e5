/*
 * Ranks work targets by a cheap travel cost so pathfinding tries the most promising first.
 * estimate adds horizontal distance, a height-difference penalty and a roughness penalty from
 * sampled heightmap columns, and sortCandidates and bestCandidate order or pick by it. Lists over
 * 256 are first cut by coarseScore. A target in an unloaded chunk or on an unloaded column, or in
 * another owner's chunk, scores infinite.
 */
package com.fenravan.iv.pathfinding.terrain;

import com.fenravan.iv.economy.ChunkOwnership;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/** Ranks viable work targets before pathfinding runs. */
public final class WorkTargetScorer
{
    /**
     * Upper bound on candidates kept for exact terrain scoring; larger lists are
     * first reduced to the nearest ones by a cheap coarse score.
     */
    private static final int MAX_TERRAIN_SCORED_CANDIDATES = 256;

    private record ScoredTarget(BlockPos pos, double score) {}

    /**
     * estimate reaches this cap for horizontal distances beyond 88 blocks (ceil(89/8) = 12).
     */
    private static final int MAX_SAMPLES = 12;

    private WorkTargetScorer()
    {
    }

    /** Rank candidates in place and remove unreachable or foreign-owned targets. */
    public static void sortCandidates(
        ServerLevel level,
        BlockPos from,
        List<BlockPos> candidates,
        UUID owner
    )
    {
        // Lists of 0 or 1 entry need no sorting; a single target with an infinite estimate is removed.
        if (candidates.size() < 2)
        {
            if (!candidates.isEmpty()
                && !Double.isFinite(estimate(level, from, candidates.get(0), owner)))
            {
                candidates.clear();
            }
            return;
        }

        if (candidates.size() > MAX_TERRAIN_SCORED_CANDIDATES)
        {
            // Keep only the best candidates by coarse score in a bounded max-heap.
            var nearest = new PriorityQueue<ScoredTarget>(
                MAX_TERRAIN_SCORED_CANDIDATES,
                Comparator.comparingDouble(ScoredTarget::score).reversed()
            );
            for (BlockPos pos : candidates)
            {
                double score = coarseScore(level, from, pos, owner);
                if (!Double.isFinite(score))
                {
                    continue;
                }
                var scored = new ScoredTarget(pos.immutable(), score);
                // The reversed comparator puts the worst kept score on top, so a new candidate
                // evicts it only when strictly better; infinite coarse scores never enter.
                if (nearest.size() < MAX_TERRAIN_SCORED_CANDIDATES)
                {
                    nearest.offer(scored);
                }
                else if (score < nearest.peek().score())
                {
                    nearest.poll();
                    nearest.offer(scored);
                }
            }
            // Survivors come back in heap order; the exact sort below fixes it.
            candidates.clear();
            for (ScoredTarget scored : nearest)
            {
                candidates.add(scored.pos());
            }
        }

        // Each estimate is computed once and looked up by both removeIf and sort; equal positions
        // share one entry.
        Map<BlockPos, Double> scores = new HashMap<>(Math.max(16, candidates.size() * 2));
        for (BlockPos pos : candidates)
        {
            scores.put(pos, estimate(level, from, pos, owner));
        }
        candidates.removeIf(pos -> !Double.isFinite(scores.getOrDefault(pos, Double.POSITIVE_INFINITY)));
        candidates.sort(Comparator.comparingDouble(
            pos -> scores.getOrDefault(pos, Double.POSITIVE_INFINITY)
        ));
    }

    private static double coarseScore(ServerLevel level, BlockPos from, BlockPos target, UUID owner)
    {
        if (target == null || !level.hasChunkAt(target))
        {
            return Double.POSITIVE_INFINITY;
        }
        UUID chunkOwner = ChunkOwnership.getChunkOwner(new ChunkPos(target));
        // A target is foreign only when both the caller and the chunk have an owner and they
        // differ; a null owner or unowned chunk passes.
        if (owner != null && chunkOwner != null && !owner.equals(chunkOwner))
        {
            return Double.POSITIVE_INFINITY;
        }
        // Squared 3D distance plus 8 per block of height difference. Example: from (0,64,0) to
        // (10,70,0) gives 100 + 36 + 6 × 8 = 184.
        return from.distSqr(target) + Math.abs(target.getY() - from.getY()) * 8.0;
    }

    public static BlockPos bestCandidate(
        ServerLevel level,
        BlockPos from,
        List<BlockPos> candidates,
        UUID owner
    )
    {
        // Returns the first lowest-estimate candidate; null for an empty list or when every
        // estimate is infinite, since infinity never beats the starting value.
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (BlockPos candidate : candidates)
        {
            double score = estimate(level, from, candidate, owner);
            if (score < bestScore)
            {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    public static double estimate(
        ServerLevel level,
        BlockPos from,
        BlockPos target,
        UUID owner
    )
    {
        if (target == null || !level.hasChunkAt(target))
        {
            return Double.POSITIVE_INFINITY;
        }

        UUID chunkOwner = ChunkOwnership.getChunkOwner(new ChunkPos(target));
        if (owner != null && chunkOwner != null && !owner.equals(chunkOwner))
        {
            return Double.POSITIVE_INFINITY;
        }

        int dx = target.getX() - from.getX();
        int dz = target.getZ() - from.getZ();
        double horizontal = Math.sqrt((double) dx * dx + (double) dz * dz);
        double score = horizontal + Math.abs(target.getY() - from.getY()) * 3.5;

        // Sample the surface height along the line a bounded number of times.
        int samples = Math.max(1, Math.min(MAX_SAMPLES, (int) Math.ceil(horizontal / 8.0)));
        // Samples fall about every 8 blocks, up to 12, ending at the target's column; each
        // compares its surface height with the previous sample, starting from the caller's own Y.
        // Example: horizontal 50 gives 7 samples.
        int previousY = from.getY();
        for (int i = 1; i <= samples; i++)
        {
            double t = i / (double) samples;
            int x = (int) Math.round(from.getX() + dx * t);
            int z = (int) Math.round(from.getZ() + dz * t);
            BlockPos sample = new BlockPos(x, previousY, z);
            if (!level.hasChunkAt(sample))
            {
                return Double.POSITIVE_INFINITY;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int rise = Math.abs(y - previousY);
            score += rise * 2.0;
            // Any change, up or down, costs 2 per block, and each block past 3 adds 12 more, so a
            // 6-block step adds 12 + 36 = 48.
            if (rise > 3)
            {
                score += (rise - 3) * 12.0;
            }
            previousY = y;
        }
        return score;
    }
}
