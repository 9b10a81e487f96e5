/*
 * Keeps hunger and thirst meters between 0 and 20: each tick drains 0.0025 and 0.0035, eat and
 * drink refill up to 20, and a value below 12 reports a need.
 */
package com.fenravan.iv.skeleton.base;

/** HungerThirstData: tick-based meters and helper thresholds. */
public class HungerThirstData {
    private float hunger = 20f, thirst = 20f;


    public void tick(){ hunger = Math.max(0, hunger - 0.0025f); thirst = Math.max(0, thirst - 0.0035f); }
    public boolean needsFood(){ return hunger < 12f; }
    public boolean needsDrink(){ return thirst < 12f; }
    public void eat(float v){ hunger = Math.min(20f, hunger + v); }
    public void drink(float v){ thirst = Math.min(20f, thirst + v); }
    public float getHunger(){ return hunger; }
    public float getThirst(){ return thirst; }
}
