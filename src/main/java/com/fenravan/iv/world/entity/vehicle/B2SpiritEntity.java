package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link MothDragonEntity} ("b2_spirit" is now "moth_dragon"), kept for code still written against it.
 */
public class B2SpiritEntity extends MothDragonEntity {
    /**
     * Only passes through; all behaviour comes from MothDragonEntity.
     */
    public B2SpiritEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
