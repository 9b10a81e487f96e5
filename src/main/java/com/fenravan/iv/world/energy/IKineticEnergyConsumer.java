package com.fenravan.iv.world.energy;

public interface IKineticEnergyConsumer {

    int getRequiredKineticEnergy();

    void receiveKineticEnergy(int kineticEnergy);

    int getCurrentKineticEnergy();

    /**
     * Speed multiplier mit Floor-Cutoff.
     * Returnwert 0.0 = inaktiv (current < required), sonst current / required.
     * Subklassen können die Formel uebersteuern.
     */
    default float getSpeedMultiplier() {
        int current = getCurrentKineticEnergy();
        int required = getRequiredKineticEnergy();
        // Below the requirement the consumer stops fully rather than running slowly.
        if (current < required) return 0.0f;
        // The speed scales above 1 with extra energy: 150 delivered for 100 required gives 1.5.
        return (float) current / (float) required;
    }
}
