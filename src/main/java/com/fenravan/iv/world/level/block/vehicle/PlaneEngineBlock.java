/*
 * Engine block whose only addition is passing EngineType.PLANE to the EngineBlock constructor.
 */
package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.world.vehicle.EngineType;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Flugzeug-Motor.
 */
public class PlaneEngineBlock extends EngineBlock {
    public PlaneEngineBlock(BlockBehaviour.Properties props) {
        super(props, EngineType.PLANE);
    }
}
