package com.fenravan.iv.world.entity.vehicle;

/**
 * Former name of the artillery vehicle, now {@link EnderPearlCannonEntity} ("artillery" is now
 * "ender_pearl_cannon"): the controls a gunner's input packet drives.
 */
public interface ArtilleryEntity {
    /**
     * How the turret moves toward these angles is up to each implementing vehicle.
     */
    void aimTurret(float targetYaw, float targetPitch);

    void fire();

    void toggleHatch();
}
