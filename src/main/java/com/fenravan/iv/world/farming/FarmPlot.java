/*
 * An immutable, validated rectangle of blocks at a single Y, with an owner UUID, a revision and a
 * state. The canonical constructor sorts the corners into min and max, infers or checks the axis,
 * and rejects any shape that is not exactly 5 wide and 3 to 32 long, or that breaks the area or
 * chunk limits, so every instance obeys these rules. Geometry queries work on the sorted corners.
 * Per-cell roles come from FarmPlotLayout, using the plot's minimum longitudinal and transverse
 * coordinates as the origin.
 */
package com.fenravan.iv.world.farming;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public record FarmPlot(
   UUID id,
   UUID owner,
   long revision,
   FarmPlotState state,
   BlockPos minCorner,
   BlockPos maxCorner,
   FarmAxis axis
) {
   public static final int REQUIRED_TRANSVERSE_WIDTH = 5;
   public static final int MIN_LENGTH = 3;
   public static final int MAX_LENGTH = 32;
   /**
    * 5 × 32 equals 160, so the width and length checks already keep the area within this bound.
    */
   public static final long MAX_AREA = 160L;
   public static final int MAX_PLOTS_PER_CHUNK = 32;
   public static final int MAX_CHUNK_FRAGMENTS = 1024;

   public FarmPlot(
      UUID id,
      UUID owner,
      long revision,
      FarmPlotState state,
      BlockPos minCorner,
      BlockPos maxCorner,
      FarmAxis axis
   ) {
      // Each parameter is reassigned to its checked value. Axis is left out because null means
      // "infer it".
      id = Objects.requireNonNull(id, "id");
      owner = Objects.requireNonNull(owner, "owner");
      state = Objects.requireNonNull(state, "state");
      minCorner = Objects.requireNonNull(minCorner, "minCorner");
      maxCorner = Objects.requireNonNull(maxCorner, "maxCorner");
      if (revision < 0L) {
         throw new IllegalArgumentException("revision must be non-negative");
      }
      // Copies are taken so that a mutable BlockPos passed by the caller cannot change the stored
      // corners later.
      BlockPos first = minCorner.immutable();
      BlockPos second = maxCorner.immutable();
      if (first.getY() != second.getY()) {
         throw new IllegalArgumentException("Farm plots must be planar (both corners need the same Y)");
      }

      // Corners are sorted per component, so any two opposite corners work. (4,64,10) and (0,64,6)
      // become min (0,64,6) and max (4,64,10).
      minCorner = new BlockPos(Math.min(first.getX(), second.getX()), first.getY(), Math.min(first.getZ(), second.getZ()))
         .immutable();
      maxCorner = new BlockPos(Math.max(first.getX(), second.getX()), first.getY(), Math.max(first.getZ(), second.getZ()))
         .immutable();
      // inferValidAxis only returns an axis under which the shape is valid. An axis the caller
      // passes is kept and then checked by the width test below.
      axis = axis == null ? inferValidAxis(minCorner, maxCorner) : axis;

      // toIntExact throws ArithmeticException if a span does not fit in an int.
      int normalizedWidth = Math.toIntExact((long)maxCorner.getX() - (long)minCorner.getX() + 1L);
      int normalizedDepth = Math.toIntExact((long)maxCorner.getZ() - (long)minCorner.getZ() + 1L);
      int normalizedLength = axis == FarmAxis.X ? normalizedWidth : normalizedDepth;
      int normalizedTransverseWidth = axis == FarmAxis.X ? normalizedDepth : normalizedWidth;
      long normalizedArea = (long)normalizedWidth * (long)normalizedDepth;
      // A box 10 long in X and 5 in Z passes with axis X (length 10, width 5). With axis Z its
      // transverse width is 10, so it is rejected here.
      if (normalizedTransverseWidth != REQUIRED_TRANSVERSE_WIDTH) {
         throw new IllegalArgumentException("Farm plot must be exactly 5 blocks wide");
      } else if (normalizedLength >= MIN_LENGTH && normalizedLength <= MAX_LENGTH) {
         if (normalizedArea > MAX_AREA) {
            throw new IllegalArgumentException("Farm plot area exceeds 160 blocks");
         } else if (chunkCountFor(minCorner, maxCorner) > MAX_CHUNK_FRAGMENTS) {
            throw new IllegalArgumentException("Farm plot spans too many chunks");
         } else {
            // Fields are assigned only after every check has passed, so a failed check leaves no
            // instance.
            this.id = id;
            this.owner = owner;
            this.revision = revision;
            this.state = state;
            this.minCorner = minCorner;
            this.maxCorner = maxCorner;
            this.axis = axis;
         }
      } else {
         throw new IllegalArgumentException("Farm plot length must be between 3 and 32 blocks");
      }
   }

   /**
    * Uses the id as the owner too, with revision 0 and state PLANNED.
    */
   public FarmPlot(UUID id, BlockPos minCorner, BlockPos maxCorner, FarmAxis axis) {
      this(id, id, 0L, FarmPlotState.PLANNED, minCorner, maxCorner, axis);
   }

   /**
    * Every normalize overload creates a PLANNED plot. The first two reuse the owner UUID as the
    * plot id.
    */
   public static FarmPlot normalize(UUID owner, BlockPos firstCorner, BlockPos secondCorner, FarmAxis requestedAxis) {
      return new FarmPlot(owner, owner, 0L, FarmPlotState.PLANNED, firstCorner, secondCorner, requestedAxis);
   }

   public static FarmPlot normalize(UUID owner, long revision, BlockPos firstCorner, BlockPos secondCorner, FarmAxis requestedAxis) {
      return new FarmPlot(owner, owner, revision, FarmPlotState.PLANNED, firstCorner, secondCorner, requestedAxis);
   }

   public static FarmPlot normalize(UUID id, UUID owner, long revision, BlockPos firstCorner, BlockPos secondCorner, FarmAxis requestedAxis) {
      return new FarmPlot(id, owner, revision, FarmPlotState.PLANNED, firstCorner, secondCorner, requestedAxis);
   }

   public static FarmPlot of(UUID id, BlockPos firstCorner, BlockPos secondCorner, FarmAxis requestedAxis) {
      return normalize(id, firstCorner, secondCorner, requestedAxis);
   }

   public BlockPos anchor() {
      return this.minCorner;
   }

   public int y() {
      return this.minCorner.getY();
   }

   /**
    * Bounds are inclusive, so equal min and max X give a width of 1.
    */
   public int width() {
      return Math.toIntExact((long)this.maxCorner.getX() - (long)this.minCorner.getX() + 1L);
   }

   public int depth() {
      return Math.toIntExact((long)this.maxCorner.getZ() - (long)this.minCorner.getZ() + 1L);
   }

   public int length() {
      return this.axis == FarmAxis.X ? this.width() : this.depth();
   }

   public int transverseWidth() {
      return this.axis == FarmAxis.X ? this.depth() : this.width();
   }

   public long area() {
      return (long)this.width() * this.depth();
   }

   public int minLongitudinal() {
      return this.axis.longitudinal(this.minCorner);
   }

   public int minTransverse() {
      return this.axis.transverse(this.minCorner);
   }

   /**
    * Inclusive XZ bounds, and only at the plot's own Y.
    */
   public boolean contains(BlockPos pos) {
      return pos.getY() == this.y()
         && pos.getX() >= this.minCorner.getX()
         && pos.getX() <= this.maxCorner.getX()
         && pos.getZ() >= this.minCorner.getZ()
         && pos.getZ() <= this.maxCorner.getZ();
   }

   /**
    * Containment is checked first because FarmPlotLayout.transverseOffset throws for coordinates
    * outside the five-wide strip.
    */
   public FarmCellRole roleAt(BlockPos pos) {
      if (!this.contains(pos)) {
         return FarmCellRole.OUTSIDE;
      } else {
         return FarmPlotLayout.roleAt(this.minLongitudinal(), this.minTransverse(), this.axis.longitudinal(pos), this.axis.transverse(pos));
      }
   }

   public FarmCellRole cellKind(BlockPos pos) {
      return this.roleAt(pos);
   }

   public boolean isCropFurrow(BlockPos pos) {
      return this.roleAt(pos) == FarmCellRole.CROP_FURROW;
   }

   /**
    * Inclusive box-overlap test in X and Z. Y plays no part, since chunks are full columns.
    */
   public boolean intersects(ChunkPos chunkPos) {
      int chunkMinX = chunkPos.getMinBlockX();
      int chunkMaxX = chunkPos.getMaxBlockX();
      int chunkMinZ = chunkPos.getMinBlockZ();
      int chunkMaxZ = chunkPos.getMaxBlockZ();
      return this.minCorner.getX() <= chunkMaxX
         && this.maxCorner.getX() >= chunkMinX
         && this.minCorner.getZ() <= chunkMaxZ
         && this.maxCorner.getZ() >= chunkMinZ;
   }

   public int chunkCount() {
      return chunkCountFor(this.minCorner, this.maxCorner);
   }

   /**
    * floorDiv maps negative coordinates to the right chunk: x = -1 gives chunk -1, where plain
    * division would give 0. X from 14 to 17 covers chunks 0 and 1, and Z from 0 to 4 covers chunk
    * 0, giving 2 × 1 = 2.
    */
   private static int chunkCountFor(BlockPos minCorner, BlockPos maxCorner) {
      int minChunkX = Math.floorDiv(minCorner.getX(), 16);
      int maxChunkX = Math.floorDiv(maxCorner.getX(), 16);
      int minChunkZ = Math.floorDiv(minCorner.getZ(), 16);
      int maxChunkZ = Math.floorDiv(maxCorner.getZ(), 16);
      return Math.toIntExact((long)(maxChunkX - minChunkX + 1) * (long)(maxChunkZ - minChunkZ + 1));
   }

   /**
    * X wins when both are valid, which only happens for a 5 × 5 box. A 5-wide, 8-deep box (width
    * 5, depth 8) fails the X test and passes the Z test, so it gets Z.
    */
   private static FarmAxis inferValidAxis(BlockPos minCorner, BlockPos maxCorner) {
      int width = Math.toIntExact((long)maxCorner.getX() - (long)minCorner.getX() + 1L);
      int depth = Math.toIntExact((long)maxCorner.getZ() - (long)minCorner.getZ() + 1L);
      boolean xValid = depth == REQUIRED_TRANSVERSE_WIDTH && width >= MIN_LENGTH && width <= MAX_LENGTH;
      boolean zValid = width == REQUIRED_TRANSVERSE_WIDTH && depth >= MIN_LENGTH && depth <= MAX_LENGTH;
      if (xValid) {
         return FarmAxis.X;
      } else if (zValid) {
         return FarmAxis.Z;
      } else {
         throw new IllegalArgumentException("Farm plot must be 5 blocks wide and 3..32 blocks long");
      }
   }

   /**
    * Keys come out X-major, then Z, in packed ChunkPos.asLong form. The returned set cannot be
    * modified by callers.
    */
   public Set<Long> chunkKeys() {
      LinkedHashSet<Long> keys = new LinkedHashSet<>();
      int minChunkX = Math.floorDiv(this.minCorner.getX(), 16);
      int maxChunkX = Math.floorDiv(this.maxCorner.getX(), 16);
      int minChunkZ = Math.floorDiv(this.minCorner.getZ(), 16);
      int maxChunkZ = Math.floorDiv(this.maxCorner.getZ(), 16);

      for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
         for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            keys.add(ChunkPos.asLong(chunkX, chunkZ));
         }
      }

      return Collections.unmodifiableSet(keys);
   }
}
