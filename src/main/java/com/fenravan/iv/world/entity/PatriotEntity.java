package com.fenravan.iv.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link SculkBatteryEntity} ("patriot" is now "sculk_battery"), kept for code still written against it.
 */
public class PatriotEntity extends SculkBatteryEntity {
    /**
     * Only forwards to the parent, so it behaves as a SculkBatteryEntity.
     */
    public PatriotEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
