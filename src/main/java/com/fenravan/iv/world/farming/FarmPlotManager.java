/*
 * A per-level front end to FarmPlotSavedData; each call to get builds a new wrapper. Plot ids are
 * derived from the owner UUID, so planning again for the same owner upserts under the same id with
 * the next revision. Lookups, chunk fragment lists and validation all go through the saved data,
 * and removal republishes the removed plot's chunks through FarmPlotSyncService.
 */
package com.fenravan.iv.world.farming;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class FarmPlotManager {
   private final ServerLevel level;
   private final FarmPlotSavedData data;

   private FarmPlotManager(ServerLevel level, FarmPlotSavedData data) {
      this.level = level;
      this.data = data;
   }

   public static FarmPlotManager get(ServerLevel level) {
      return new FarmPlotManager(level, FarmPlotSavedData.get(level));
   }

   public static FarmPlot upsertPlanned(ServerLevel level, UUID owner, BlockPos firstCorner, BlockPos secondCorner) {
      return get(level).upsertPlanned(owner, firstCorner, secondCorner, null);
   }

   public FarmPlot upsertPlanned(UUID owner, BlockPos firstCorner, BlockPos secondCorner, FarmAxis axis) {
      java.util.Optional<FarmPlot> existing = this.data.byOwner(owner);
      // The first plot gets revision 0 and each later one gets the previous revision plus 1.
      // addExact throws rather than wrapping at Long.MAX_VALUE.
      long revision = existing.map(plot -> Math.addExact(plot.revision(), 1L)).orElse(0L);
      // A null axis lets FarmPlot infer it from the corners.
      FarmPlot plot = FarmPlot.normalize(stablePlotId(owner), owner, revision, firstCorner, secondCorner, axis);
      this.data.upsert(plot);
      return plot;
   }

   public Optional<FarmPlot> plotForOwner(UUID owner) {
      return this.data.byOwner(owner);
   }

   public Optional<FarmPlot> plot(UUID plotId) {
      return this.data.byId(plotId);
   }

   public static List<FarmPlotFragment> fragmentsForChunk(ServerLevel level, ChunkPos chunkPos) {
      return get(level).fragmentsForChunk(chunkPos);
   }

   /**
    * Sorting by plotId makes the order the same on every call, whatever order plotsInChunk
    * returns.
    */
   public List<FarmPlotFragment> fragmentsForChunk(ChunkPos chunkPos) {
      return this.data.plotsInChunk(chunkPos).stream()
         .flatMap(plot -> FarmPlotFragment.forChunk(plot, chunkPos).stream())
         .sorted(Comparator.comparing(FarmPlotFragment::plotId))
         .toList();
   }

   /**
    * An owner with no plot yields INVALID_PLOT, with 0 and null as the other values.
    */
   public FarmPlotValidation validatePlanned(ServerLevel level, UUID owner) {
      return this.data.byOwner(owner)
         .map(plot -> FarmPlotValidator.validatePlannedSubstrates(level, plot))
         .orElseGet(() -> FarmPlotValidation.invalid(FarmPlotValidation.Reason.INVALID_PLOT, 0L, null));
   }

   public FarmPlotValidation validateVanillaFarmland(ServerLevel level, UUID owner) {
      return this.data.byOwner(owner)
         .map(plot -> FarmPlotValidator.validateVanillaFarmland(level, plot))
         .orElseGet(() -> FarmPlotValidation.invalid(FarmPlotValidation.Reason.INVALID_PLOT, 0L, null));
   }

   public boolean remove(UUID plotId) {
      FarmPlot existing = this.data.byId(plotId).orElse(null);
      // The plot is read before removal because its chunk keys are still needed afterwards. Chunks
      // are published only when the removal succeeds.
      if (existing != null && this.data.remove(plotId)) {
         FarmPlotSyncService.publishChunks(this.level, existing.chunkKeys());
         return true;
      }
      return false;
   }

   /**
    * A name-based UUID made from a fixed prefix plus the owner's UUID string. The same owner
    * always gets the same plot id.
    */
   private static UUID stablePlotId(UUID owner) {
      return UUID.nameUUIDFromBytes(("intelligentvillagers:farmplot:" + owner).getBytes(StandardCharsets.UTF_8));
   }
}
