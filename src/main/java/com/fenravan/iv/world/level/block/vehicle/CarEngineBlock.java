/*
 * Engine block whose only addition is passing EngineType.CAR to the EngineBlock constructor.
 */
package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.world.vehicle.EngineType;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Auto-Motor.
 */
public class CarEngineBlock extends EngineBlock {
    public CarEngineBlock(BlockBehaviour.Properties props) {
        super(props, EngineType.CAR);
    }
}
