/*
 * Engine block whose only addition is passing EngineType.SHIP to the EngineBlock constructor.
 */
package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.world.vehicle.EngineType;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Boots-Motor.
 */
public class ShipEngineBlock extends EngineBlock {
    public ShipEngineBlock(BlockBehaviour.Properties props) {
        super(props, EngineType.SHIP);
    }
}
