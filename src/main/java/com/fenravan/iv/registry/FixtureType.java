/*
 * Enumerates six fixture kinds, from toilet and shower to place setting.
 */
package com.fenravan.iv.registry;

public enum FixtureType { 
    TOILET, 
    SHOWER, 
    SINK, 
    DINING_TABLE, 
    DINING_PLATE, 
    PLACE_SETTING 
}
