/*
 * Holds one public mutable int field, radius, which starts at 15.
 */
package com.fenravan.iv.skeleton.professions;

public class LumberjackPlan {
    public int radius = 15;
}
