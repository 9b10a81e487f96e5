package com.fenravan.iv.logic;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

/**
 * Static helpers for paying in V currency and recruiting vanilla villagers into beds.
 */
public final class RecruitmentHelper {

    private RecruitmentHelper() {}

    /** Attempt to pay using global market balances. Returns true on success. */
    public static boolean tryPayWithV(ServerPlayer player, long amount) {
        // The balance is checked before removal so a short balance returns false without calling
        // removeBalance; the two calls are not one atomic step.
        return OnlineSafeCurrencyV39.hasBalance(player, amount)
                && OnlineSafeCurrencyV39.removeBalance(player, amount);
    }

    /** @deprecated Integer alias of {@link #tryPayWithV}; pays in V currency. */
    @Deprecated
    public static boolean tryPayWithEmeralds(ServerPlayer player, int amount) {
        // The int amount is widened to long, so behaviour matches tryPayWithV exactly.
        return tryPayWithV(player, amount);
    }

    /**
     * Suche eine freie, unbelegte Bettposition im Radius / in ±2 Ebenen.
     * Freiheit wird durch grobe Prüfung bestimmt, ob kein bestehendes Dorf-Memory darauf verweist.
     */
    public static BlockPos findFreeBed(ServerLevel level, BlockPos center, int radius) {
        // The vertical range is clamped to build limits, e.g. center Y 5 gives Y 3 to 7 unless a
        // limit cuts it shorter.
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - 2);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + 2);
        for (int y = minY; y <= maxY; y++) {
            // Scans a (2r+1)^2 square per layer, e.g. radius 8 gives 17 * 17 * 5 = 1445 block
            // reads, and returns the first match, not the nearest.
            for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
                for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.getBlockState(p);
                    // Both halves of a bed match; a foot half is resolved to its head half before checking.
                    if (st.getBlock() instanceof BedBlock || st.is(BlockTags.BEDS)) {
                        BlockPos head = p;
                        if (st.getBlock() instanceof BedBlock && st.getValue(BedBlock.PART) == BedPart.FOOT) {
                            head = p.relative(st.getValue(BedBlock.FACING));
                        }
                        if (isBedUnclaimed(level, head)) {
                            return head;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isBedUnclaimed(ServerLevel level, BlockPos bed) {
        // Only villagers loaded within 40 blocks are checked; a claim by a villager farther away
        // or unloaded is not seen.
        List<Villager> villagers = level.getEntitiesOfClass(
                Villager.class,
                new AABB(bed).inflate(40.0)
        );
        for (Villager v : villagers) {
            Optional<GlobalPos> mem = v.getBrain().getMemory(MemoryModuleType.HOME);
            // The dimension is compared too, since the same coordinates in another dimension are a
            // different bed.
            if (mem.isPresent() && mem.get().pos().equals(bed) && mem.get().dimension().equals(level.dimension())) {
                return false;
            }
        }
        return true;
    }

    /** Finde nahen arbeitslosen Villager (Beruf NONE). */
    public static Villager findUnemployedVillager(ServerLevel level, BlockPos center, int radius) {
        List<Villager> villagers = level.getEntitiesOfClass(
                Villager.class, new AABB(center).inflate(radius)
        );
        Villager best = null;
        double bestDist = Double.MAX_VALUE;
        for (Villager v : villagers) {
            if (v.getVillagerData().getProfession() == VillagerProfession.NONE) {
                double d = v.blockPosition().distSqr(center);
                if (d < bestDist) {
                    bestDist = d;
                    best = v;
                }
            }
        }
        return best;
    }

    /** Weist dem Dorfbewohner einen Bett-Memory zu und setzt ihn nahe am Bett. Persistente Data-Marke mit barracks_marker. */
    public static void assignVillagerToBedAndMark(ServerLevel level, Villager v, BlockPos bed, ResourceLocation marker) {
        // Give them a HOME memory pointing to the bed
        v.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));

        // Place them just above the bed
        v.teleportTo(level, bed.getX() + 0.5, bed.getY() + 0.1, bed.getZ() + 0.5, Set.of(), v.getYRot(), v.getXRot());

        var pd = v.getPersistentData();
        // The marker is stored as its full namespace:path string under a fixed key.
        pd.putString("iv_barracks_marker", marker.toString());
    }
}
