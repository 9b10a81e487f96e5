package com.fenravan.iv.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link VenomCapsuleEntity} ("hellfire_missile" is now "venom_capsule"), kept for code still written against it.
 */
public class HellfireMissileEntity extends VenomCapsuleEntity {
    /**
     * Only forwards to the parent, so it behaves exactly as a VenomCapsuleEntity.
     */
    public HellfireMissileEntity(EntityType<? extends HellfireMissileEntity> type, Level level) {
        super(type, level);
    }
}
