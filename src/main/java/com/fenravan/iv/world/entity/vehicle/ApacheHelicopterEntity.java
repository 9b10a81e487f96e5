package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link WaspHunterEntity} ("apache_helicopter" is now "wasp_hunter"), kept for code still written against it.
 */
public class ApacheHelicopterEntity extends WaspHunterEntity {
    /**
     * Only passes through to WaspHunterEntity.
     */
    public ApacheHelicopterEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Old weapon names map to the renamed ones: hellfire is venom, hydra is sting.
     */
    public int getHellfireCount() { return getVenomCount(); }
    public int getHydraCount() { return getStingCount(); }
}
