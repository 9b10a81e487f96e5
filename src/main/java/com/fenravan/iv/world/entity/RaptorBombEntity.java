package com.fenravan.iv.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link BreezeChargeEntity} ("raptor_bomb" is now "breeze_charge"), kept for code still written against it.
 */
public class RaptorBombEntity extends BreezeChargeEntity {
    /**
     * Only forwards to the parent, so it behaves as a BreezeChargeEntity.
     */
    public RaptorBombEntity(EntityType<? extends RaptorBombEntity> type, Level level) {
        super(type, level);
    }
}
