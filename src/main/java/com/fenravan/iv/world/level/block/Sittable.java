package com.fenravan.iv.world.level.block;

/**
 * Interface for blocks that can be sat on.
 */
public interface Sittable {
    /** Height of the seat surface. */
    double getSeatHeight();
}
