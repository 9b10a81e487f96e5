/*
 * Holds one public mutable int field, targetDepth, which starts at 20.
 */
package com.fenravan.iv.skeleton.professions;

public class MinerPlan {
    public int targetDepth = 20;
}
