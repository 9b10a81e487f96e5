/*
 * Contract for a block that draws electrical power: the watts it needs, the watts it was given, a
 * powered check that compares them, and a priority that defaults to normal.
 */
package com.fenravan.iv.world.energy;

public interface IElectricalConsumer {

    int getRequiredWatts();

    void receiveElectricalPower(int watts);

    int getCurrentWatts();

    default boolean isPowered() {
        return getCurrentWatts() >= getRequiredWatts();
    }

    int PRIORITY_TRANSPORT = 0;
    int PRIORITY_NORMAL = 10;
    int PRIORITY_CRITICAL = 20;

    default int getPriority() {
        return PRIORITY_NORMAL;
    }
}
