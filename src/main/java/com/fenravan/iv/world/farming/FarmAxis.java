/*
 * Maps block positions into plot-relative coordinates. The longitudinal coordinate runs along a
 * plot's length and the transverse one runs across its width. Each constant picks X or Z for
 * these, and its position() puts the two values back into world order, undoing the two getters.
 * infer picks the axis with the longer horizontal span.
 */
package com.fenravan.iv.world.farming;

import net.minecraft.core.BlockPos;

public enum FarmAxis {
   X {
      public int longitudinal(BlockPos pos) {
         return pos.getX();
      }

      public int transverse(BlockPos pos) {
         return pos.getZ();
      }

      public BlockPos position(int longitudinal, int y, int transverse) {
         return new BlockPos(longitudinal, y, transverse);
      }
   },
   Z {
      public int longitudinal(BlockPos pos) {
         return pos.getZ();
      }

      public int transverse(BlockPos pos) {
         return pos.getX();
      }

      public BlockPos position(int longitudinal, int y, int transverse) {
         return new BlockPos(transverse, y, longitudinal);
      }
   };

   public abstract int longitudinal(BlockPos pos);

   public abstract int transverse(BlockPos pos);

   public abstract BlockPos position(int longitudinal, int y, int transverse);

   public static FarmAxis infer(BlockPos minCorner, BlockPos maxCorner) {
      // Spans are taken in long so that differences between extreme int coordinates cannot
      // overflow. Y is ignored. Corners (0,_,0) and (9,_,4) give xSpan 9 and zSpan 4, so the
      // result is X; equal spans also give X.
      long xSpan = Math.abs((long)maxCorner.getX() - (long)minCorner.getX());
      long zSpan = Math.abs((long)maxCorner.getZ() - (long)minCorner.getZ());
      return xSpan >= zSpan ? X : Z;
   }
}
