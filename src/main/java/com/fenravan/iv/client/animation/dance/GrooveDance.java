/*
 * Builds a fixed 40-second full-body dance as keyframe data: a single public factory assembles six
 * rotation tracks, one per named bone, into an EntityAnimation labelled "groove". Each private
 * helper returns one BoneAnimation built from a literal list of Keyframe.of(time, a, b, c) calls.
 * The helpers share no state, so they can run in any order. Every track begins at time 0.0 and
 * ends at time 40.0 with all three values at zero, which matches the 40.0f length given to the
 * animation. The tracks line up only through their timestamps: the spins, the mirrored arm swings
 * and the opposed leg taps coincide because their times match across helpers.
 */
package com.fenravan.iv.client.animation.dance;

import com.fenravan.iv.client.animation.bone.EntityAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.Keyframe;

/**
 * Groove dance with full body coordination.
 * Duration: 40 seconds.
 * 
 * Includes:
 * - Head nods, sways and a head spin
 * - Body swaying and hip action
 * - Foot-tapping rhythms
 */
public final class GrooveDance {
    
    /**
     * Blocks instantiation, so together with the final modifier the static create() is the only
     * entry point, and each call to it builds fresh objects.
     */
    private GrooveDance() {}
    
    /**
     * Returns a newly constructed EntityAnimation on every call and caches nothing, so callers
     * that want to reuse one instance must keep the result themselves. The six helpers are
     * evaluated in argument order (head, body, right arm, left arm, right leg, left leg). Each one
     * only builds its own keyframe list, so the evaluation order has no effect on the result.
     */
    public static EntityAnimation create() {
        // The 40.0f argument equals the final keyframe time in all six tracks, each of which ends
        // with Keyframe.of(40.0f, 0, 0, 0). If this length changes, every track's last timestamp
        // has to move with it, or the tracks and the stated length will disagree. The string id
        // and the false flag are passed straight through, and their meaning lies in
        // EntityAnimation.
        return new EntityAnimation(
            "groove",
            40.0f,
            false,
            headRotation(),
            bodyRotation(),
            rightArmRotation(),
            leftArmRotation(),
            rightLegRotation(),
            leftLegRotation()
        );
    }
    
    // Head - Groove nods, sways and a head spin
    private static BoneAnimation headRotation() {
        // Keyframe times stay ascending throughout this list. The opening block returns to (0, 0,
        // 0) on each whole second and peaks on each half second. Over that block the first value
        // deepens from -5 to -12 and the middle value widens from ±8 to ±15. Spacing then tightens
        // to 0.4 s from 8 s, 0.3–0.4 s from 18 s and 0.2 s from 28 s. In the spin, the middle
        // value climbs 20, 90, 180, 270, 360 in 0.3 s steps from 30.3 s to 31.5 s. The 31.7 s key
        // then sets it back to 0, while the body's spin runs over the overlapping window 30.0–32.0
        // s.
        return BoneAnimation.rotation("head", true,
            // Gentle opening
            Keyframe.of(0.0f, 0, 0, 0),
            
            // 0-8s: Gentle sway building groove
            Keyframe.of(0.5f, -5, 8, 0),
            Keyframe.of(1.0f, 0, 0, 0),
            Keyframe.of(1.5f, -5, -8, 0),
            Keyframe.of(2.0f, 0, 0, 0),
            Keyframe.of(2.5f, -8, 10, 0),
            Keyframe.of(3.0f, 0, 0, 0),
            Keyframe.of(3.5f, -8, -10, 0),
            Keyframe.of(4.0f, 0, 0, 0),
            Keyframe.of(4.5f, -10, 12, 2),
            Keyframe.of(5.0f, 0, 0, 0),
            Keyframe.of(5.5f, -10, -12, -2),
            Keyframe.of(6.0f, 0, 0, 0),
            Keyframe.of(6.5f, -12, 15, 3),
            Keyframe.of(7.0f, 0, 0, 0),
            Keyframe.of(7.5f, -12, -15, -3),
            
            // 8-16s: Full grooving head action
            Keyframe.of(8.0f, 0, 0, 0),
            Keyframe.of(8.4f, 10, 0, 0),
            Keyframe.of(8.8f, -5, 5, 0),
            Keyframe.of(9.2f, 10, 0, 0),
            Keyframe.of(9.6f, -5, -5, 0),
            Keyframe.of(10.0f, 10, 0, 0),
            Keyframe.of(10.4f, -5, 8, 0),
            Keyframe.of(10.8f, 10, 0, 0),
            Keyframe.of(11.2f, -5, -8, 0),
            Keyframe.of(11.6f, 10, 0, 0),
            Keyframe.of(12.0f, -8, 10, 0),
            Keyframe.of(12.4f, 10, 0, 0),
            Keyframe.of(12.8f, -8, -10, 0),
            Keyframe.of(13.2f, 10, 0, 0),
            Keyframe.of(13.6f, -5, 12, 3),
            Keyframe.of(14.0f, 10, 0, 0),
            Keyframe.of(14.4f, -5, -12, -3),
            Keyframe.of(14.8f, 10, 5, 0),
            Keyframe.of(15.2f, -5, -5, 0),
            Keyframe.of(15.6f, 12, 0, 0),
            Keyframe.of(16.0f, -8, 8, 0),
            
            // 16-18s: Nodding sway
            Keyframe.of(16.4f, 12, 0, 0),
            Keyframe.of(16.8f, -8, -8, 0),
            Keyframe.of(17.2f, 10, 5, 0),
            Keyframe.of(17.6f, -5, -5, 0),
            Keyframe.of(18.0f, 0, 0, 0),
            
            // 18-28s: Continued groove
            Keyframe.of(18.3f, 5, 20, 0),
            Keyframe.of(18.6f, 0, -20, 0),
            Keyframe.of(18.9f, 5, 25, 5),
            Keyframe.of(19.2f, 0, -25, -5),
            Keyframe.of(19.5f, 8, 20, 0),
            Keyframe.of(19.8f, -5, -20, 0),
            Keyframe.of(20.2f, 10, 25, 5),
            Keyframe.of(20.6f, -5, -25, -5),
            Keyframe.of(21.0f, 8, 20, 0),
            Keyframe.of(21.4f, -5, -20, 0),
            Keyframe.of(21.8f, 10, 25, 3),
            Keyframe.of(22.2f, -5, -25, -3),
            Keyframe.of(22.6f, 12, 20, 5),
            Keyframe.of(23.0f, -8, -20, -5),
            Keyframe.of(23.3f, 10, 22, 0),
            Keyframe.of(23.6f, -5, -22, 0),
            Keyframe.of(24.0f, 8, 25, 5),
            Keyframe.of(24.3f, -5, -25, -5),
            Keyframe.of(24.6f, 10, 20, 3),
            Keyframe.of(25.0f, -8, -20, -3),
            Keyframe.of(25.3f, 12, 22, 0),
            Keyframe.of(25.6f, -5, -22, 0),
            Keyframe.of(26.0f, 10, 25, 5),
            Keyframe.of(26.4f, -8, -25, -5),
            Keyframe.of(26.8f, 8, 20, 0),
            Keyframe.of(27.2f, -5, -20, 0),
            Keyframe.of(27.6f, 5, 15, 0),
            
            // 28-32s: Intensity build
            Keyframe.of(28.0f, 0, 0, 0),
            Keyframe.of(28.2f, 15, 10, 0),
            Keyframe.of(28.4f, -5, -10, 0),
            Keyframe.of(28.6f, 15, 10, 0),
            Keyframe.of(28.8f, -5, -10, 0),
            Keyframe.of(29.0f, 15, 15, 5),
            Keyframe.of(29.2f, -5, -15, -5),
            Keyframe.of(29.4f, 15, 15, 5),
            Keyframe.of(29.6f, -5, -15, -5),
            Keyframe.of(29.8f, 12, 10, 0),
            Keyframe.of(30.0f, -8, -10, 0),
            
            // Head spin
            Keyframe.of(30.3f, 15, 20, 5),
            Keyframe.of(30.6f, 10, 90, 0),
            Keyframe.of(30.9f, 5, 180, 0),
            Keyframe.of(31.2f, 10, 270, 0),
            Keyframe.of(31.5f, 5, 360, 0),
            Keyframe.of(31.7f, 5, 0, 0),
            
            // Building to finale
            Keyframe.of(32.0f, 15, 10, 0),
            Keyframe.of(32.2f, -5, -10, 0),
            Keyframe.of(32.4f, 15, 10, 0),
            Keyframe.of(32.6f, -5, -10, 0),
            Keyframe.of(32.8f, 15, 15, 5),
            Keyframe.of(33.0f, -5, -15, -5),
            Keyframe.of(33.3f, 10, 30, 0),
            Keyframe.of(33.6f, 5, -30, 0),
            Keyframe.of(33.9f, 15, 10, 0),
            Keyframe.of(34.2f, -5, -10, 0),
            Keyframe.of(34.5f, 10, 15, 5),
            Keyframe.of(34.8f, -5, -15, -5),
            Keyframe.of(35.1f, 12, 10, 0),
            Keyframe.of(35.4f, -8, -10, 0),
            Keyframe.of(35.7f, 5, 5, 0),
            
            // 36-40s: Return to calm
            Keyframe.of(36.0f, 0, 0, 0),
            Keyframe.of(36.5f, -5, 8, 0),
            Keyframe.of(37.0f, 0, 0, 0),
            Keyframe.of(37.5f, -5, -8, 0),
            Keyframe.of(38.0f, 0, 0, 0),
            Keyframe.of(38.5f, -3, 5, 0),
            Keyframe.of(39.0f, 0, 0, 0),
            Keyframe.of(39.5f, -2, -3, 0),
            Keyframe.of(40.0f, 0, 0, 0)
        );
    }
    
    // Body - Hip swaying and body grooving
    private static BoneAnimation bodyRotation() {
        // Timing tightens in stages: 1.0 s between keys up to 8 s, 0.5 s to 18 s, 0.4 s to 28 s
        // and 0.3 s to 30 s. Each of the two spins steps the middle value up to 360 and resets it
        // on the next key. The first spin goes from 0 to 360 in 45-unit steps between 30.0 s and
        // 32.0 s, with the reset at 32.1 s. The second goes from 0 to 360 in 90-unit steps every
        // 0.3 s between 34.0 s and 35.2 s, with the reset at 35.3 s. The close decays the middle
        // value 5, -5, 4, -3, 2, -1, 1, 0 at 0.5 s steps.
        return BoneAnimation.rotation("body", true,
            // Ready position
            Keyframe.of(0.0f, 0, 0, 0),
            
            // 0-8s: Gentle hip sway
            Keyframe.of(1.0f, 0, 5, 2),
            Keyframe.of(2.0f, 0, -5, -2),
            Keyframe.of(3.0f, 0, 5, 3),
            Keyframe.of(4.0f, 0, -5, -3),
            Keyframe.of(5.0f, 2, 8, 3),
            Keyframe.of(6.0f, 0, -8, -3),
            Keyframe.of(7.0f, 2, 8, 4),
            
            // 8-16s: Full body groove
            Keyframe.of(8.0f, 0, 0, 0),
            Keyframe.of(8.5f, 3, 10, 5),
            Keyframe.of(9.0f, 0, -10, -5),
            Keyframe.of(9.5f, 3, 12, 5),
            Keyframe.of(10.0f, 0, -12, -5),
            Keyframe.of(10.5f, 5, 10, 4),
            Keyframe.of(11.0f, 0, -10, -4),
            Keyframe.of(11.5f, 5, 12, 5),
            Keyframe.of(12.0f, 0, -12, -5),
            Keyframe.of(12.5f, 3, 10, 5),
            Keyframe.of(13.0f, 0, -10, -5),
            Keyframe.of(13.5f, 5, 12, 4),
            Keyframe.of(14.0f, 0, -12, -4),
            Keyframe.of(14.5f, 3, 10, 5),
            Keyframe.of(15.0f, 0, -10, -5),
            Keyframe.of(15.5f, 5, 12, 5),
            Keyframe.of(16.0f, 0, -12, -5),
            Keyframe.of(16.5f, 3, 10, 4),
            Keyframe.of(17.0f, 0, -10, -4),
            Keyframe.of(17.5f, 3, 8, 3),
            
            // 18-28s: Dance explosion
            Keyframe.of(18.0f, 0, 0, 0),
            Keyframe.of(18.4f, 5, 15, 6),
            Keyframe.of(18.8f, 0, -15, -6),
            Keyframe.of(19.2f, 8, 15, 5),
            Keyframe.of(19.6f, 0, -15, -5),
            Keyframe.of(20.0f, 10, 12, 6),
            Keyframe.of(20.4f, 0, -12, -6),
            Keyframe.of(20.8f, 5, 15, 5),
            Keyframe.of(21.2f, 0, -15, -5),
            Keyframe.of(21.6f, 8, 15, 6),
            Keyframe.of(22.0f, 0, -15, -6),
            Keyframe.of(22.4f, 10, 12, 5),
            Keyframe.of(22.8f, 0, -12, -5),
            Keyframe.of(23.2f, 5, 15, 6),
            Keyframe.of(23.6f, 0, -15, -6),
            Keyframe.of(24.0f, 8, 15, 5),
            Keyframe.of(24.4f, 0, -15, -5),
            Keyframe.of(24.8f, 10, 12, 6),
            Keyframe.of(25.2f, 0, -12, -6),
            Keyframe.of(25.6f, 5, 15, 5),
            Keyframe.of(26.0f, 0, -15, -5),
            Keyframe.of(26.4f, 8, 12, 6),
            Keyframe.of(26.8f, 0, -12, -6),
            Keyframe.of(27.2f, 5, 10, 4),
            Keyframe.of(27.6f, 0, -10, -4),
            
            // 28-30s: Peak intensity
            Keyframe.of(28.0f, 0, 0, 0),
            Keyframe.of(28.3f, 5, 15, 5),
            Keyframe.of(28.6f, 0, -15, -5),
            Keyframe.of(28.9f, 8, 15, 5),
            Keyframe.of(29.2f, 0, -15, -5),
            Keyframe.of(29.5f, -10, 10, 0),
            Keyframe.of(29.8f, -10, -10, 0),
            
            // 30-32s: Full spin
            Keyframe.of(30.0f, -5, 0, 0),
            Keyframe.of(30.2f, -5, 45, 0),
            Keyframe.of(30.5f, -3, 90, 0),
            Keyframe.of(30.8f, 0, 135, 0),
            Keyframe.of(31.0f, 0, 180, 0),
            Keyframe.of(31.3f, 0, 225, 0),
            Keyframe.of(31.5f, -3, 270, 0),
            Keyframe.of(31.8f, -5, 315, 0),
            Keyframe.of(32.0f, 0, 360, 0),
            
            // Landing sequence
            Keyframe.of(32.1f, 0, 0, 0),
            Keyframe.of(32.4f, 5, 20, 5),
            Keyframe.of(32.7f, 0, -20, -5),
            Keyframe.of(33.0f, -10, 15, 0),
            Keyframe.of(33.3f, 5, -15, 0),
            Keyframe.of(33.6f, -10, 15, 5),
            Keyframe.of(33.9f, 5, -15, -5),
            
            // 34-40s: Second spin, then cool down
            Keyframe.of(34.0f, 0, 0, 0),
            Keyframe.of(34.3f, 0, 90, 0),
            Keyframe.of(34.6f, 0, 180, 0),
            Keyframe.of(34.9f, 0, 270, 0),
            Keyframe.of(35.2f, 0, 360, 0),
            Keyframe.of(35.3f, 0, 0, 0),
            Keyframe.of(35.5f, 3, 10, 3),
            Keyframe.of(35.8f, 0, -5, 0),
            Keyframe.of(36.0f, 0, 0, 0),
            Keyframe.of(36.5f, 0, 5, 2),
            Keyframe.of(37.0f, 0, -5, -2),
            Keyframe.of(37.5f, 0, 4, 1),
            Keyframe.of(38.0f, 0, -3, -1),
            Keyframe.of(38.5f, 0, 2, 0),
            Keyframe.of(39.0f, 0, -1, 0),
            Keyframe.of(39.5f, 0, 1, 0),
            Keyframe.of(40.0f, 0, 0, 0)
        );
    }
    
    // Right Arm - Dynamic groove movements
    private static BoneAnimation rightArmRotation() {
        // In this track the first and third values never rise above zero; the left arm uses the
        // opposite sign on the third value. Spacing is 0.8 s before 8 s, then mostly 0.4 s, then
        // 0.3 s from 18 s. From 18.3 s the first value runs repeated arcs, for example -40, -90,
        // -120, -90, -40, -10 over 18.3–19.8 s. Between 28.8 s and 29.8 s it holds at -100 while
        // the middle value flips ±20 and then ±30, and the third alternates between -25 and -35
        // every 0.2 s. Both arms reach (0, 0, 0) at 36.0 s.
        return BoneAnimation.rotation("right_arm", true,
            Keyframe.of(0.0f, 0, 0, 0),
            
            // 0-8s: Building groove
            Keyframe.of(0.8f, -10, 0, -5),
            Keyframe.of(1.6f, 0, 0, 0),
            Keyframe.of(2.4f, -15, 0, -8),
            Keyframe.of(3.2f, 0, 0, 0),
            Keyframe.of(4.0f, -20, 0, -10),
            Keyframe.of(4.8f, 0, 0, 0),
            Keyframe.of(5.6f, -25, 5, -10),
            Keyframe.of(6.4f, -5, 0, 0),
            Keyframe.of(7.2f, -25, -5, -12),
            Keyframe.of(8.0f, 0, 0, 0),
            
            // 8-16s: Energetic beats
            Keyframe.of(8.3f, -30, 0, -10),
            Keyframe.of(8.6f, -5, 0, 0),
            Keyframe.of(9.0f, -60, 5, -15),
            Keyframe.of(9.4f, -10, 0, -5),
            Keyframe.of(9.8f, -30, 0, -10),
            Keyframe.of(10.2f, -5, 0, 0),
            Keyframe.of(10.6f, -70, 0, -18),
            Keyframe.of(11.0f, -15, 0, -5),
            Keyframe.of(11.4f, -30, 5, -10),
            Keyframe.of(11.8f, -5, 0, 0),
            Keyframe.of(12.2f, -80, 0, -20),
            Keyframe.of(12.6f, -20, 0, -8),
            Keyframe.of(13.0f, -30, 0, -10),
            Keyframe.of(13.4f, -5, 0, 0),
            Keyframe.of(13.8f, -60, 5, -15),
            Keyframe.of(14.2f, -10, 0, -5),
            Keyframe.of(14.6f, -80, 0, -18),
            Keyframe.of(15.0f, -20, 0, -8),
            Keyframe.of(15.4f, -30, 5, -10),
            Keyframe.of(15.8f, -5, 0, 0),
            Keyframe.of(16.2f, -70, 0, -15),
            Keyframe.of(16.6f, -15, 0, -5),
            Keyframe.of(17.0f, -30, 0, -10),
            Keyframe.of(17.4f, -5, 0, 0),
            Keyframe.of(17.8f, -20, 0, -8),
            Keyframe.of(18.0f, 0, 0, 0),
            
            // 18-28s: Arms in full groove motion
            Keyframe.of(18.3f, -40, 0, -15),
            Keyframe.of(18.6f, -90, 10, -25),
            Keyframe.of(18.9f, -120, 5, -30),
            Keyframe.of(19.2f, -90, 0, -20),
            Keyframe.of(19.5f, -40, -5, -10),
            Keyframe.of(19.8f, -10, 0, 0),
            Keyframe.of(20.1f, -50, 0, -15),
            Keyframe.of(20.4f, -100, 10, -28),
            Keyframe.of(20.7f, -120, 5, -30),
            Keyframe.of(21.0f, -80, 0, -20),
            Keyframe.of(21.3f, -30, -5, -10),
            Keyframe.of(21.6f, -5, 0, 0),
            Keyframe.of(21.9f, -60, 0, -18),
            Keyframe.of(22.2f, -110, 10, -25),
            Keyframe.of(22.5f, -120, 5, -30),
            Keyframe.of(22.8f, -90, 0, -22),
            Keyframe.of(23.1f, -40, -5, -12),
            Keyframe.of(23.4f, -10, 0, 0),
            Keyframe.of(23.7f, -50, 5, -15),
            Keyframe.of(24.0f, -100, 10, -28),
            Keyframe.of(24.3f, -120, 5, -30),
            Keyframe.of(24.6f, -80, 0, -20),
            Keyframe.of(24.9f, -30, -5, -10),
            Keyframe.of(25.2f, -5, 0, 0),
            Keyframe.of(25.5f, -60, 0, -18),
            Keyframe.of(25.8f, -110, 10, -25),
            Keyframe.of(26.1f, -120, 0, -30),
            Keyframe.of(26.4f, -90, -5, -22),
            Keyframe.of(26.7f, -50, 0, -15),
            Keyframe.of(27.0f, -20, 0, -8),
            Keyframe.of(27.4f, -10, 0, -5),
            Keyframe.of(27.7f, -5, 0, 0),
            
            // 28-30s: Intense vibration
            Keyframe.of(28.0f, 0, 0, 0),
            Keyframe.of(28.2f, -40, 0, -15),
            Keyframe.of(28.4f, -90, 0, -25),
            Keyframe.of(28.6f, -100, 0, -30),
            Keyframe.of(28.8f, -100, 20, -25),
            Keyframe.of(29.0f, -100, -20, -35),
            Keyframe.of(29.2f, -100, 20, -25),
            Keyframe.of(29.4f, -100, -20, -35),
            Keyframe.of(29.6f, -100, 30, -25),
            Keyframe.of(29.8f, -100, -30, -35),
            Keyframe.of(30.0f, -100, 0, -30),
            
            // 30-36s: Spectacular finale
            Keyframe.of(30.5f, -90, 0, -40),
            Keyframe.of(31.0f, -85, 0, -45),
            Keyframe.of(31.5f, -90, 0, -40),
            Keyframe.of(32.0f, -85, 0, -35),
            Keyframe.of(32.3f, -90, 30, -20),
            Keyframe.of(32.6f, -50, 0, -10),
            Keyframe.of(32.9f, -90, -30, -20),
            Keyframe.of(33.2f, -50, 0, -10),
            Keyframe.of(33.5f, -90, 30, -20),
            Keyframe.of(33.8f, -110, 15, -25),
            Keyframe.of(34.0f, -90, 0, -30),
            Keyframe.of(34.3f, -85, 0, -40),
            Keyframe.of(34.6f, -90, 0, -45),
            Keyframe.of(34.9f, -85, 0, -40),
            Keyframe.of(35.2f, -80, 0, -35),
            
            // 36-40s: Graceful conclusion
            Keyframe.of(35.5f, -50, 0, -15),
            Keyframe.of(35.8f, -25, 0, -8),
            Keyframe.of(36.0f, 0, 0, 0),
            Keyframe.of(36.5f, -15, 0, -5),
            Keyframe.of(37.0f, -5, 5, -3),
            Keyframe.of(37.5f, -15, -5, -5),
            Keyframe.of(38.0f, -5, 3, -3),
            Keyframe.of(38.5f, -10, 0, -3),
            Keyframe.of(39.0f, -3, 0, -1),
            Keyframe.of(39.5f, -5, 0, -2),
            Keyframe.of(40.0f, 0, 0, 0)
        );
    }
    
    // Left Arm - Synchronized groove movements
    private static BoneAnimation leftArmRotation() {
        // Mirrors the right arm by negating the middle and third values, with a time shift that
        // changes by section. Before 8 s the keys sit 0.4 s later: the right arm's 0.8 s key (-10,
        // 0, -5) becomes (-10, 0, 5) here at 1.2 s. From 8 s to 28 s the keys sit roughly 0.2 s
        // later. From 28 s to 32.0 s and from 33.8 s on, they share the right arm's times exactly.
        // Between 32.3 s and 33.5 s this arm is one step out of phase, at -50 when the right is at
        // -90, so the two alternate. Any edit to one arm needs the matching edit here to keep the
        // mirror.
        return BoneAnimation.rotation("left_arm", true,
            Keyframe.of(0.0f, 0, 0, 0),
            
            // Mirror pattern from right arm
            Keyframe.of(1.2f, -10, 0, 5),
            Keyframe.of(2.0f, 0, 0, 0),
            Keyframe.of(2.8f, -15, 0, 8),
            Keyframe.of(3.6f, 0, 0, 0),
            Keyframe.of(4.4f, -20, 0, 10),
            Keyframe.of(5.2f, 0, 0, 0),
            Keyframe.of(6.0f, -25, -5, 10),
            Keyframe.of(6.8f, -5, 0, 0),
            Keyframe.of(7.6f, -25, 5, 12),
            Keyframe.of(8.0f, 0, 0, 0),
            
            // Full groove sync
            Keyframe.of(8.5f, -30, 0, 10),
            Keyframe.of(8.8f, -5, 0, 0),
            Keyframe.of(9.2f, -60, -5, 15),
            Keyframe.of(9.6f, -10, 0, 5),
            Keyframe.of(10.0f, -30, 0, 10),
            Keyframe.of(10.4f, -5, 0, 0),
            Keyframe.of(10.8f, -70, 0, 18),
            Keyframe.of(11.2f, -15, 0, 5),
            Keyframe.of(11.6f, -30, -5, 10),
            Keyframe.of(12.0f, -5, 0, 0),
            Keyframe.of(12.4f, -80, 0, 20),
            Keyframe.of(12.8f, -20, 0, 8),
            Keyframe.of(13.2f, -30, 0, 10),
            Keyframe.of(13.6f, -5, 0, 0),
            Keyframe.of(14.0f, -60, -5, 15),
            Keyframe.of(14.4f, -10, 0, 5),
            Keyframe.of(14.8f, -80, 0, 18),
            Keyframe.of(15.2f, -20, 0, 8),
            Keyframe.of(15.6f, -30, -5, 10),
            Keyframe.of(16.0f, -5, 0, 0),
            Keyframe.of(16.4f, -70, 0, 15),
            Keyframe.of(16.8f, -15, 0, 5),
            Keyframe.of(17.2f, -30, 0, 10),
            Keyframe.of(17.6f, -5, 0, 0),
            Keyframe.of(18.0f, 0, 0, 0),
            
            // Synchronized dance moves
            Keyframe.of(18.5f, -40, 0, 15),
            Keyframe.of(18.8f, -90, -10, 25),
            Keyframe.of(19.1f, -120, -5, 30),
            Keyframe.of(19.4f, -90, 0, 20),
            Keyframe.of(19.7f, -40, 5, 10),
            Keyframe.of(20.0f, -10, 0, 0),
            Keyframe.of(20.3f, -50, 0, 15),
            Keyframe.of(20.6f, -100, -10, 28),
            Keyframe.of(20.9f, -120, -5, 30),
            Keyframe.of(21.2f, -80, 0, 20),
            Keyframe.of(21.5f, -30, 5, 10),
            Keyframe.of(21.8f, -5, 0, 0),
            Keyframe.of(22.1f, -60, 0, 18),
            Keyframe.of(22.4f, -110, -10, 25),
            Keyframe.of(22.7f, -120, -5, 30),
            Keyframe.of(23.0f, -90, 0, 22),
            Keyframe.of(23.3f, -40, 5, 12),
            Keyframe.of(23.6f, -10, 0, 0),
            Keyframe.of(23.9f, -50, -5, 15),
            Keyframe.of(24.2f, -100, -10, 28),
            Keyframe.of(24.5f, -120, -5, 30),
            Keyframe.of(24.8f, -80, 0, 20),
            Keyframe.of(25.1f, -30, 5, 10),
            Keyframe.of(25.4f, -5, 0, 0),
            Keyframe.of(25.7f, -60, 0, 18),
            Keyframe.of(26.0f, -110, -10, 25),
            Keyframe.of(26.3f, -120, 0, 30),
            Keyframe.of(26.6f, -90, 5, 22),
            Keyframe.of(26.9f, -50, 0, 15),
            Keyframe.of(27.2f, -20, 0, 8),
            Keyframe.of(27.6f, -10, 0, 5),
            Keyframe.of(28.0f, 0, 0, 0),
            
            // Vibration sync
            Keyframe.of(28.2f, -40, 0, 15),
            Keyframe.of(28.4f, -90, 0, 25),
            Keyframe.of(28.6f, -100, 0, 30),
            Keyframe.of(28.8f, -100, -20, 25),
            Keyframe.of(29.0f, -100, 20, 35),
            Keyframe.of(29.2f, -100, -20, 25),
            Keyframe.of(29.4f, -100, 20, 35),
            Keyframe.of(29.6f, -100, -30, 25),
            Keyframe.of(29.8f, -100, 30, 35),
            Keyframe.of(30.0f, -100, 0, 30),
            
            // Finale sync
            Keyframe.of(30.5f, -90, 0, 40),
            Keyframe.of(31.0f, -85, 0, 45),
            Keyframe.of(31.5f, -90, 0, 40),
            Keyframe.of(32.0f, -85, 0, 35),
            Keyframe.of(32.3f, -50, 0, 10),
            Keyframe.of(32.6f, -90, -30, 20),
            Keyframe.of(32.9f, -50, 0, 10),
            Keyframe.of(33.2f, -90, 30, 20),
            Keyframe.of(33.5f, -50, 0, 10),
            Keyframe.of(33.8f, -110, -15, 25),
            Keyframe.of(34.0f, -90, 0, 30),
            Keyframe.of(34.3f, -85, 0, 40),
            Keyframe.of(34.6f, -90, 0, 45),
            Keyframe.of(34.9f, -85, 0, 40),
            Keyframe.of(35.2f, -80, 0, 35),
            
            // Conclusion
            Keyframe.of(35.5f, -50, 0, 15),
            Keyframe.of(35.8f, -25, 0, 8),
            Keyframe.of(36.0f, 0, 0, 0),
            Keyframe.of(36.5f, -15, 0, 5),
            Keyframe.of(37.0f, -5, -5, 3),
            Keyframe.of(37.5f, -15, 5, 5),
            Keyframe.of(38.0f, -5, -3, 3),
            Keyframe.of(38.5f, -10, 0, 3),
            Keyframe.of(39.0f, -3, 0, 1),
            Keyframe.of(39.5f, -5, 0, 2),
            Keyframe.of(40.0f, 0, 0, 0)
        );
    }
    
    // Right Leg - Foot tapping and grooving
    private static BoneAnimation rightLegRotation() {
        // The third value is zero in every key, so this track only moves on the first two axes.
        // Before 8 s the first value taps ±3 and then ±5 once per second. From 8.3 s to 15.4 s it
        // kicks alternately to between -15 and -20 and between +15 and +20, with a zero key
        // between kicks 0.4 s apart. From 18 s the swings are mostly negative and reach -45 at
        // 19.2 s, 22.5 s and 24.1 s. The 25.0–26.4 s run of 5, -10, 5, 0 at 0.2 s steps is
        // identical in the left leg, as is 33.8–34.1 s, so both legs move together there. Around
        // 32.2 s the keys are only 0.1 s apart.
        return BoneAnimation.rotation("right_leg", true,
            Keyframe.of(0.0f, 0, 0, 0),
            
            // 0-8s: Gentle foot taps
            Keyframe.of(1.0f, 3, 0, 0),
            Keyframe.of(2.0f, -3, 0, 0),
            Keyframe.of(3.0f, 5, 0, 0),
            Keyframe.of(4.0f, -5, 0, 0),
            Keyframe.of(5.0f, 5, 2, 0),
            Keyframe.of(6.0f, -5, -2, 0),
            Keyframe.of(7.0f, 5, 2, 0),
            Keyframe.of(8.0f, 0, 0, 0),
            
            // 8-16s: Energetic footwork
            Keyframe.of(8.3f, -15, 3, 0),
            Keyframe.of(8.6f, 0, 0, 0),
            Keyframe.of(9.0f, 15, -3, 0),
            Keyframe.of(9.4f, 0, 0, 0),
            Keyframe.of(9.8f, -18, 3, 0),
            Keyframe.of(10.2f, 0, 0, 0),
            Keyframe.of(10.6f, 18, -3, 0),
            Keyframe.of(11.0f, 0, 0, 0),
            Keyframe.of(11.4f, -20, 5, 0),
            Keyframe.of(11.8f, 0, 0, 0),
            Keyframe.of(12.2f, 20, -5, 0),
            Keyframe.of(12.6f, 0, 0, 0),
            Keyframe.of(13.0f, -18, 3, 0),
            Keyframe.of(13.4f, 0, 0, 0),
            Keyframe.of(13.8f, 18, -3, 0),
            Keyframe.of(14.2f, 0, 0, 0),
            Keyframe.of(14.6f, -20, 5, 0),
            Keyframe.of(15.0f, 0, 0, 0),
            Keyframe.of(15.4f, 20, -5, 0),
            Keyframe.of(15.8f, 0, 0, 0),
            Keyframe.of(16.2f, -15, 3, 0),
            Keyframe.of(16.6f, 0, 0, 0),
            Keyframe.of(17.0f, 15, 0, 0),
            Keyframe.of(17.5f, -8, 0, 0),
            Keyframe.of(18.0f, 0, 0, 0),
            
            // 18-28s: Full leg movement
            Keyframe.of(18.3f, -25, 5, 0),
            Keyframe.of(18.6f, 0, 0, 0),
            Keyframe.of(18.9f, -35, 0, 0),
            Keyframe.of(19.2f, -45, 0, 0),
            Keyframe.of(19.5f, -20, 0, 0),
            Keyframe.of(19.8f, 0, 0, 0),
            Keyframe.of(20.1f, -30, 5, 0),
            Keyframe.of(20.3f, -5, 0, 0),
            Keyframe.of(20.5f, -30, -5, 0),
            Keyframe.of(20.7f, -5, 0, 0),
            Keyframe.of(21.0f, -40, 0, 0),
            Keyframe.of(21.3f, -20, 0, 0),
            Keyframe.of(21.6f, 0, 0, 0),
            Keyframe.of(21.9f, -30, 5, 0),
            Keyframe.of(22.2f, -5, 0, 0),
            Keyframe.of(22.5f, -45, 0, 0),
            Keyframe.of(22.8f, -25, 0, 0),
            Keyframe.of(23.1f, 0, 0, 0),
            Keyframe.of(23.4f, -30, 5, 0),
            Keyframe.of(23.6f, -5, 0, 0),
            Keyframe.of(23.8f, -35, 0, 0),
            Keyframe.of(24.1f, -45, 0, 0),
            Keyframe.of(24.4f, -20, 0, 0),
            Keyframe.of(24.7f, 0, 0, 0),
            Keyframe.of(25.0f, 5, 0, 0),
            Keyframe.of(25.2f, -10, 0, 0),
            Keyframe.of(25.4f, 5, 0, 0),
            Keyframe.of(25.6f, 0, 0, 0),
            Keyframe.of(25.8f, 5, 0, 0),
            Keyframe.of(26.0f, -10, 0, 0),
            Keyframe.of(26.2f, 5, 0, 0),
            Keyframe.of(26.4f, 0, 0, 0),
            Keyframe.of(26.7f, -30, 0, 0),
            Keyframe.of(27.0f, -15, 0, 0),
            Keyframe.of(27.3f, -5, 0, 0),
            Keyframe.of(27.6f, 0, 0, 0),
            
            // 28-30s: Intense bouncing
            Keyframe.of(28.0f, 0, 0, 0),
            Keyframe.of(28.2f, -20, 3, 0),
            Keyframe.of(28.4f, 5, 0, 0),
            Keyframe.of(28.6f, -20, -3, 0),
            Keyframe.of(28.8f, 5, 0, 0),
            Keyframe.of(29.0f, -25, 3, 0),
            Keyframe.of(29.2f, 5, 0, 0),
            Keyframe.of(29.4f, -25, -3, 0),
            Keyframe.of(29.6f, 5, 0, 0),
            Keyframe.of(29.8f, -20, 0, 0),
            Keyframe.of(30.0f, 0, 0, 0),
            
            // 30-36s: Spectacular footwork
            Keyframe.of(30.3f, -15, 5, 0),
            Keyframe.of(30.6f, 5, -5, 0),
            Keyframe.of(30.9f, -15, 5, 0),
            Keyframe.of(31.2f, 5, -5, 0),
            Keyframe.of(31.5f, -15, 5, 0),
            Keyframe.of(31.8f, 5, 0, 0),
            Keyframe.of(32.0f, 0, 0, 0),
            Keyframe.of(32.2f, -15, 0, 0),
            Keyframe.of(32.3f, 0, 0, 0),
            Keyframe.of(32.5f, -15, 0, 0),
            Keyframe.of(32.6f, 0, 0, 0),
            Keyframe.of(32.8f, -20, 3, 0),
            Keyframe.of(33.0f, 5, 0, 0),
            Keyframe.of(33.3f, -20, -3, 0),
            Keyframe.of(33.6f, 5, 0, 0),
            Keyframe.of(33.8f, 5, 0, 0),
            Keyframe.of(34.0f, -10, 0, 0),
            Keyframe.of(34.1f, 5, 0, 0),
            Keyframe.of(34.3f, -15, 5, 0),
            Keyframe.of(34.6f, 5, -5, 0),
            Keyframe.of(34.9f, -15, 5, 0),
            Keyframe.of(35.2f, 5, 0, 0),
            Keyframe.of(35.5f, -10, 0, 0),
            Keyframe.of(35.8f, -3, 0, 0),
            
            // 36-40s: Graceful conclusion
            Keyframe.of(36.0f, 0, 0, 0),
            Keyframe.of(36.5f, -5, 0, 0),
            Keyframe.of(37.0f, 3, 0, 0),
            Keyframe.of(37.5f, -3, 0, 0),
            Keyframe.of(38.0f, 2, 0, 0),
            Keyframe.of(38.5f, -2, 0, 0),
            Keyframe.of(39.0f, 1, 0, 0),
            Keyframe.of(39.5f, -1, 0, 0),
            Keyframe.of(40.0f, 0, 0, 0)
        );
    }
    
    // Left Leg - Coordinated foot work
    private static BoneAnimation leftLegRotation() {
        // Before 18 s the first and middle values are the right leg's values negated at the same
        // times; for example, the right leg's 9.8 s key (-18, 3, 0) appears here as (18, -3, 0),
        // so the legs tap in opposition. From 18 s this leg follows its own pattern, often
        // trailing the right leg's kicks by about 0.3 s: it reaches -25 at 18.6 s where the right
        // reached -25 at 18.3 s. During 28.2–29.4 s and 30.3–31.5 s it alternates in opposite
        // phase to the right leg. Its quick -15 taps at 32.3 s and 32.6 s land 0.1 s after the
        // right leg's. Back-to-back all-zero keys, such as those at 19.8 s and 20.1 s, bracket
        // pauses between kicks.
        return BoneAnimation.rotation("left_leg", true,
            Keyframe.of(0.0f, 0, 0, 0),
            
            // Mirror pattern with left foot tapping
            Keyframe.of(1.0f, -3, 0, 0),
            Keyframe.of(2.0f, 3, 0, 0),
            Keyframe.of(3.0f, -5, 0, 0),
            Keyframe.of(4.0f, 5, 0, 0),
            Keyframe.of(5.0f, -5, -2, 0),
            Keyframe.of(6.0f, 5, 2, 0),
            Keyframe.of(7.0f, -5, -2, 0),
            Keyframe.of(8.0f, 0, 0, 0),
            
            // Synchronized with right foot
            Keyframe.of(8.3f, 15, -3, 0),
            Keyframe.of(8.6f, 0, 0, 0),
            Keyframe.of(9.0f, -15, 3, 0),
            Keyframe.of(9.4f, 0, 0, 0),
            Keyframe.of(9.8f, 18, -3, 0),
            Keyframe.of(10.2f, 0, 0, 0),
            Keyframe.of(10.6f, -18, 3, 0),
            Keyframe.of(11.0f, 0, 0, 0),
            Keyframe.of(11.4f, 20, -5, 0),
            Keyframe.of(11.8f, 0, 0, 0),
            Keyframe.of(12.2f, -20, 5, 0),
            Keyframe.of(12.6f, 0, 0, 0),
            Keyframe.of(13.0f, 18, -3, 0),
            Keyframe.of(13.4f, 0, 0, 0),
            Keyframe.of(13.8f, -18, 3, 0),
            Keyframe.of(14.2f, 0, 0, 0),
            Keyframe.of(14.6f, 20, -5, 0),
            Keyframe.of(15.0f, 0, 0, 0),
            Keyframe.of(15.4f, -20, 5, 0),
            Keyframe.of(15.8f, 0, 0, 0),
            Keyframe.of(16.2f, 15, -3, 0),
            Keyframe.of(16.6f, 0, 0, 0),
            Keyframe.of(17.0f, -15, 0, 0),
            Keyframe.of(17.5f, 8, 0, 0),
            Keyframe.of(18.0f, 0, 0, 0),
            
            // Coordinated movement
            Keyframe.of(18.3f, 0, 0, 0),
            Keyframe.of(18.6f, -25, -5, 0),
            Keyframe.of(18.8f, -5, 0, 0),
            Keyframe.of(19.0f, -30, 0, 0),
            Keyframe.of(19.2f, -5, 0, 0),
            Keyframe.of(19.5f, -25, 5, 0),
            Keyframe.of(19.8f, 0, 0, 0),
            Keyframe.of(20.1f, 0, 0, 0),
            Keyframe.of(20.3f, -30, 0, 0),
            Keyframe.of(20.5f, -5, 0, 0),
            Keyframe.of(20.8f, -25, -5, 0),
            Keyframe.of(21.0f, 0, 0, 0),
            Keyframe.of(21.3f, -30, 0, 0),
            Keyframe.of(21.6f, -10, 0, 0),
            Keyframe.of(21.9f, 0, 0, 0),
            Keyframe.of(22.2f, -30, -5, 0),
            Keyframe.of(22.4f, -5, 0, 0),
            Keyframe.of(22.6f, -35, 0, 0),
            Keyframe.of(22.8f, -10, 0, 0),
            Keyframe.of(23.1f, 0, 0, 0),
            Keyframe.of(23.4f, -25, 0, 0),
            Keyframe.of(23.6f, -5, 0, 0),
            Keyframe.of(23.9f, -30, 0, 0),
            Keyframe.of(24.2f, -10, 0, 0),
            Keyframe.of(24.5f, 0, 0, 0),
            Keyframe.of(24.8f, 0, 0, 0),
            Keyframe.of(25.0f, 5, 0, 0),
            Keyframe.of(25.2f, -10, 0, 0),
            Keyframe.of(25.4f, 5, 0, 0),
            Keyframe.of(25.6f, 0, 0, 0),
            Keyframe.of(25.8f, 5, 0, 0),
            Keyframe.of(26.0f, -10, 0, 0),
            Keyframe.of(26.2f, 5, 0, 0),
            Keyframe.of(26.4f, 0, 0, 0),
            Keyframe.of(26.7f, -25, 0, 0),
            Keyframe.of(27.0f, -10, 0, 0),
            Keyframe.of(27.3f, -5, 0, 0),
            Keyframe.of(27.6f, 0, 0, 0),
            
            // Vibration
            Keyframe.of(28.0f, 0, 0, 0),
            Keyframe.of(28.2f, 5, -3, 0),
            Keyframe.of(28.4f, -20, 0, 0),
            Keyframe.of(28.6f, 5, 3, 0),
            Keyframe.of(28.8f, -20, 0, 0),
            Keyframe.of(29.0f, 5, -3, 0),
            Keyframe.of(29.2f, -25, 0, 0),
            Keyframe.of(29.4f, 5, 3, 0),
            Keyframe.of(29.6f, -25, 0, 0),
            Keyframe.of(29.8f, 0, 0, 0),
            Keyframe.of(30.0f, 0, 0, 0),
            
            Keyframe.of(30.3f, 5, -5, 0),
            Keyframe.of(30.6f, -15, 5, 0),
            Keyframe.of(30.9f, 5, -5, 0),
            Keyframe.of(31.2f, -15, 5, 0),
            Keyframe.of(31.5f, 5, -5, 0),
            Keyframe.of(31.8f, -5, 0, 0),
            Keyframe.of(32.0f, 0, 0, 0),
            Keyframe.of(32.2f, 0, 0, 0),
            Keyframe.of(32.3f, -15, 0, 0),
            Keyframe.of(32.5f, 0, 0, 0),
            Keyframe.of(32.6f, -15, 0, 0),
            Keyframe.of(32.8f, 5, -3, 0),
            Keyframe.of(33.0f, -20, 0, 0),
            Keyframe.of(33.3f, 5, 3, 0),
            Keyframe.of(33.6f, -20, 0, 0),
            Keyframe.of(33.8f, 5, 0, 0),
            Keyframe.of(34.0f, -10, 0, 0),
            Keyframe.of(34.1f, 5, 0, 0),
            Keyframe.of(34.3f, 5, -5, 0),
            Keyframe.of(34.6f, -15, 5, 0),
            Keyframe.of(34.9f, 5, -5, 0),
            Keyframe.of(35.2f, -5, 0, 0),
            Keyframe.of(35.5f, -8, 0, 0),
            Keyframe.of(35.8f, -3, 0, 0),
            
            // Conclusion
            Keyframe.of(36.0f, 0, 0, 0),
            Keyframe.of(36.5f, 3, 0, 0),
            Keyframe.of(37.0f, -3, 0, 0),
            Keyframe.of(37.5f, 2, 0, 0),
            Keyframe.of(38.0f, -2, 0, 0),
            Keyframe.of(38.5f, 1, 0, 0),
            Keyframe.of(39.0f, -1, 0, 0),
            Keyframe.of(39.5f, 1, 0, 0),
            Keyframe.of(40.0f, 0, 0, 0)
        );
    }
}
