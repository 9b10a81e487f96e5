package com.fenravan.iv.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link SculkLanceEntity} ("patriot_missile" is now "sculk_lance"), kept for code still written against it.
 */
public class PatriotMissileEntity extends SculkLanceEntity {
    /**
     * Only forwards to the parent, so it behaves as a SculkLanceEntity.
     */
    public PatriotMissileEntity(EntityType<? extends PatriotMissileEntity> type, Level level) {
        super(type, level);
    }
}
