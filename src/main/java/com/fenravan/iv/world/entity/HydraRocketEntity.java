package com.fenravan.iv.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link WaspStingEntity} ("hydra_rocket" is now "wasp_sting"), kept for code still written against it.
 */
public class HydraRocketEntity extends WaspStingEntity {
    /**
     * Only forwards to the parent, so it behaves as a WaspStingEntity.
     */
    public HydraRocketEntity(EntityType<? extends HydraRocketEntity> type, Level level) {
        super(type, level);
    }
}
