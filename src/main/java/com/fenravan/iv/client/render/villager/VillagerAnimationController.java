/*
 * Runs a per-entity animation state machine. update advances ticks and progress toward the stored
 * duration, and when the duration is reached transitionToNextAnimation picks what plays next. An
 * animation queued through setAnimation takes priority. Otherwise the profession's job sequence is
 * cycled while the entity is working, and a random idle variation is chosen when it is not.
 * setWorkingMode and setCombatMode simply queue a first job animation or an idle one. Ticks,
 * progress and duration are reset together whenever an animation is queued or a transition
 * happens.
 */
package com.fenravan.iv.client.render.villager;

import com.fenravan.iv.world.entity.BaseWorkerEntity;

import net.minecraft.world.entity.Entity;

public class VillagerAnimationController {

    private VillagerAnimationType currentAnimation = VillagerAnimationType.IDLE_DEFAULT;
    /**
     * Consumed at the next transition; a newer queue request replaces an older pending one.
     */
    private VillagerAnimationType nextAnimation = null;
    private int animationTicks = 0;
    /**
     * While an animation is pending, this holds the pending animation's duration, not the current
     * one's.
     */
    private int animationDuration = 60; // Default 3 seconds at 20 TPS
    private float animationProgress = 0.0f;
    /**
     * getJobAnimations returns two or three entries for every profession.
     */
    private VillagerAnimationType[] jobAnimationSequence = null;
    /**
     * Counts the sequence steps taken; the modulo applied when it is used keeps the index in
     * range.
     */
    private int jobAnimationIndex = 0;
    private final Entity entity;
    private final VillagerProfession profession;

    public VillagerAnimationController(Entity entity, VillagerProfession profession) {
        this.entity = entity;
        this.profession = profession;
        this.jobAnimationSequence = VillagerAnimationType.getJobAnimations(profession);
    }

    /**
     * Advance the animation state by one tick
     */
    public void update() {
        animationTicks++;
        // Clamped to 1.0, and a non-positive duration reports 1.0 at once.
        animationProgress = animationDuration > 0 ? 
            Math.min(1.0f, (float) animationTicks / animationDuration) : 1.0f;

        // With a zero duration this fires only when something is queued, so a zero-length current
        // animation such as WALKING stays until setAnimation is called, while a queued zero-length
        // one takes over on the very next update.
        if (animationTicks >= animationDuration && (animationDuration > 0 || nextAnimation != null)) {
            transitionToNextAnimation();
        }
    }

    /**
     * Queue an animation to become current at the next transition
     */
    public void setAnimation(VillagerAnimationType animation) {
        // Requesting the current animation again is ignored, which leaves any pending request and
        // the running timer untouched. The wait before the switch uses the requested animation's
        // duration, so queuing a 45-tick type means 45 more updates before it becomes current.
        if (currentAnimation != animation) {
            nextAnimation = animation;
            animationDuration = animation.getDuration();
            animationTicks = 0;
            animationProgress = 0.0f;
        }
    }

    /**
     * Transition to next animation in sequence
     */
    private void transitionToNextAnimation() {
        if (nextAnimation != null) {
            currentAnimation = nextAnimation;
            nextAnimation = null;
        } else if (jobAnimationSequence != null && jobAnimationSequence.length > 0) {
            // Cycle through job animations
            if (shouldContinueWorking()) {
                // With a two-entry sequence, index 0 plays entry 0, index 1 plays entry 1, and
                // index 2 wraps back to entry 0.
                currentAnimation = jobAnimationSequence[jobAnimationIndex % jobAnimationSequence.length];
                jobAnimationIndex++;
            } else {
                // Return to idle if not working
                currentAnimation = VillagerAnimationType.getRandomIdleVariation();
            }
        } else {
            // Default to random idle
            currentAnimation = VillagerAnimationType.getRandomIdleVariation();
        }

        // A zero duration here means the new animation holds until another one is queued.
        animationDuration = currentAnimation.getDuration();
        animationTicks = 0;
        animationProgress = 0.0f;
    }

    /**
     * Check if entity should continue working animations
     */
    private boolean shouldContinueWorking() {
        // The fallback roll, Math.random() above 0.3, continues the sequence on roughly 7
        // transitions out of 10.
        try {
            if (entity instanceof BaseWorkerEntity worker) {
                int workState = worker.getWorkState();
                // Any positive work state counts as working.
                return workState > 0;
            }
        } catch (Exception e) {
        }
        // Non-workers (or failed lookups) keep working most of the time
        return Math.random() > 0.3;
    }

    public VillagerAnimationType getCurrentAnimation() {
        return currentAnimation;
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    public int getAnimationTicks() {
        return animationTicks;
    }

    /**
     * Set animation to work mode for this profession
     */
    public void setWorkingMode(boolean working) {
        if (working && jobAnimationSequence != null) {
            if (jobAnimationSequence.length > 0) {
                setAnimation(jobAnimationSequence[0]);
                // Entry 0 is queued now, so the first sequence step taken after it plays entry 1.
                jobAnimationIndex = 1;
            }
        } else {
            // Queues a fresh random idle, which is ignored if it happens to equal the current
            // animation.
            setAnimation(VillagerAnimationType.getRandomIdleVariation());
        }
    }

    /**
     * Set animation to combat mode if applicable
     */
    public void setCombatMode(boolean inCombat) {
        if (inCombat) {
            // Uses the profession's own sequence, so only soldier professions get a combat_
            // animation here; for any other profession this is its first job or NPC animation.
            VillagerAnimationType[] combatAnims = VillagerAnimationType.getJobAnimations(profession);
            if (combatAnims.length > 0) {
                setAnimation(combatAnims[0]);
            }
        } else {
            setAnimation(VillagerAnimationType.getRandomIdleVariation());
        }
    }
}
