package com.fenravan.iv.world.farming;

/** Durable farm lifecycle state. */
public enum FarmPlotState {
    /**
     * Only state defined; every plot here is in the planned stage.
     */
    PLANNED;
}
