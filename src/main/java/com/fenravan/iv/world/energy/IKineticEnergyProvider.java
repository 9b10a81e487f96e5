package com.fenravan.iv.world.energy;

import net.minecraft.core.BlockPos;

public interface IKineticEnergyProvider {

    /**
     * Kinetic energy currently supplied by this provider.
     */
    int getKineticEnergyOutput();

    BlockPos getProviderPosition();

    boolean isActive();

    /**
     * Aktueller Rotation-Winkel fuer Renderer-Animation.
     * Default 0.0 - Subklassen liefern den konkreten Wert.
     */
    default float getRotation() {
        return 0.0f;
    }

    /**
     * Aktuelle Drehgeschwindigkeit fuer Renderer. Default 0.0.
     */
    default float getRotationSpeed() {
        return 0.0f;
    }
}
