package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Former name of {@link BreezeInterceptorEntity} ("f22_raptor" is now "breeze_interceptor"), kept for code still written against it.
 */
public class F22RaptorEntity extends BreezeInterceptorEntity {
    public F22RaptorEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Old names map to the renamed ones: AMRAAM is gale dart, sidewinder is gust dart, phalanx
     * firing is breeze firing.
     */
    public int getAmraamCount() { return getGaleDartCount(); }
    public int getSidewinderCount() { return getGustDartCount(); }
    public boolean isPhalanxFiring() { return isBreezeFiring(); }
}
