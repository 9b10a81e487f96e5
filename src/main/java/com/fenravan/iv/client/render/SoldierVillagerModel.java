package com.fenravan.iv.client.render;

import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.SoldierArcherEntity;
import com.fenravan.iv.world.entity.SoldierCrossbowEntity;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Villager base model with aggressive soldier arm poses.
 * When holding ranged weapons, each gun type gets its own two-handed hold.
 * During reload, the appropriate reload animation is shown.
 */
public class SoldierVillagerModel<T extends Entity> extends EntityModel<T> {

    /**
     * Pi over two as a float, so an arm at -HALF_PI points straight forward, level with the
     * shoulder.
     */
    private static final float HALF_PI = 1.5707964F;

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart hat;
    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart nose;

    /**
     * The part names looked up here must match the children defined by VillagerSeparateArmsLayer;
     * a missing child makes getChild throw while the renderer is being built.
     */
    public SoldierVillagerModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.hat = this.head.getChild("hat");
        this.nose = this.head.getChild("nose");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        return VillagerSeparateArmsLayer.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // 1. Base Head Orientation
        this.head.yRot = netHeadYaw * 0.017453292F;
        this.head.xRot = headPitch * 0.017453292F;

        // 2. Base Leg Animation
        this.rightLeg.xRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        this.leftLeg.xRot = Mth.cos(limbSwing * 0.6662F + (float)Math.PI) * 1.4F * limbSwingAmount;

        // Reset arms to neutral organic idle baseline
        this.rightArm.xRot = 0.0F;
        this.leftArm.xRot = 0.0F;
        this.rightArm.yRot = 0.0F;
        this.leftArm.yRot = 0.0F;
        this.rightArm.zRot = 0.0F;
        this.leftArm.zRot = 0.0F;

        // Gather soldier state
        boolean isSoldier = entity instanceof BaseSoldierEntity;
        // Non-soldier entities get an empty main hand and no target, so they always fall through
        // to the default villager baseline.
        BaseSoldierEntity soldier = isSoldier ? (BaseSoldierEntity) entity : null;
        ItemStack mainHand = soldier != null ? soldier.getItemBySlot(EquipmentSlot.MAINHAND) : ItemStack.EMPTY;
        boolean hasTarget = soldier != null && soldier.getTarget() != null;
        boolean isBlocking = soldier != null && isBlockingWithShield(soldier);
        boolean isSwinging = entity instanceof LivingEntity living && living.swinging;
        boolean isArcher = entity instanceof SoldierArcherEntity || mainHand.getItem() instanceof BowItem;
        boolean isCrossbow = entity instanceof SoldierCrossbowEntity || mainHand.getItem() instanceof CrossbowItem;

        float swingProgress = 0.0F;
        if (entity instanceof LivingEntity living) {
            // Partial tick 0 is passed, so the swing progress is sampled at the start of the tick
            // rather than interpolated toward the next one.
            swingProgress = living.getAttackAnim(0.0F);
        }

        // === GUN REALISM SYSTEM ===
        // If the soldier holds a gun (tracked via synced gunTypeId or main hand item),
        // apply gun-specific combat pose. This works independently of vanilla bow/crossbow.
        // Detect gun type: try synced ID first, fall back to main hand item introspection.
        if (soldier != null) {
            // A non-null gun type takes priority over the bow, crossbow and shield logic below,
            // even for archer or crossbow soldier classes.
            GunType gunType = getGunTypeForPose(soldier, mainHand);
            if (gunType != null) {
                boolean reloading = soldier.isGunReloading();
                // Reload progress is read as a 0..1 fraction; the per-gun reload poses pick their
                // phase from it and clamp within each phase.
                float reloadP = soldier.getGunReloadProgress();
                // Pitch and yaw are added to the aiming arms so the weapon follows where the head
                // looks.
                float pitchRad = headPitch * ((float) Math.PI / 180F);
                float yawRad = netHeadYaw * ((float) Math.PI / 180F);

                switch (gunType) {
                    case PISTOL:
                        applyPistolPose(reloading, reloadP, pitchRad, yawRad, hasTarget);
                        break;
                    case RIFLE:
                    case BLAZE_CROSSBOW:
                        applyShoulderPose(reloading, reloadP, pitchRad, yawRad);
                        break;
                    case SHOTGUN:
                        applyShotgunPose(hasTarget, reloading, reloadP, pitchRad, yawRad);
                        break;
                    case STAR_THROWER:
                        applyPanzerfaustPose(reloading, reloadP, pitchRad, yawRad);
                        break;
                }
                // Returning here skips the shield branch too, so a gun holder never shows a
                // blocking left arm.
                return; // Gun pose applied, skip vanilla paths
            }
        }

        // === VANILLA ARCHER POSE ===
        if (isArcher) {
            rightArm.xRot = -1.57F;
            rightArm.yRot = -0.3F;
            rightArm.zRot = 0.0F;

            if (hasTarget) {
                // With a target the draw cycles every 30 ticks: it rises over 15 ticks and holds
                // full draw for 15. For example, at age 40 the value is (40 % 30) / 15, about
                // 0.67, and the left arm yaw is 0.4 - 0.67 * 0.6, or 0.
                float drawProgress = Mth.clamp((ageInTicks % 30.0F) / 15.0F, 0.0F, 1.0F);
                leftArm.xRot = -1.57F;
                leftArm.yRot = 0.4F - (drawProgress * 0.6F);
                leftArm.zRot = 0.0F;
            } else {
                leftArm.xRot = -1.4F;
                leftArm.yRot = 0.3F;
                leftArm.zRot = 0.0F;
            }

        // === VANILLA CROSSBOW POSE ===
        } else if (isCrossbow) {
            rightArm.xRot = -1.57F;
            rightArm.yRot = -0.2F;
            rightArm.zRot = 0.0F;

            leftArm.xRot = -1.57F;
            leftArm.yRot = 0.5F;
            leftArm.zRot = 0.0F;

            if (hasTarget) {
                // The slow, small sway of at most ±0.02 rad is added to both arms, so they move
                // together and keep the two-handed grip.
                float aimSway = Mth.sin(ageInTicks * 0.05F) * 0.02F;
                rightArm.xRot += aimSway;
                leftArm.xRot += aimSway;
            }

        // === DEFAULT VILLAGER BASELINE ===
        } else {
            if (!hasTarget && !isSwinging) {
                rightArm.xRot = Mth.cos(ageInTicks * 0.067F) * 0.05F;
                rightArm.zRot = 0.05F;
            } else {
                // The attack cycle wraps at 2*pi; at 0.4 per tick, a full chop lasts about 15.7
                // ticks.
                float attackCycle = ageInTicks * 0.4F % ((float) Math.PI * 2.0F);
                float attackMotion = Mth.sin(attackCycle);

                rightArm.xRot = -1.5F + (attackMotion * 1.2F);
                rightArm.zRot = -0.2F + (attackMotion * 0.3F);

                // A real attack swing overrides the looping combat motion for as long as the swing
                // runs.
                if (isSwinging && swingProgress > 0.0F) {
                    float swing = Mth.sin(swingProgress * (float) Math.PI);
                    rightArm.xRot = -2.0F + (swing * 2.8F);
                    rightArm.zRot = -0.4F + (swing * 0.5F);
                }
            }
        }

        // === SHIELD / DEFAULT LEFT ARM ===
        // Archer and crossbow poses already set the left arm
        if (!isArcher && !isCrossbow) {
            // Blocking is checked before target, so a raised shield wins over the ready stance.
            if (isBlocking) {
                leftArm.xRot = -0.9F;
                leftArm.yRot = 0.5F;
                leftArm.zRot = 0.3F;
            } else if (hasTarget) {
                leftArm.xRot = -0.6F;
                leftArm.yRot = 0.3F;
                leftArm.zRot = 0.2F;
            } else {
                // The left arm idle uses the same slow wave as the right but offset by pi, so the
                // arms drift in opposite phase.
                leftArm.xRot = Mth.cos(ageInTicks * 0.067F + (float) Math.PI) * 0.05F;
                leftArm.zRot = -0.05F;
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  GUN TYPE DETECTION
    // ══════════════════════════════════════════════════════════════

    /**
     * Determines which GunType to use for pose application.
     * Priority: synced gunTypeId > main hand GunItem instance.
     * Returns null if the soldier isn't holding a gun.
     */
    private GunType getGunTypeForPose(BaseSoldierEntity soldier, ItemStack mainHand) {
        // First: check synced ID
        int gunTypeId = soldier.getGunTypeId();
        GunType[] gunTypes = GunType.values();
        if (gunTypeId >= 0 && gunTypeId < gunTypes.length) {
            return gunTypes[gunTypeId];
        }
        // Fallback: check actual held item
        if (!mainHand.isEmpty() && mainHand.getItem() instanceof GunItem gunItem) {
            return gunItem.getGunType();
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════
    //  SMOOTH INTERPOLATION UTILITY
    // ══════════════════════════════════════════════════════════════

    /** Smooth ease-in-out for natural reload phase transitions. */
    private float smoothStep(float value) {
        // The input is clamped first, so a value slightly past a phase boundary never overshoots.
        // For example, 0.5 gives 0.5 * 0.5 * (3 - 1), which is 0.5.
        float v = Mth.clamp(value, 0f, 1f);
        return v * v * (3f - 2f * v); // Hermite interpolation
    }

    // ══════════════════════════════════════════════════════════════
    //  PER-GUN POSE METHODS WITH SMOOTHED RELOAD
    // ══════════════════════════════════════════════════════════════

    /**
     * PISTOL — One-handed sidearm.
     * Right arm extends forward at chest height. Left arm rests at side.
     * Reload: holster → magazine eject → retrieve → insert → rack slide.
     */
    private void applyPistolPose(boolean reloading, float p, float pitchRad, float yawRad, boolean hasTarget) {
        if (reloading) {
            applyPistolReloadPose(p);
            return;
        }
        // Chest-level gun display — arm extended forward
        rightArm.xRot = -HALF_PI + pitchRad;
        rightArm.yRot = -0.05F + yawRad;
        rightArm.zRot = 0.0F;
        // Left arm rests at side
        leftArm.xRot = Mth.cos(0.067F) * 0.05F;
        leftArm.zRot = -0.05F;
    }

    /**
     * Holster-and-reload for a pistol.
     * Each phase is smoothed with Hermite interpolation so transitions
     * feel organic rather than choppy or repetitive.
     *
     * Phase 1 (0.0–0.15): Left arm reaches toward hip
     * Phase 2 (0.15–0.35): Left hand reaches to hip magazine pouch
     * Phase 3 (0.35–0.55): Left hand pulls out magazine
     * Phase 4 (0.55–0.75): Left hand reaches back to pouch for fresh magazine
     * Phase 5 (0.75–0.9): Left hand inserts magazine
     * Phase 6 (0.9–1.0): Left hand racks the slide and returns to rest
     */
    private void applyPistolReloadPose(float p) {
        // Right arm stays fixed during the reload
        rightArm.xRot = -1.2F;
        rightArm.yRot = -0.15F;
        rightArm.zRot = 0.1F;

        if (p < 0.15F) {
            // Phase 1: Draw — left arm reaches toward hip
            float t = smoothStep(p / 0.15F);
            leftArm.xRot = Mth.lerp(t, 0f, -0.7F);
            leftArm.yRot = Mth.lerp(t, 0f, 0.3F);
            leftArm.zRot = Mth.lerp(t, -0.05F, 0.12F);
        } else if (p < 0.35F) {
            // Phase 2: Reach into hip pouch — pull arm back and down
            float t = smoothStep((p - 0.15F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.7F, 0.2F);
            leftArm.yRot = Mth.lerp(t, 0.3F, 0.4F);
            leftArm.zRot = Mth.lerp(t, 0.12F, -0.08F);
        } else if (p < 0.55F) {
            // Phase 3: Pull magazine out — raise arm close to body
            float t = smoothStep((p - 0.35F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, 0.2F, -0.3F);
            leftArm.yRot = Mth.lerp(t, 0.4F, 0.35F);
            leftArm.zRot = Mth.lerp(t, -0.08F, 0.04F);
        } else if (p < 0.75F) {
            // Phase 4: Reach back to pouch for new magazine
            float t = smoothStep((p - 0.55F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.3F, -0.9F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.2F);
            leftArm.zRot = Mth.lerp(t, 0.04F, 0.16F);
        } else if (p < 0.90F) {
            // Phase 5: Insert magazine — bring arm up to gun position
            float t = smoothStep((p - 0.75F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.9F, -1.1F);
            leftArm.yRot = Mth.lerp(t, 0.2F, 0.1F);
            leftArm.zRot = Mth.lerp(t, 0.16F, -0.08F);
        } else {
            // Phase 6: Rack slide, ready to fire
            float t = smoothStep((p - 0.90F) / 0.10F);
            // The last phase ends at the same resting angles the non-reload pistol pose uses, so
            // the hand-back is seamless.
            leftArm.xRot = Mth.lerp(t, -1.1F, 0.0F);
            leftArm.yRot = Mth.lerp(t, 0.1F, 0.0F);
            leftArm.zRot = Mth.lerp(t, -0.08F, -0.05F);
        }
    }

    /**
     * SHOULDER WEAPONS (Rifle + Blaze Crossbow) — Two-handed, shoulder-mounted.
     * Both arms forward, left hand supports at barrel/stock.
     * Reload: stock drop → left hand to magazine → insert → chamber.
     */
    private void applyShoulderPose(boolean reloading, float p, float pitchRad, float yawRad) {
        if (reloading) {
            applyShoulderReloadPose(p);
            return;
        }
        // Both arms forward — shoulder-mounted two-hand aiming
        rightArm.xRot = -HALF_PI + pitchRad;
        rightArm.yRot = -0.2F + yawRad;
        rightArm.zRot = 0.0F;

        leftArm.xRot = -HALF_PI + pitchRad;
        leftArm.yRot = 0.5F + yawRad;
        leftArm.zRot = -0.15F;
    }

    /**
     * Two-handed reload for a shoulder weapon (rifle/blaze crossbow).
     * The right arm stays fixed; the left arm moves to simulate
     * a magazine swap. Phases are smoothed for organic transitions.
     *
     * Phase 1 (0.0–0.15): Left arm starts moving toward pouch
     * Phase 2 (0.15–0.35): Left arm shifts to side to reach magazine
     * Phase 3 (0.35–0.50): Left arm pulls magazine
     * Phase 4 (0.50–0.70): Left arm moves to insert new magazine
     * Phase 5 (0.70–0.85): Slap/seat the magazine
     * Phase 6 (0.85–1.0): Re-establish hold
     */
    private void applyShoulderReloadPose(float p) {
        // Right arm holds with slight forward cant during reload
        rightArm.xRot = -1.2F;
        rightArm.yRot = -0.15F;
        rightArm.zRot = 0.05F;

        if (p < 0.15F) {
            // Phase 1: Left arm starts moving
            float t = smoothStep(p / 0.15F);
            // Phase 1 starts from -1.3 rather than the aiming -HALF_PI, so the arm snaps by about
            // 0.27 rad at the start of the reload.
            leftArm.xRot = Mth.lerp(t, -1.3F, -0.8F);
            leftArm.yRot = Mth.lerp(t, 0.3F, 0.25F);
            leftArm.zRot = Mth.lerp(t, -0.15F, -0.05F);
        } else if (p < 0.35F) {
            // Phase 2: Left arm reaches down to magazine pouch
            float t = smoothStep((p - 0.15F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.8F, -0.2F);
            leftArm.yRot = Mth.lerp(t, 0.25F, 0.35F);
            leftArm.zRot = Mth.lerp(t, -0.05F, 0.12F);
        } else if (p < 0.50F) {
            // Phase 3: Pull magazine from pouch
            float t = smoothStep((p - 0.35F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.2F, 0.1F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.4F);
            leftArm.zRot = Mth.lerp(t, 0.12F, 0.0F);
        } else if (p < 0.70F) {
            // Phase 4: Insert into magazine well (left arm comes forward/up)
            float t = smoothStep((p - 0.50F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, 0.1F, -0.8F);
            leftArm.yRot = Mth.lerp(t, 0.4F, 0.3F);
            leftArm.zRot = Mth.lerp(t, 0.0F, -0.1F);
        } else if (p < 0.85F) {
            // Phase 5: Seat magazine — press up and slap
            float t = smoothStep((p - 0.70F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.8F, -1.0F);
            leftArm.yRot = Mth.lerp(t, 0.3F, 0.25F);
            leftArm.zRot = Mth.lerp(t, -0.1F, -0.16F);
        } else {
            // Phase 6: Chamber + re-establish both-hands hold
            float t = smoothStep((p - 0.85F) / 0.15F);
            // Phase 6 ends with the same left arm yaw and roll as the hold pose, but a fixed -1.3
            // pitch instead of one that tracks the head.
            leftArm.xRot = Mth.lerp(t, -1.0F, -1.3F);
            leftArm.yRot = Mth.lerp(t, 0.25F, 0.3F);
            leftArm.zRot = Mth.lerp(t, -0.16F, -0.15F);
        }
    }

    /**
     * SHOTGUN — Two-handed, lower stance.
     * Both arms forward but more centered/lower. Pump-style grip
     * (left hand on forend).
     * Reload: each shell gets its own smooth left-hand cycle.
     */
    private void applyShotgunPose(boolean hasTarget, boolean reloading, float p, float pitchRad, float yawRad) {
        if (reloading) {
            applyShotgunReloadPose(p);
            return;
        }
        // Lower, more centered stance
        if (hasTarget) {
            rightArm.xRot = -HALF_PI + pitchRad;
            rightArm.yRot = -0.2F + yawRad;
            rightArm.zRot = 0.0F;

            leftArm.xRot = -HALF_PI + pitchRad;
            leftArm.yRot = 0.5F + yawRad;
            leftArm.zRot = -0.1F;
        } else {
            rightArm.xRot = -1.4F + pitchRad;
            rightArm.yRot = -0.1F + yawRad;
            rightArm.zRot = 0.0F;

            leftArm.xRot = -1.45F + pitchRad;
            leftArm.yRot = 0.4F + yawRad;
            leftArm.zRot = -0.1F;
        }
    }

    /**
     * Shotgun reload: two shells loaded one by one.
     * Each shell gets its own smooth left-hand cycle (reach for shell then back).
     *
     * Phase 1 (0.0–0.55): Two smooth shell-load cycles
     * Phase 2 (0.55–0.82): Pump the forend
     * Phase 3 (0.82–1.0): Re-establish two-hand hold
     */
    private void applyShotgunReloadPose(float p) {
        // Right arm stays locked with gun tilted for loading
        rightArm.xRot = -0.9F;
        rightArm.yRot = -0.15F;
        rightArm.zRot = 0.05F;

        if (p < 0.55F) {
            // Phase 1: 2 smooth shell loading cycles
            // Each cycle: reach → push shell forward → return
            float cycleP = p / 0.55F * 2.0F;
            float shellP = cycleP % 1.0F;

            if (shellP < 0.5F) {
                // Reach for shell
                float t = smoothStep(shellP / 0.5F);
                leftArm.xRot = Mth.lerp(t, 0.1F, -0.7F);
                leftArm.yRot = Mth.lerp(t, 0.5F, 0.3F);
                leftArm.zRot = Mth.lerp(t, 0.0F, -0.12F);
            } else {
                // Push shell into tube, return to ready
                float t = smoothStep((shellP - 0.5F) / 0.5F);
                leftArm.xRot = Mth.lerp(t, -0.7F, 0.1F);
                leftArm.yRot = Mth.lerp(t, 0.3F, 0.5F);
                leftArm.zRot = Mth.lerp(t, -0.12F, 0.0F);
            }
        } else if (p < 0.82F) {
            // Phase 2: Pump motion — pull back, then push forward
            float t = smoothStep((p - 0.55F) / 0.27F);
            if (t < 0.5F) {
                float pt = smoothStep(t / 0.5F);
                leftArm.xRot = Mth.lerp(pt, -0.7F, -0.4F);
                leftArm.yRot = 0.35F;
                leftArm.zRot = Mth.lerp(pt, 0.0F, -0.1F);
            } else {
                float pt = smoothStep((t - 0.5F) / 0.5F);
                leftArm.xRot = Mth.lerp(pt, -0.4F, -0.9F);
                leftArm.yRot = 0.35F;
                leftArm.zRot = Mth.lerp(pt, -0.1F, 0.0F);
            }
        } else {
            // Phase 3: Re-establish two-hand hold
            float t = smoothStep((p - 0.82F) / 0.18F);
            // The xRot lerp has equal endpoints, so only the yaw moves in this phase.
            leftArm.xRot = Mth.lerp(t, -0.9F, -0.9F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.4F);
            leftArm.zRot = 0.0F;
        }
    }

    /**
     * STAR THROWER — Two-handed, shoulder-mounted launcher tube.
     * Both arms forward, left hand on grip/tube.
     * Reload: left hand reaches to bag, retrieves crystal, inserts, arms come up.
     */
    private void applyPanzerfaustPose(boolean reloading, float p, float pitchRad, float yawRad) {
        if (reloading) {
            applyPanzerfaustReloadPose(p);
            return;
        }
        // Shoulder-mounted: both arms go forward-up
        rightArm.xRot = -HALF_PI + pitchRad;
        rightArm.yRot = -0.15F + yawRad;
        rightArm.zRot = 0.0F;

        leftArm.xRot = -HALF_PI + pitchRad;
        leftArm.yRot = 0.45F + yawRad;
        leftArm.zRot = -0.15F;
    }

    /**
     * Star Thrower reload: hold launcher down, reach back to bag,
     * insert crystal, resume shoulder position.
     * Every phase smoothed individually so each major movement feels natural.
     *
     * Phase 1 (0.0–0.30): Left hand reaches back to side
     * Phase 2 (0.30–0.55): Left hand pulls crystal from bag
     * Phase 3 (0.55–0.75): Carry crystal toward launcher
     * Phase 4 (0.75–0.90): Insert crystal into launcher chamber
     * Phase 5 (0.90–1.0): Left arm holds the two-hand position
     */
    private void applyPanzerfaustReloadPose(float p) {
        // Launcher held forward and down during reload
        rightArm.xRot = -1.1F;
        // The right arm roll is not set here and keeps the 0 left by the aiming pose or the reset
        // in setupAnim.
        rightArm.yRot = -0.1F;

        if (p < 0.30F) {
            // Phase 1: Reach back to bag
            float t = smoothStep(p / 0.30F);
            leftArm.xRot = Mth.lerp(t, -1.4F, 0.1F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.4F);
            leftArm.zRot = Mth.lerp(t, -0.15F, 0.0F);
        } else if (p < 0.55F) {
            // Phase 2: Left hand digs into equipment bag
            float t = smoothStep((p - 0.30F) / 0.25F);
            leftArm.xRot = Mth.lerp(t, 0.1F, -0.5F);
            leftArm.yRot = Mth.lerp(t, 0.4F, 0.1F);
            leftArm.zRot = 0.0F;
        } else if (p < 0.75F) {
            // Phase 3: Carry crystal toward launcher
            float t = smoothStep((p - 0.55F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.5F, -0.8F);
            leftArm.yRot = Mth.lerp(t, 0.1F, 0.1F);
            leftArm.zRot = 0.0F;
        } else if (p < 0.90F) {
            // Phase 4: Insert crystal into launcher, bring arm close
            float t = smoothStep((p - 0.75F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.8F, -1.4F);
            leftArm.yRot = Mth.lerp(t, 0.1F, 0.35F);
            leftArm.zRot = Mth.lerp(t, 0.0F, -0.15F);
        } else {
            // Phase 5: Done — two-hand shoulder hold
            leftArm.xRot = -1.4F;
            leftArm.yRot = 0.35F;
            leftArm.zRot = -0.15F;
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  SHIELD DETECTION
    // ══════════════════════════════════════════════════════════════

    private boolean isBlockingWithShield(BaseSoldierEntity entity) {
        ItemStack offhand = entity.getItemBySlot(EquipmentSlot.OFFHAND);
        // Holding a shield is not enough; the entity must also be using an item, meaning it is
        // actively raising it.
        return !offhand.isEmpty()
                && offhand.getItem() instanceof ShieldItem
                && entity.isUsingItem();
    }

    // ══════════════════════════════════════════════════════════════
    //  RENDER & PART ACCESS
    // ══════════════════════════════════════════════════════════════

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public ModelPart root() { return root; }
    public ModelPart getHead() { return head; }
    public ModelPart getBody() { return body; }
    public ModelPart getRightArm() { return rightArm; }
    public ModelPart getLeftArm() { return leftArm; }
}
