/*
 * The slice of one farm plot that lies inside a single chunk. It copies the plot's identity,
 * state, axis, anchor and length so cell roles can be found from the fragment alone. forChunk
 * clips the plot's XZ box to the chunk. The constructor checks that this box is nonempty and lies
 * inside the plot rectangle rebuilt from anchor, length and the fixed width of 5. roleAt measures
 * from the plot's origin, not the fragment's, so it gives the same answer as the whole plot.
 */
package com.fenravan.iv.world.farming;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public record FarmPlotFragment(
   UUID plotId,
   UUID owner,
   long revision,
   FarmPlotState state,
   FarmAxis axis,
   BlockPos anchor,
   int length,
   int y,
   int minX,
   int maxX,
   int minZ,
   int maxZ,
   int plotMinLongitudinal,
   int plotMinTransverse
) {
   public FarmPlotFragment(
      UUID plotId,
      UUID owner,
      long revision,
      FarmPlotState state,
      FarmAxis axis,
      BlockPos anchor,
      int length,
      int y,
      int minX,
      int maxX,
      int minZ,
      int maxZ,
      int plotMinLongitudinal,
      int plotMinTransverse
   ) {
      plotId = Objects.requireNonNull(plotId, "plotId");
      owner = Objects.requireNonNull(owner, "owner");
      state = Objects.requireNonNull(state, "state");
      axis = Objects.requireNonNull(axis, "axis");
      // A mutable anchor is copied so later changes to it cannot affect the fragment.
      anchor = Objects.requireNonNull(anchor, "anchor").immutable();
      if (revision >= 0L && length >= 1) {
         if (minX <= maxX && minZ <= maxZ) {
            // The stored origin must agree with the anchor under the given axis, and the length
            // must be in FarmPlot's 3 to 32 range.
            if (length < 3 || length > 32 || y != anchor.getY() || plotMinLongitudinal != axis.longitudinal(anchor) || plotMinTransverse != axis.transverse(anchor)) {
               throw new IllegalArgumentException("Fragment origin does not describe a valid farm plot");
            } else {
               // Rebuilds the full plot extent in long to avoid overflow. plotMinLongitudinal 30
               // with length 10 spans 30 to 39; transverse always spans 5 cells from
               // plotMinTransverse.
               long fullMaxLongitudinal = (long)plotMinLongitudinal + length - 1L;
               long fullMaxTransverse = plotMinTransverse + 5L - 1L;
               // Converts the fragment's XZ bounds into longitudinal and transverse terms so they
               // can be compared with the plot extent.
               long fragmentMinLongitudinal = axis == FarmAxis.X ? minX : minZ;
               long fragmentMaxLongitudinal = axis == FarmAxis.X ? maxX : maxZ;
               long fragmentMinTransverse = axis == FarmAxis.X ? minZ : minX;
               long fragmentMaxTransverse = axis == FarmAxis.X ? maxZ : maxX;
               if (fragmentMinLongitudinal >= plotMinLongitudinal
                  && fragmentMaxLongitudinal <= fullMaxLongitudinal
                  && fragmentMinTransverse >= plotMinTransverse
                  && fragmentMaxTransverse <= fullMaxTransverse) {
                  this.plotId = plotId;
                  this.owner = owner;
                  this.revision = revision;
                  this.state = state;
                  this.axis = axis;
                  this.anchor = anchor;
                  this.length = length;
                  this.y = y;
                  this.minX = minX;
                  this.maxX = maxX;
                  this.minZ = minZ;
                  this.maxZ = maxZ;
                  this.plotMinLongitudinal = plotMinLongitudinal;
                  this.plotMinTransverse = plotMinTransverse;
               } else {
                  throw new IllegalArgumentException("Fragment bounds escape the declared farm plot");
               }
            }
         } else {
            throw new IllegalArgumentException("Fragment bounds are empty");
         }
      } else {
         throw new IllegalArgumentException("Fragment revision and length must be non-negative/non-zero");
      }
   }

   /**
    * Returns empty when the plot misses the chunk. A plot running from x 10 to 25 gives x 10–15 in
    * chunk 0 and x 16–25 in chunk 1.
    */
   public static Optional<FarmPlotFragment> forChunk(FarmPlot plot, ChunkPos chunkPos) {
      if (!plot.intersects(chunkPos)) {
         return Optional.empty();
      } else {
         return Optional.of(
            new FarmPlotFragment(
               plot.id(),
               plot.owner(),
               plot.revision(),
               plot.state(),
               plot.axis(),
               plot.anchor(),
               plot.length(),
               plot.y(),
               Math.max(plot.minCorner().getX(), chunkPos.getMinBlockX()),
               Math.min(plot.maxCorner().getX(), chunkPos.getMaxBlockX()),
               Math.max(plot.minCorner().getZ(), chunkPos.getMinBlockZ()),
               Math.min(plot.maxCorner().getZ(), chunkPos.getMaxBlockZ()),
               plot.minLongitudinal(),
               plot.minTransverse()
            )
         );
      }
   }

   public boolean contains(BlockPos pos) {
      return pos.getY() == this.y && pos.getX() >= this.minX && pos.getX() <= this.maxX && pos.getZ() >= this.minZ && pos.getZ() <= this.maxZ;
   }

   /**
    * Offsets are taken from the plot origin, so a fragment in a later chunk has no HEADER cells;
    * only the plot's first longitudinal row is HEADER.
    */
   public FarmCellRole roleAt(BlockPos pos) {
      if (!this.contains(pos)) {
         return FarmCellRole.OUTSIDE;
      } else {
         long longitudinalOffset = (long)this.axis.longitudinal(pos) - this.plotMinLongitudinal;
         long transverseIndex = (long)this.axis.transverse(pos) - this.plotMinTransverse;
         // The range check keeps the value passed to roleForOffset within -2..2. Subtracting 2
         // maps transverse index 0..4 to offsets -2..2, so index 1 gives -1, which is CHANNEL.
         if (longitudinalOffset >= 0L && longitudinalOffset < this.length && transverseIndex >= 0L && transverseIndex < 5L) {
            return longitudinalOffset == 0L ? FarmCellRole.HEADER : FarmPlotLayout.roleForOffset((int)transverseIndex - 2);
         } else {
            return FarmCellRole.OUTSIDE;
         }
      }
   }

   /**
    * Counts only the fragment's own cells, not the whole plot's.
    */
   public long area() {
      return (long)(this.maxX - this.minX + 1) * (this.maxZ - this.minZ + 1);
   }
}
