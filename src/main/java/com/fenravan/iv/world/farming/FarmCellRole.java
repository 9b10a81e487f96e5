/*
 * Labels a block's part in a farm plot, or OUTSIDE when the block is not in it.
 */
package com.fenravan.iv.world.farming;

public enum FarmCellRole {
   OUTSIDE,
   HEADER,
   CROP_FURROW,
   CHANNEL;
}
