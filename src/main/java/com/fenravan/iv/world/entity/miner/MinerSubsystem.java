/*
 * Lifecycle contract for a miner work phase: enter, tick, exit, reset.
 */
package com.fenravan.iv.world.entity.miner;

public interface MinerSubsystem {
    void enter();
    void exit();
    void tick();
    void reset();

}
