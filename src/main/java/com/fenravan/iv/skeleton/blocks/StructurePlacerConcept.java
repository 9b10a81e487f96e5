package com.fenravan.iv.skeleton.blocks;

/** Places simple prefabs (House, Barracks) after a delay. */
public class StructurePlacerConcept {
    public enum Type { HOUSE, BARRACKS } 
    /**
     * Delay defaults to 400 ticks; type starts null until set.
     */
    public Type type; public int delayTicks = 400;
}
