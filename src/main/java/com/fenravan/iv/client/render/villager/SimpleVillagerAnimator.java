/*
 * Keeps a tick counter for one animation type and turns tick counts into a single arm-rotation
 * value for a set of work, combat and idle motions. update is meant to be called once per tick; it
 * loops the counter at the type's duration, and getProgress reports how far through that loop it
 * is. calculateArmRotation does not read this instance's counter or type: it picks a motion from
 * the id of the type passed in and evaluates it at the given tick. The two quadratic easing
 * helpers at the end shape the motion curves.
 */
package com.fenravan.iv.client.render.villager;

public class SimpleVillagerAnimator {

    private final VillagerAnimationType animationType;
    /**
     * Stays within 0 to duration-1 when the duration is positive, and keeps growing without reset
     * when it is zero or less.
     */
    private int animationTicks = 0;

    public SimpleVillagerAnimator(VillagerAnimationType type) {
        this.animationType = type;
    }

    public void update() {
        animationTicks++;
        // A duration of zero, as on walking, sitting and similar types, never loops.
        if (animationType.getDuration() > 0 && animationTicks >= animationType.getDuration()) {
            animationTicks = 0; // Loop animation
        }
    }

    public float getProgress() {
        // Types without a positive duration report a fixed midpoint instead of dividing by their
        // duration.
        if (animationType.getDuration() <= 0) return 0.5f;
        // Lies in [0, 1) for looping types; for example, 9 ticks into the 45-tick axe loop gives
        // 0.2.
        return (float) animationTicks / animationType.getDuration();
    }

    public float calculateArmRotation(VillagerAnimationType type, int ticks) {
        // Only the ids listed here have a motion; any other id, such as the npc_ or sitting ones,
        // rotates by 0.
        return switch (type.getId()) {
            case "work_lumberjack_axe" -> calculateAxeSwing(ticks);
            case "work_farmer_hoe" -> calculateHoeMotion(ticks);
            case "work_miner_pick" -> calculatePickaxeMotion(ticks);
            case "work_builder_place" -> calculatePlacingMotion(ticks);
            case "work_rancher_feed" -> calculateFeedingMotion(ticks);
            case "combat_melee_swing" -> calculateSwordSwing(ticks);
            case "combat_archer_aim" -> calculateBowAim(ticks);
            case "combat_crossbow_aim" -> calculateCrossbowAim(ticks);
            // The idle cases are plain low-amplitude sways with no loop length, so they never
            // wrap.
            case "idle_default" -> (float) Math.sin(ticks * 0.05f) * 0.1f;
            case "idle_bored" -> (float) Math.sin(ticks * 0.02f) * 0.15f;
            case "idle_thinking" -> (float) Math.cos(ticks * 0.03f) * 0.12f;
            default -> 0.0f;
        };
    }

    private float calculateAxeSwing(int ticks) {
        // The loop length matches the axe type's 45-tick duration, and each motion below likewise
        // uses its own type's duration.
        float cycle = (ticks % 45) / 45.0f;
        // Wind-up, swing, follow-through
        if (cycle < 0.4f) {
            float wind = easeInQuad(cycle / 0.4f);
            return wind * 1.5f;
        } else if (cycle < 0.6f) {
            // Linear sweep from 1.5 down to -0.3; at tick 20 the cycle is 0.444, swing is 0.222,
            // and the result is 1.5 - 0.4 = 1.1.
            float swing = (cycle - 0.4f) / 0.2f;
            return 1.5f + swing * -1.8f; // Powerful downward swing
        } else {
            float recovery = (cycle - 0.6f) / 0.4f;
            // Climbs from -0.3 back to 0, so the loop ends where it started.
            return -0.3f + recovery * 0.3f;
        }
    }

    private float calculateHoeMotion(int ticks) {
        float cycle = (ticks % 50) / 50.0f;
        // Scraping motion back and forth
        if (cycle < 0.5f) {
            return easeInOutQuad(cycle * 2.0f) * -1.2f;
        } else {
            // Mirrors the first half through 1 - cycle, so the value runs from 0 to -1.2 and back;
            // tick 25 gives cycle 0.5 and the full -1.2.
            return easeInOutQuad((1.0f - cycle) * 2.0f) * -1.2f;
        }
    }

    private float calculatePickaxeMotion(int ticks) {
        float cycle = (ticks % 50) / 50.0f;
        // Vertical striking motion
        float motion = (float) Math.sin(cycle * Math.PI);
        // Half a sine period: 0 at both ends of the 50-tick loop, with a peak of 1.3 at tick 25.
        return motion * 1.3f;
    }

    private float calculatePlacingMotion(int ticks) {
        float cycle = (ticks % 40) / 40.0f;
        // Reach, place, retract
        if (cycle < 0.3f) {
            return easeInQuad(cycle / 0.3f) * 0.8f;
        } else if (cycle < 0.7f) {
            // Falls from the 0.8 reach back to 0 over the middle 40% of the loop.
            return 0.8f - easeInOutQuad((cycle - 0.3f) / 0.4f) * 0.8f;
        } else {
            // The last 30% eases a small backward offset from -0.2 at cycle 0.7 to 0 at the loop's
            // end.
            return easeInQuad((1.0f - cycle) / 0.3f) * -0.2f;
        }
    }

    private float calculateFeedingMotion(int ticks) {
        float cycle = (ticks % 45) / 45.0f;
        // Gentle sine wave for feeding motion
        float motion = (float) Math.sin(cycle * Math.PI * 2.0);
        // A full sine period, so the arm rises to 0.5, drops to -0.5 and returns within 45 ticks.
        return motion * 0.5f;
    }

    private float calculateSwordSwing(int ticks) {
        float cycle = (ticks % 40) / 40.0f;
        // Horizontal sweep
        if (cycle < 0.5f) {
            return easeInOutQuad(cycle * 2.0f) * 1.2f;
        } else {
            // Same shape as the hoe motion, but positive and peaking at 1.2 on tick 20 of 40.
            return easeInOutQuad((1.0f - cycle) * 2.0f) * 1.2f;
        }
    }

    private float calculateBowAim(int ticks) {
        float cycle = (ticks % 50) / 50.0f;
        // Ease into aim, then hold
        if (cycle < 0.6f) {
            // Reaches 0.9 at 60% of the loop, which is tick 30, and holds that value until the
            // loop restarts at 0.
            return easeInQuad(cycle / 0.6f) * 0.9f;
        } else {
            return 0.9f; // Hold aim
        }
    }

    private float calculateCrossbowAim(int ticks) {
        float cycle = (ticks % 45) / 45.0f;
        // Eases from 0 to 0.8 across the whole 45-tick loop, then starts again at 0 when the ticks
        // wrap.
        return easeInOutQuad(cycle) * 0.8f;
    }

    // Easing functions for smooth animations
    private float easeInQuad(float t) {
        return t * t;
    }

    /**
     * Maps 0 to 0, 0.5 to 0.5 and 1 to 1, and the two halves meet at 0.5; t = 0.75 gives -1 + 2.5
     * * 0.75 = 0.875.
     */
    private float easeInOutQuad(float t) {
        if (t < 0.5f) return 2.0f * t * t;
        return -1.0f + (4.0f - 2.0f * t) * t;
    }

    public VillagerAnimationType getAnimationType() {
        return animationType;
    }

    public int getAnimationTicks() {
        return animationTicks;
    }
}
