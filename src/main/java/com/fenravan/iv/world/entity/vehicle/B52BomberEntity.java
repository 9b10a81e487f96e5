package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link PhantomBroodcarrierEntity} ("b52_bomber" is now "phantom_broodcarrier"), kept for code still written against it.
 */
public class B52BomberEntity extends PhantomBroodcarrierEntity {
    /**
     * Only passes through; all behaviour comes from PhantomBroodcarrierEntity.
     */
    public B52BomberEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
