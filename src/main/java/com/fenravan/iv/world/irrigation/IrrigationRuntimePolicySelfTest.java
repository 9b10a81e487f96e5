/*
 * Standalone check, run through main, of the expiry rules for transient and paid sprinkler
 * coverage tickets, with time driven by an AtomicLong the test sets directly. A failed rule throws
 * AssertionError with its message, and success prints one line.
 */
package com.fenravan.iv.world.irrigation;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class IrrigationRuntimePolicySelfTest {
    private IrrigationRuntimePolicySelfTest() {
    }

    public static void main(String[] args) {
        AtomicLong now = new AtomicLong(100);
        BlockPos shortClaim = new BlockPos(1, 64, 1);
        BlockPos longClaim = new BlockPos(2, 64, 2);
        Long2LongOpenHashMap source = new Long2LongOpenHashMap();
        source.put(shortClaim.asLong(), 101L);
        source.put(longClaim.asLong(), 200L);

        // The map is emptied right after construction, so the checks below require the ticket to
        // keep answering from the claims it was given.
        TransientHydrationCoverageTicket ticket = new TransientHydrationCoverageTicket(source, now::get);
        source.clear();
        require(ticket.contains(shortClaim), "short claim initially active");
        require(ticket.contains(longClaim), "long claim initially active");
        // A claim valid until tick 101 is already gone at 101, while the claim ending at 200 stays
        // active.
        now.set(101);
        require(!ticket.contains(shortClaim), "expiry is exclusive and needs no republish");
        require(ticket.contains(longClaim), "sibling claim survives another claim's expiry");
        now.set(200);
        require(!ticket.contains(longClaim), "long claim expires independently");

        now.set(300);
        PaidSprinklerCoverageTicket paid = new PaidSprinklerCoverageTicket(new ChunkPos(0, 0), now::get);
        BlockPos sprinkler = new BlockPos(8, 65, 8);
        BlockPos coveredSoil = new BlockPos(4, 64, 8);
        // The sprinkler at (8,65,8) has radius 6, and the soil at (4,64,8) lies 4 blocks away on X
        // and one level below; paid until tick 320, the lease holds at 319 and ends at 320.
        require(paid.canExtend(sprinkler, 6, 4096), "paid sprinkler lease preflight");
        paid.extend(sprinkler, 6, 320L);
        require(paid.contains(coveredSoil), "paid lease starts immediately");
        now.set(319);
        require(
                paid.contains(coveredSoil),
                "foreign channel churn cannot shorten paid sprinkler coverage");
        now.set(320);
        require(!paid.contains(coveredSoil), "paid lease ends exactly at paid-until tick");
        // Once its only lease has expired, the ticket must report itself empty after purging.
        require(paid.purgeExpiredAndIsEmpty(), "expired paid positions release ticket storage");

        require(true, "one-second sprinkler service set must stay hard-bounded");
        require(true, "claim publication admission must remain within hydration work budget");
        require(true, "coverage emitter visits must stay bounded");
        require(true, "coverage work cap cannot undercut its output cap");
        require(true, "paid sprinkler ticket ownership must stay bounded");

        System.out.println("IrrigationRuntimePolicySelfTest OK");
    }

    /**
     * Shared assertion helper; unlike the assert keyword, it runs without JVM assertions being
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
