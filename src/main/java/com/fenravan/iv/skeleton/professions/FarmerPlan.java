/*
 * Holds one public mutable int field, radius, which starts at 7.
 */
package com.fenravan.iv.skeleton.professions;

public class FarmerPlan {
    public int radius = 7;
}
