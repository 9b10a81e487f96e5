/*
 * Defines the fixed cross-section of a plot. There are five cells across: the two edges and the
 * centre are crop furrows, and the two cells between them are channels. The first row along the
 * length is the header across all five cells.
 */
package com.fenravan.iv.world.farming;

import net.minecraft.core.BlockPos;

public final class FarmPlotLayout {
   public static final int STRIP_WIDTH = 5;
   public static final int MIN_TRANSVERSE_OFFSET = -2;
   public static final int MAX_TRANSVERSE_OFFSET = 2;

   private FarmPlotLayout() {
   }

   /**
    * Converts a transverse coordinate into an offset from the centre line. With plotMinTransverse
    * 100, coordinate 103 gives index 3 and offset 1.
    */
   public static int transverseOffset(int plotMinTransverse, int transverse) {
      int index = transverse - plotMinTransverse;
      if (index < 0 || index >= STRIP_WIDTH) {
         throw new IllegalArgumentException("Transverse coordinate is outside the fixed five-wide plot");
      }
      return index - 2;
   }

   public static FarmCellRole roleForOffset(int transverseOffset) {
      return switch (transverseOffset) {
         case -2, 0, 2 -> FarmCellRole.CROP_FURROW;
         case -1, 1 -> FarmCellRole.CHANNEL;
         default -> throw new IllegalArgumentException("Offset must be in [" + MIN_TRANSVERSE_OFFSET + ", " + MAX_TRANSVERSE_OFFSET + "]: " + transverseOffset);
      };
   }

   /**
    * The offset is computed before the header test, so a transverse coordinate outside the strip
    * throws even on the header row.
    */
   public static FarmCellRole roleAt(int plotMinLongitudinal, int plotMinTransverse, int longitudinal, int transverse) {
      int transverseOffset = transverseOffset(plotMinTransverse, transverse);
      return longitudinal == plotMinLongitudinal ? FarmCellRole.HEADER : roleForOffset(transverseOffset);
   }

   /**
    * A null plot gives false.
    */
   public static boolean isCropCell(FarmPlot plot, BlockPos pos) {
      return plot != null && plot.isCropFurrow(pos);
   }
}
