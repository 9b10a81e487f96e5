package com.fenravan.iv.world.entity;

/**
 * Marks the crossbow soldier ({@link SoldierCrossbowEntity}) for maps and city lists, which show
 * it apart from the other soldiers.
 */
public interface CrossbowmanEntity {
}
