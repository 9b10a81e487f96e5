package com.fenravan.iv.skeleton.soldier;

/** SoldierSettings: mode (Passive/Defensive/Offensive), level; provide helpers to scale stats. */
public class SoldierSettings {
public enum Mode { PASSIVE, DEFENSIVE, OFFENSIVE }
public Mode mode = Mode.DEFENSIVE; public int level = 1;
/**
 * Compounds 15% per level: level 3 gives 1.15^2 = 1.3225; level 1 gives 1.0.
 */
public double statMultiplier(){ return Math.pow(1.15, level-1); } // e.g., +15% per level
// Cost growth for recruiting (by type, scaled)
public static class RecruitCostConfig {
public int meleeL1=3, archerL1=3, crossbowL1=5; public double perLevelFactor=1.25;
}
}
