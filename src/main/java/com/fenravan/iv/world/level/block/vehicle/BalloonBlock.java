/*
 * Plain block with no behaviour beyond Block's own, carrying a public constant for the buoyancy
 * force of one balloon.
 */
package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BalloonBlock extends Block {
   /** Auftriebskraft pro Ballon */
   public static final double BUOYANCY_FORCE = 490.0;

   public BalloonBlock(BlockBehaviour.Properties props) {
      super(props);
   }
}
