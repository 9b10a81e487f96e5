/*
 * Flies three kinds of military aircraft as server-side, per-tick state machines: taxi out, line
 * up, take off, climb, cruise to a target, attack, return, descend, land and taxi back. Each tick
 * method takes the current phase code and a ticks count from its caller, steers and moves the
 * entity for that phase, and returns the phase for the next call, so the caller keeps phase and
 * counter between calls. All movement goes through moveForward, which turns a speed along the
 * current yaw into a blended velocity, lets avoidTerrain raise the vertical speed over high ground
 * ahead, and keeps each entity's last yaw in a shared static map to tilt it in turns. Taxiing uses
 * shared waypoint helpers, and landing aims at a runway start Z read from a linked command
 * terminal block entity, with a fallback offset from home.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.world.entity.vehicle.AirVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Military aircraft pilot AI with phase-based flight state machines.
 *
 * Flight Phases:
 *   IDLE → TAXI → LINEUP → TAKEOFF_ROLL → ROTATE → CLIMB →
 *   CRUISE → ATTACK → RTB → DESCEND → APPROACH → TOUCHDOWN → TAXI_BACK
 */
public class MilitaryPilotAI {
    /**
     * Used only to log the start of tickB52's carpet bombing and each of tickB2's bomb drops.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MilitaryPilotAI.class);

    // Phase constants for the state machine
    public static final int PHASE_IDLE = 0;
    /**
     * Phase codes are the ints callers store and hand back. PHASE_IDLE (0) has no case in any tick
     * method, so an idle aircraft's phase is returned unchanged, and the TAXI_BACK cases compare
     * tickTaxiBack's result with 0 to mean idle.
     */
    public static final int PHASE_TAXI = 1;
    public static final int PHASE_LINEUP = 2;
    public static final int PHASE_TAKEOFF_ROLL = 3;
    public static final int PHASE_ROTATE = 4;
    public static final int PHASE_CLIMB = 5;
    public static final int PHASE_CRUISE = 6;
    public static final int PHASE_ATTACK = 7;
    public static final int PHASE_RTB_CRUISE = 8;
    public static final int PHASE_DESCEND = 9;
    public static final int PHASE_APPROACH = 10;
    public static final int PHASE_TOUCHDOWN = 11;
    public static final int PHASE_TAXI_BACK = 12;
    /**
     * No case in the three tick methods returns this phase, so the recall climb starts only when a
     * caller passes it in; each version climbs steeply toward home and then hands over to
     * PHASE_RTB_CRUISE.
     */
    public static final int PHASE_RECALL_CLIMB = 13;

    // ========== F-22 PROFILE ==========
    private static final double INTERCEPTOR_TAXI_SPEED = 0.15;
    /**
     * Roll speed is this times ticks, so reaching the 0.5 rotation speed takes about 125 ticks if
     * ticks rises by one per call.
     */
    private static final double INTERCEPTOR_ROLL_ACCEL = 0.004;
    private static final double INTERCEPTOR_ROTATION_SPEED = 0.5;
    private static final double INTERCEPTOR_CLIMB_SPEED = 0.6;
    private static final double INTERCEPTOR_CLIMB_ANGLE = 15.0;
    private static final double INTERCEPTOR_CRUISE_SPEED = 0.8;
    /**
     * Absolute world Y, not height above home: CLIMB ends at y 150, and cruise, attack and return
     * all pull toward this level with a clamped proportional correction.
     */
    private static final double INTERCEPTOR_ATTACK_ALTITUDE = 150.0;
    /**
     * Radius in blocks of the strafing circle; CRUISE hands over to ATTACK at this radius plus 80,
     * i.e. under 160 blocks from the target on the ground plane.
     */
    private static final double INTERCEPTOR_ORBIT_RADIUS = 80.0;
    /**
     * ATTACK fires only on ticks that are an exact multiple of this, and only when the jet faces
     * roughly toward the target.
     */
    private static final int INTERCEPTOR_FIRE_INTERVAL = 50; // ticks between strafes
    private static final float INTERCEPTOR_TURN_RATE = 2.0f; // degrees per tick

    // ========== B-52 PROFILE ==========
    private static final double BROODCARRIER_TAXI_SPEED = 0.18;
    /**
     * At this rate the roll reaches the 0.45 rotation speed after about 300 ticks, more than twice
     * as long as tickF22's roll.
     */
    private static final double BROODCARRIER_ROLL_ACCEL = 0.0015;
    private static final double BROODCARRIER_ROTATION_SPEED = 0.45;
    /**
     * Split by the 10 degree climb angle into about 0.156 up and 0.886 forward per tick in ROTATE
     * and CLIMB; RECALL_CLIMB instead uses the whole value as vertical speed.
     */
    private static final double BROODCARRIER_CLIMB_SPEED = 0.900;
    private static final double BROODCARRIER_CLIMB_ANGLE = 10.0;
    /**
     * Used for cruise, the bombing pass and the return leg; DESCEND flies at half of it, 0.6 per
     * tick.
     */
    private static final double BROODCARRIER_CRUISE_SPEED = 1.2;
    /**
     * Absolute world Y; CLIMB ends on reaching it, and the cruise, attack and return legs pull
     * toward it.
     */
    private static final double BROODCARRIER_ATTACK_ALTITUDE = 200.0;
    /**
     * CRUISE hands over to ATTACK under this plus 150, i.e. 300 blocks, and an active bombing pass
     * ends once the bomber is back beyond this distance.
     */
    private static final double BROODCARRIER_BOMB_START_DIST = 150.0;
    private static final float BROODCARRIER_TURN_RATE = 1.0f; // very slow turns

    // ========== B-2 SPIRIT (Flying Wing) PROFILE ==========
    private static final double B2_TAXI_SPEED = 0.12;
    /**
     * The roll reaches the 0.40 rotation speed after about 267 ticks if ticks rises by one per
     * call.
     */
    private static final double B2_ROLL_ACCEL = 0.0015;
    private static final double B2_ROTATION_SPEED = 0.40;
    /**
     * Split by the 10 degree angle into about 0.090 up and 0.512 forward per tick in ROTATE and
     * CLIMB; RECALL_CLIMB uses all of it as vertical speed.
     */
    private static final double B2_CLIMB_SPEED = 0.520;
    private static final double B2_CLIMB_ANGLE = 10.0;
    private static final double B2_CRUISE_SPEED = 0.6;
    /**
     * Absolute world Y for CLIMB's end and cruise height; RECALL_CLIMB stops at 70 percent of it,
     * y 126.
     */
    private static final double B2_ATTACK_ALTITUDE = 180.0;
    /**
     * CRUISE hands over to ATTACK inside this distance, and ATTACK only drops inside half of it,
     * 60 blocks.
     */
    private static final double B2_BOMB_START_DIST = 120.0; // start bombing at this distance
    private static final float B2_TURN_RATE = 1.0f; // gradual turns

    /**
     * F-22 Raptor flight phase state machine.
     */
    public static int tickF22(BreezeInterceptorEntity interceptor, int targetX, int targetY, int targetZ,
                              int currentPhase, int ticks, BlockPos homePos) {
        // Only the server steers; on the client the phase is handed back untouched. A case that
        // makes no transition breaks out and returns currentPhase, so the caller sees the same
        // phase on its next call.
        if (interceptor.level().isClientSide()) return currentPhase;

        Vec3 pos = interceptor.position();
        // dx, dz and horizontalDist measure target minus aircraft on the ground plane only;
        // targetY is never read, so flight height comes from the profile altitude.
        double dx = targetX - pos.x;
        double dz = targetZ - pos.z;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        switch (currentPhase) {
            case PHASE_TAXI: {
                // Turns 3 degrees per tick toward each waypoint; the helper returns PHASE_LINEUP
                // once no waypoint is left, and PHASE_TAXI otherwise.
                int taxiResult = tickTaxiWaypoints(interceptor, INTERCEPTOR_TAXI_SPEED, 3.0f);
                if (taxiResult == PHASE_LINEUP) {
                    return PHASE_LINEUP;
                }
                break;
            }

            case PHASE_LINEUP: {
                // Center on runway (heading south, along the runway)
                float runwayHeading = 0;
                // Yaw 0 points along +Z in moveForward's convention (vz = cos 0 = 1). While more
                // than 2 degrees off, the jet turns 3 degrees per tick and creeps at 30 percent of
                // taxi speed, 0.045; within 2 degrees it snaps exactly to 0 so the roll runs
                // straight down the runway.
                float headingDiff = Mth.degreesDifference(interceptor.getYRot(), runwayHeading);
                if (Math.abs(headingDiff) > 2.0) {
                    interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), runwayHeading, 3.0f));
                    moveForward(interceptor, INTERCEPTOR_TAXI_SPEED * 0.3, 0);
                } else {
                    interceptor.setYRot(runwayHeading);
                    return PHASE_TAKEOFF_ROLL;
                }
                break;
            }

            case PHASE_TAKEOFF_ROLL: {
                // Accelerate straight down runway
                double rollSpeed = Math.min(INTERCEPTOR_ROTATION_SPEED, INTERCEPTOR_ROLL_ACCEL * ticks);
                // The roll only ends if ticks grows across calls: at 0.004 per tick the 0.5
                // rotation speed is reached around tick 125, and min caps rollSpeed there so the
                // test below fires. The actual speed lags this value because of moveForward's
                // velocity blend.
                moveForward(interceptor, rollSpeed, 0);

                // Rotation point reached
                if (rollSpeed >= INTERCEPTOR_ROTATION_SPEED) {
                    return PHASE_ROTATE;
                }
                break;
            }

            case PHASE_ROTATE: {
                // Pitch up to climb angle
                interceptor.setXRot(-(float) INTERCEPTOR_CLIMB_ANGLE);
                // Splits the 0.6 climb speed by the 15 degree angle: about 0.155 up and 0.580
                // forward per tick. Pitch -15 is nose up, since negative X rotation looks upward
                // in Minecraft.
                double climbVert = INTERCEPTOR_CLIMB_SPEED * Math.sin(Math.toRadians(INTERCEPTOR_CLIMB_ANGLE));
                double fwdAfterRotate = INTERCEPTOR_CLIMB_SPEED * Math.cos(Math.toRadians(INTERCEPTOR_CLIMB_ANGLE));
                moveForward(interceptor, fwdAfterRotate, climbVert);
                // Auto-retract landing gear after rotation
                if (ticks == 15 && interceptor.isGearDeployed()) {
                    interceptor.toggleGear();
                }
                // After rotation completes, continue into the climb
                if (ticks > 20) {
                    return PHASE_CLIMB;
                }
                break;
            }

            case PHASE_CLIMB: {
                // Sustain the climb pitch until cruise altitude
                interceptor.setXRot(-(float) INTERCEPTOR_CLIMB_ANGLE);
                double climbVert = INTERCEPTOR_CLIMB_SPEED * Math.sin(Math.toRadians(INTERCEPTOR_CLIMB_ANGLE));
                double fwdHoriz = INTERCEPTOR_CLIMB_SPEED * Math.cos(Math.toRadians(INTERCEPTOR_CLIMB_ANGLE));

                // Turn toward target once 60 blocks above home
                if (pos.y > homePos.getY() + 60) {
                    // atan2(-dx, dz) inverts moveForward's heading formula: a target due east (dx
                    // > 0, dz = 0) gives -90 degrees, and -sin(-90 degrees) = +1 moves along +X.
                    // Below 60 blocks above home the jet holds the runway heading instead.
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), targetYaw, 2.0f));
                } else {
                    // Keep runway heading while still low
                    interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), 0, 2.0f));
                }

                moveForward(interceptor, fwdHoriz, climbVert);

                // Cruise altitude reached — switch to straight flight
                if (pos.y >= INTERCEPTOR_ATTACK_ALTITUDE) {
                    // pos was read before moveForward, so this tests the height at the start of
                    // the tick. As 150 is an absolute Y, a base above y 90 is still low enough to
                    // turn here, and a base above 150 reaches cruise on its first CLIMB tick.
                    interceptor.setXRot(0);
                    return PHASE_CRUISE;
                }
                break;
            }

            case PHASE_CRUISE: {
                // Pitch is reset to level before moving; moveForward may then nudge X rotation
                // toward a small turn tilt.
                interceptor.setXRot(0);
                // Turn toward target
                float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), targetYaw, 2.0f));

                // Maintain altitude
                double altCorr = Mth.clamp((INTERCEPTOR_ATTACK_ALTITUDE - pos.y) * 0.02, -0.15, 0.15);
                // altCorr is 2 percent of the height error, capped at plus or minus 0.15: at y 140
                // the error 10 gives 0.2, clipped to 0.15; at y 147 it gives 0.06 up.
                moveForward(interceptor, INTERCEPTOR_CRUISE_SPEED, altCorr);

                // Entering attack range — approach for bombing run
                if (horizontalDist < INTERCEPTOR_ORBIT_RADIUS + 80) {
                    // Threshold is the orbit radius plus 80, so the attack begins under 160
                    // ground-plane blocks from the target.
                    return PHASE_ATTACK;
                }
                break;
            }

            case PHASE_ATTACK: {
                // Check ammo — if depleted, head home
                if (interceptor.getBombCount() <= 0 && interceptor.getGaleDartCount() <= 0 && interceptor.getGustDartCount() <= 0) {
                    if (interceptor.isBellyBayOpen()) {
                        interceptor.toggleBellyBay();
                    }
                    return PHASE_RTB_CRUISE;
                }
                // Orbit around target for strafing run
                double angle = Math.atan2(pos.x - targetX, pos.z - targetZ);
                // angle is the aircraft's bearing as seen from the target, in the same sin-to-X,
                // cos-to-Z form used below; adding 0.018 rad, about 1 degree, puts the aim point
                // just ahead on the 80-block circle, so chasing it each tick circles the target.
                // From far outside, that point is the part of the circle nearest the jet, so it
                // first flies inward.
                angle += 0.018;
                double orbitX = targetX + Math.sin(angle) * INTERCEPTOR_ORBIT_RADIUS;
                double orbitZ = targetZ + Math.cos(angle) * INTERCEPTOR_ORBIT_RADIUS;

                double tdx2 = orbitX - pos.x;
                double tdz2 = orbitZ - pos.z;
                double tDist2 = Math.sqrt(tdx2 * tdx2 + tdz2 * tdz2);
                // The division is skipped when the aim point is within 0.1 blocks, so a length
                // near zero is never used as a divisor.
                if (tDist2 > 0.1) {
                    tdx2 /= tDist2;
                    tdz2 /= tDist2;
                }

                float orbitYaw = (float) Math.toDegrees(Math.atan2(-tdx2, tdz2));
                interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), orbitYaw, 2.0f));

                double altCorr2 = Mth.clamp((INTERCEPTOR_ATTACK_ALTITUDE - pos.y) * 0.02, -0.15, 0.15);
                // Orbit speed is 80 percent of cruise, 0.64 per tick, with the same altitude hold
                // as CRUISE.
                moveForward(interceptor, INTERCEPTOR_CRUISE_SPEED * 0.8, altCorr2);

                // Fire at intervals when heading toward target — only have what was loaded
                if (ticks % INTERCEPTOR_FIRE_INTERVAL == 0) {
                    // The dot product of the ground-plane facing with the unit direction to the
                    // target; with level pitch, a value above 0.4 means within about 66 degrees of
                    // the target bearing.
                    Vec3 toTarget = new Vec3(dx, 0, dz).normalize();
                    Vec3 facing = interceptor.getLookAngle();
                    double dot = facing.x * toTarget.x + facing.z * toTarget.z;
                    if (dot > 0.4) {
                        // Open bomb bay doors for ground/air attacks
                        if (!interceptor.isBellyBayOpen()) {
                            interceptor.toggleBellyBay();
                        }
                        // Priority on a firing tick: a bomb only within 100 blocks with bombs
                        // left, otherwise a gale dart, otherwise a gust dart after opening both
                        // side bays. At most one weapon fires per firing tick.
                        if (horizontalDist < 100 && interceptor.getBombCount() > 0) {
                            interceptor.dropBomb();
                        } else if (interceptor.getGaleDartCount() > 0) {
                            interceptor.fireMissile();
                        } else if (interceptor.getGustDartCount() > 0) {
                            if (!interceptor.isLeftBayOpen()) interceptor.toggleLeftBay();
                            if (!interceptor.isRightBayOpen()) interceptor.toggleRightBay();
                            interceptor.fireSidewinder();
                        }
                    }
                }
                break;
            }

            case PHASE_RTB_CRUISE: {
                // Return to cruise altitude and head home
                double hdx = homePos.getX() - pos.x;
                double hdz = homePos.getZ() - pos.z;
                // The return leg steers at homePos itself, not the runway, at cruise speed and
                // height; the descent starts within 200 ground-plane blocks of home.
                double homeDist = Math.sqrt(hdx * hdx + hdz * hdz);

                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), homeYaw, 2.0f));

                // Return to cruise altitude
                double altCorr3 = Mth.clamp((INTERCEPTOR_ATTACK_ALTITUDE - pos.y) * 0.02, -0.15, 0.15);
                moveForward(interceptor, INTERCEPTOR_CRUISE_SPEED, altCorr3);

                // Close enough to start descent
                if (homeDist < 200) {
                    return PHASE_DESCEND;
                }
                break;
            }

            case PHASE_DESCEND: {
                // Fly toward the approach fix short of the runway start
                int descendRunwayX = interceptor.getRunwayCenterX() > 0 ? interceptor.getRunwayCenterX() : homePos.getX();
                // A runway centre X of zero or below counts as unset, and home X is used instead.
                // The fighter runway start is passed here (isFighter true); the bomber methods
                // pass false.
                int descendStartZ = getRunwayStartZ(interceptor, homePos, true);
                // The aim point lies 120 blocks toward -Z of the runway start, so a jet flying
                // south (+Z, heading 0) from it arrives lined up with the strip.
                double approachZ = descendStartZ - 120;

                double hdx = descendRunwayX - pos.x;
                double hdz = approachZ - pos.z;

                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), homeYaw, 2.0f));

                // Gradual descent to approach altitude
                interceptor.setXRot(5.0f);
                // Positive pitch is nose down. The jet sinks a fixed 0.3 per tick at 0.4 forward
                // unless avoidTerrain lifts it, and APPROACH starts at 30 blocks above home
                // wherever it is relative to the aim point.
                double descentRate = -0.3;
                moveForward(interceptor, INTERCEPTOR_CRUISE_SPEED * 0.5, descentRate);

                // At approach altitude, switch to approach phase
                if (pos.y <= homePos.getY() + 30) {
                    return PHASE_APPROACH;
                }
                break;
            }

            case PHASE_APPROACH: {
                // Extend landing gear
                if (!interceptor.isGearDeployed() && ticks == 5) {
                    // Gear lowers on exactly tick 5 of this phase's ticks, and only if it is up.
                    interceptor.toggleGear();
                }
                // Align with the runway center line (terminal value, or home X as fallback)
                int approachRunwayX = interceptor.getRunwayCenterX() > 0 ? interceptor.getRunwayCenterX() : homePos.getX();
                int startZ = getRunwayStartZ(interceptor, homePos, true);
                double lateralOffset = approachRunwayX - pos.x; // smooth lateral ease (no jitter)
                // The heading is an arctangent of one tenth of the sideways error: 10 blocks east
                // of the centre line (lateralOffset -10) gives atan2(1, 1) = 45 degrees, steering
                // west; 2 blocks gives about 11 degrees, and on the line it is 0. Since the second
                // argument is 1, the heading always keeps a +Z component, so the jet keeps moving
                // south.
                float approachYaw = (float) Math.toDegrees(Math.atan2(-lateralOffset * 0.1, 1));
                interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), approachYaw, 2.0f));

                // Standard approach slope (~3 deg) -- positive pitch for gradual descent
                interceptor.setXRot(3.0f);
                // Descent is 7 percent of the height above a point one block over home Y, clamped
                // to -0.35 to 0.1: at 20 blocks above home it gives -1.33, clipped to -0.35; at 3
                // above, -0.14; below home+1 it turns into a small climb.
                double appDescentRate = Mth.clamp((homePos.getY() + 1 - pos.y) * 0.07, -0.35, 0.1);
                // Approach speed is twice taxi speed, 0.3 per tick.
                moveForward(interceptor, INTERCEPTOR_TAXI_SPEED * 2.0, appDescentRate);

                // Touch down when low near the touchdown point, or once past it
                double distToTouchdown = Math.sqrt(Math.pow(approachRunwayX - pos.x, 2) + Math.pow((startZ + 20) - pos.z, 2));
                // Touchdown is the runway start plus 20 on Z. The jet lands either when it is
                // within 3 blocks of home height and 60 blocks of that point, or once past start
                // plus 30 on Z and within 6 blocks of home height, so overshooting the point does
                // not keep it airborne.
                boolean passedPoint = pos.z > startZ + 30;
                if ((pos.y <= homePos.getY() + 3 && distToTouchdown < 60) || (passedPoint && pos.y <= homePos.getY() + 6)) {
                    return PHASE_TOUCHDOWN;
                }
                break;
            }

            case PHASE_TOUCHDOWN: {
                // Flatten and touch down — aligned with runway
                interceptor.setXRot(0.0f);
                // Apply smooth deceleration (friction simulation)
                double brakeSpeed = Math.max(0.02, 0.3 - ticks * 0.005);
                // brakeSpeed falls 0.005 per tick from 0.3 and is floored at 0.02; the vertical
                // term only ever pulls down, between -0.1 and 0, toward home Y.
                moveForward(interceptor, brakeSpeed, Mth.clamp((homePos.getY() - pos.y) * 0.1, -0.1, 0.0));

                // Stopped — transition to taxi back
                if (ticks > 60 || brakeSpeed <= 0.03) {
                    // brakeSpeed reaches 0.03 around tick 54 or 55, so with ticks counting by one
                    // this ends before the tick-60 backstop. startTaxiBack is called once, on this
                    // transition.
                    interceptor.startTaxiBack();
                    return PHASE_TAXI_BACK;
                }
                break;
            }

            case PHASE_TAXI_BACK: {
                int taxiResult = tickTaxiBack(interceptor, INTERCEPTOR_TAXI_SPEED, 3.0f);
                // 0 is PHASE_IDLE: the taxi back has ended, the target is cleared and the aircraft
                // goes idle.
                if (taxiResult == 0) {
                    interceptor.clearTarget();
                    return PHASE_IDLE;
                }
                break;
            }

            case PHASE_RECALL_CLIMB: {
                // Retract landing gear if still deployed
                if (interceptor.isGearDeployed() && ticks == 5) {
                    // Gear is raised only on tick 5; the belly bay below is closed on any tick it
                    // is found open.
                    interceptor.toggleGear();
                }
                // Close bomb bay doors before climbing
                if (interceptor.isBellyBayOpen()) {
                    interceptor.toggleBellyBay();
                }
                // Steep climb back toward home
                interceptor.setXRot(-25.0f);
                // Pitch -25 with a fixed 0.72 up and 0.30 forward, much steeper than the 15 degree
                // takeoff climb. The climb ends at absolute y 120, not relative to home, and then
                // resumes the return leg.
                double climbVert = 0.72;
                double climbFwd = 0.30;

                // Slowly turn toward home base
                double hdx = homePos.getX() - pos.x;
                double hdz = homePos.getZ() - pos.z;
                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                interceptor.setYRot(Mth.approachDegrees(interceptor.getYRot(), homeYaw, 2.0f));

                moveForward(interceptor, climbFwd, climbVert);

                // pos is the start-of-tick position, so the check lags the move by one tick.
                if (pos.y >= 120.0) {
                    interceptor.setXRot(0);
                    return PHASE_RTB_CRUISE;
                }
                break;
            }
        }
        return currentPhase;
    }

    /**
     * B-52 Stratofortress flight phase state machine.
     */
    public static int tickB52(PhantomBroodcarrierEntity broodcarrier, int targetX, int targetY, int targetZ,
                              int currentPhase, int ticks, BlockPos homePos) {
        // Server only; a case with no transition breaks out and returns currentPhase unchanged.
        if (broodcarrier.level().isClientSide()) return currentPhase;

        Vec3 pos = broodcarrier.position();
        double dx = targetX - pos.x;
        double dz = targetZ - pos.z;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        switch (currentPhase) {
            case PHASE_TAXI: {
                // Taxis at 0.18 with a 1.5 degree per tick turn, half the interceptor's turn rate.
                int taxiResult2 = tickTaxiWaypoints(broodcarrier, BROODCARRIER_TAXI_SPEED, 1.5f);
                if (taxiResult2 == PHASE_LINEUP) {
                    return PHASE_LINEUP;
                }
                break;
            }

            case PHASE_LINEUP: {
                float runwayHeading = 0;
                // Same lineup rule as tickF22 but turning 1.5 degrees per tick while creeping at
                // 0.054, so aligning takes twice as many ticks.
                float headingDiff = Mth.degreesDifference(broodcarrier.getYRot(), runwayHeading);
                if (Math.abs(headingDiff) > 2.0) {
                    broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), runwayHeading, 1.5f));
                    moveForward(broodcarrier, BROODCARRIER_TAXI_SPEED * 0.3, 0);
                } else {
                    broodcarrier.setYRot(runwayHeading);
                    return PHASE_TAKEOFF_ROLL;
                }
                break;
            }

            case PHASE_TAKEOFF_ROLL: {
                // Very slow acceleration (cap at ROTATION_SPEED)
                double rollSpeed = Math.min(BROODCARRIER_ROTATION_SPEED, BROODCARRIER_ROLL_ACCEL * ticks);
                // At 0.0015 per tick the roll reaches 0.45 around tick 300; min holds it there so
                // the check below fires.
                moveForward(broodcarrier, rollSpeed, 0);

                if (rollSpeed >= BROODCARRIER_ROTATION_SPEED) {
                    return PHASE_ROTATE;
                }
                break;
            }

            case PHASE_ROTATE: {
                // Gradual rotation
                broodcarrier.setXRot(-(float) BROODCARRIER_CLIMB_ANGLE);
                // About 0.156 up and 0.886 forward per tick at a 10 degree nose-up pitch.
                double climbVert = BROODCARRIER_CLIMB_SPEED * Math.sin(Math.toRadians(BROODCARRIER_CLIMB_ANGLE));
                double fwd = BROODCARRIER_CLIMB_SPEED * Math.cos(Math.toRadians(BROODCARRIER_CLIMB_ANGLE));
                moveForward(broodcarrier, fwd, climbVert);
                // Auto-retract landing gear after rotation
                if (ticks == 25 && broodcarrier.isGearDeployed()) {
                    // Gear is raised only on tick 25, five ticks before the climb takes over after
                    // tick 30.
                    broodcarrier.toggleGear();
                }

                if (ticks > 30) {
                    return PHASE_CLIMB;
                }
                break;
            }

            case PHASE_CLIMB: {
                // Continue climb; align with target once 80 blocks above home
                broodcarrier.setXRot(-(float) BROODCARRIER_CLIMB_ANGLE);
                double climbVert = BROODCARRIER_CLIMB_SPEED * Math.sin(Math.toRadians(BROODCARRIER_CLIMB_ANGLE));
                double climbFwd = BROODCARRIER_CLIMB_SPEED * Math.cos(Math.toRadians(BROODCARRIER_CLIMB_ANGLE));

                // The bomber holds the runway heading until 80 blocks above home, then turns
                // toward the target at 1 degree per tick.
                if (pos.y > homePos.getY() + 80) {
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), targetYaw, BROODCARRIER_TURN_RATE));
                } else {
                    broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), 0, BROODCARRIER_TURN_RATE));
                }

                moveForward(broodcarrier, climbFwd, climbVert);

                // 200 is absolute Y, checked against the start-of-tick height.
                if (pos.y >= BROODCARRIER_ATTACK_ALTITUDE) {
                    broodcarrier.setXRot(0);
                    return PHASE_CRUISE;
                }
                break;
            }

            case PHASE_CRUISE: {
                broodcarrier.setXRot(0);
                // Long slow turn toward target
                float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), targetYaw, BROODCARRIER_TURN_RATE));

                // 1.5 percent of the height error, capped at plus or minus 0.1: at y 190 the error
                // 10 gives 0.15, clipped to 0.1.
                double altCorr = Mth.clamp((BROODCARRIER_ATTACK_ALTITUDE - pos.y) * 0.015, -0.1, 0.1);
                moveForward(broodcarrier, BROODCARRIER_CRUISE_SPEED, altCorr);

                // Begin carpet bombing run when in range
                if (horizontalDist < (BROODCARRIER_BOMB_START_DIST + 150)) {
                    // The attack begins under 300 ground-plane blocks (bomb start distance plus
                    // 150).
                    return PHASE_ATTACK;
                }
                break;
            }

            case PHASE_ATTACK: {
                // Check if bombs are exhausted — go home
                if (broodcarrier.getBombCount() <= 0) {
                    // Stop bombing before going home
                    broodcarrier.stopCarpetBombing();
                    return PHASE_RTB_CRUISE;
                }
                    // Long, slow pass over target for carpet bombing — no orbiting
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    // Each tick the bomber steers straight at the target rather than orbiting; at
                    // 1 degree per tick a full reversal takes 180 ticks.
                    broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), targetYaw, BROODCARRIER_TURN_RATE));

                    double altCorr = Mth.clamp((BROODCARRIER_ATTACK_ALTITUDE - pos.y) * 0.015, -0.1, 0.1);
                    moveForward(broodcarrier, BROODCARRIER_CRUISE_SPEED, altCorr);

                // Start carpet bombing when in range of target
                if (horizontalDist < 80 && !broodcarrier.isBombingActive()) {
                    // Carpet bombing starts inside 80 blocks; the isBombingActive check keeps it
                    // from restarting on every tick of the pass.
                    broodcarrier.startCarpetBombing();
                    LOGGER.info("Broodcarrier pod drop over target at dist {}", (int) horizontalDist);
                }

                // Stop bombing after one pass over target
                if (broodcarrier.isBombingActive() && horizontalDist > BROODCARRIER_BOMB_START_DIST && ticks > 40) {
                    // A pass ends when bombing is active, the bomber is back beyond 150 blocks and
                    // ticks is over 40. With bombs left it returns CRUISE, which hands back to
                    // ATTACK under 300 blocks, so a bomber just past 150 re-enters ATTACK on its
                    // next call.
                    broodcarrier.stopCarpetBombing();
                    if (broodcarrier.getBombCount() > 0) {
                        // More bombs remaining, return to cruise for next pass
                        return PHASE_CRUISE;
                    } else {
                        // All bombs dropped, go home
                        return PHASE_RTB_CRUISE;
                    }
                }
                break;
            }

            case PHASE_RTB_CRUISE: {
                // Ensure bombing is stopped
                if (broodcarrier.isBombingActive()) {
                    // Any carpet drop still running when the return leg starts is stopped here.
                    broodcarrier.stopCarpetBombing();
                }
                // Close bomb bay doors on way home
                if (broodcarrier.isBombBayOpen() && ticks > 20) {
                    // The bay is left open until ticks passes 20, then closed on the next tick
                    // that finds it open.
                    broodcarrier.closeBombBay();
                }
                double hdx = homePos.getX() - pos.x;
                double hdz = homePos.getZ() - pos.z;
                double homeDist = Math.sqrt(hdx * hdx + hdz * hdz);

                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), homeYaw, BROODCARRIER_TURN_RATE));

                double altCorr = Mth.clamp((BROODCARRIER_ATTACK_ALTITUDE - pos.y) * 0.015, -0.1, 0.1);
                moveForward(broodcarrier, BROODCARRIER_CRUISE_SPEED, altCorr);

                // Descent starts within 300 ground-plane blocks of home, farther out than
                // tickF22's 200.
                if (homeDist < 300) {
                    return PHASE_DESCEND;
                }
                break;
            }

            case PHASE_DESCEND: {
                // Long steady descent toward the approach fix short of the runway start
                int bDescRunwayX = broodcarrier.getRunwayCenterX() > 0 ? broodcarrier.getRunwayCenterX() : homePos.getX();
                int bDescStartZ = getRunwayStartZ(broodcarrier, homePos, false);
                // The aim point is 150 blocks toward -Z of the bomber runway start, for a longer
                // straight-in leg than the fighter's 120.
                double approachZ = bDescStartZ - 150;

                double hdx = bDescRunwayX - pos.x;
                double hdz = approachZ - pos.z;

                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), homeYaw, BROODCARRIER_TURN_RATE));

                broodcarrier.setXRot(3.0f);
                double descentRate = -0.2;
                moveForward(broodcarrier, BROODCARRIER_CRUISE_SPEED * 0.5, descentRate);

                // APPROACH starts at 40 blocks above home, after a fixed 0.2 per tick sink at 0.6
                // forward and nose down 3 degrees.
                if (pos.y <= homePos.getY() + 40) {
                    return PHASE_APPROACH;
                }
                break;
            }

            case PHASE_APPROACH: {
                // Extend gear, flaps, and begin long straight-in approach
                if (!broodcarrier.isGearDeployed() && ticks == 10) {
                    broodcarrier.toggleGear();
                }
                // Gear lowers on tick 10 and flaps on tick 15, each on that one tick only; if
                // ticks never equals it, that item stays as it was.
                if (!broodcarrier.isFlapsDeployed() && ticks == 15) {
                    broodcarrier.toggleFlaps();
                }
                // Align with the runway center line (terminal value, or home X as fallback)
                int bApproachRunwayX = broodcarrier.getRunwayCenterX() > 0 ? broodcarrier.getRunwayCenterX() : homePos.getX();
                int bAppStartZ = getRunwayStartZ(broodcarrier, homePos, false);
                double lateralOffset = bApproachRunwayX - pos.x; // smooth lateral ease (no jitter)
                float approachYaw = (float) Math.toDegrees(Math.atan2(-lateralOffset * 0.1, 1));
                broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), approachYaw, BROODCARRIER_TURN_RATE));
                // ~2 deg approach slope for very heavy bomber
                broodcarrier.setXRot(2.0f);
                // 6 percent of the height above home+1, clamped to -0.3 to 0.1: at 10 blocks above
                // home it gives -0.54, clipped to -0.3; at 3 above, -0.12.
                double appDescentRate = Mth.clamp((homePos.getY() + 1 - pos.y) * 0.06, -0.3, 0.1);
                // Approach speed is three times taxi speed, 0.54 per tick.
                moveForward(broodcarrier, BROODCARRIER_TAXI_SPEED * 3.0, appDescentRate);

                double distToTouchdown = Math.sqrt(Math.pow(bApproachRunwayX - pos.x, 2) + Math.pow((bAppStartZ + 20) - pos.z, 2));
                boolean passedPoint = pos.z > bAppStartZ + 30;
                // Same touchdown rule as tickF22 but with an 80-block radius around the point 20
                // past the runway start.
                if ((pos.y <= homePos.getY() + 3 && distToTouchdown < 80) || (passedPoint && pos.y <= homePos.getY() + 6)) {
                    return PHASE_TOUCHDOWN;
                }
                break;
            }

            case PHASE_TOUCHDOWN: {
                // Heavy touchdown on long runway — very gradual deceleration
                broodcarrier.setXRot(0.0f);
                // Retract flaps after touchdown
                if (broodcarrier.isFlapsDeployed()) {
                    // Flaps are raised on any touchdown tick that finds them down, so they retract
                    // on the first one.
                    broodcarrier.toggleFlaps();
                }
                // Deploy spoilers for landing deceleration
                if (!broodcarrier.isSpoilersDeployed() && ticks == 5) {
                    // Spoilers are raised only on tick 5 and retracted again just before the taxi
                    // back.
                    broodcarrier.toggleSpoilers();
                }
                // 0.54 falls 0.003 per tick, so brakeSpeed would only reach 0.02 after about 173
                // ticks; with ticks counting by one the tick-100 backstop ends the phase first, at
                // about 0.24.
                double brakeSpeed = Math.max(0.01, BROODCARRIER_TAXI_SPEED * 3.0 - ticks * 0.003);
                moveForward(broodcarrier, brakeSpeed, Mth.clamp((homePos.getY() - pos.y) * 0.1, -0.05, 0.0));

                if (ticks > 100 || brakeSpeed <= 0.02) {
                    // Retract spoilers
                    if (broodcarrier.isSpoilersDeployed()) {
                        broodcarrier.toggleSpoilers();
                    }
                    broodcarrier.startTaxiBack();
                    return PHASE_TAXI_BACK;
                }
                break;
            }

            case PHASE_TAXI_BACK: {
                int taxiBResult = tickTaxiBack(broodcarrier, BROODCARRIER_TAXI_SPEED, 1.5f);
                if (taxiBResult == 0) {
                    broodcarrier.clearTarget();
                    return PHASE_IDLE;
                }
                break;
            }

            case PHASE_RECALL_CLIMB: {
                // Stop bombing if active before climbing
                if (broodcarrier.isBombingActive()) {
                    // Any active drop is stopped, and gear, flaps and spoilers are cleared below,
                    // before the climb.
                    broodcarrier.stopCarpetBombing();
                }
                // Retract gear, flaps, and spoilers before climbing
                if (broodcarrier.isGearDeployed() && ticks == 5) {
                    broodcarrier.toggleGear();
                }
                if (broodcarrier.isFlapsDeployed()) {
                    broodcarrier.toggleFlaps();
                }
                if (broodcarrier.isSpoilersDeployed()) {
                    broodcarrier.toggleSpoilers();
                }
                // Steep climb back toward home
                broodcarrier.setXRot(-15.0f);
                // Pitch -15 with the full 0.9 as vertical speed and 0.36 forward; the climb ends
                // at absolute y 140 and hands over to the return leg.
                double climbVert = BROODCARRIER_CLIMB_SPEED; // max climb rate
                double climbFwd = BROODCARRIER_CLIMB_SPEED * 0.4;

                double hdx = homePos.getX() - pos.x;
                double hdz = homePos.getZ() - pos.z;
                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                broodcarrier.setYRot(Mth.approachDegrees(broodcarrier.getYRot(), homeYaw, BROODCARRIER_TURN_RATE));

                moveForward(broodcarrier, climbFwd, climbVert);

                if (pos.y >= 140.0) {
                    broodcarrier.setXRot(0);
                    return PHASE_RTB_CRUISE;
                }
                break;
            }
        }
        return currentPhase;
    }

    /**
     * B-2 Spirit (Flying Wing) flight phase state machine.
     * Slow roll and 10 degree climb to 180 altitude, then a straight bombing pass over the target.
     */
    public static int tickB2(MothDragonEntity b2, int targetX, int targetY, int targetZ,
                              int currentPhase, int ticks, BlockPos homePos) {
        // Server only; a case with no transition breaks out and returns currentPhase unchanged.
        if (b2.level().isClientSide()) return currentPhase;

        Vec3 pos = b2.position();
        double dx = targetX - pos.x;
        double dz = targetZ - pos.z;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        switch (currentPhase) {
            case PHASE_TAXI: {
                // Taxis at 0.12 with a 1.5 degree per tick turn.
                int taxiResult3 = tickTaxiWaypoints(b2, B2_TAXI_SPEED, 1.5f);
                if (taxiResult3 == PHASE_LINEUP) {
                    return PHASE_LINEUP;
                }
                break;
            }

            case PHASE_LINEUP: {
                float runwayHeading = 0;
                // Same lineup rule as the other methods, creeping at 0.036 while turning 1.5
                // degrees per tick.
                float headingDiff = Mth.degreesDifference(b2.getYRot(), runwayHeading);
                if (Math.abs(headingDiff) > 2.0) {
                    b2.setYRot(Mth.approachDegrees(b2.getYRot(), runwayHeading, 1.5f));
                    moveForward(b2, B2_TAXI_SPEED * 0.3, 0);
                } else {
                    b2.setYRot(runwayHeading);
                    return PHASE_TAKEOFF_ROLL;
                }
                break;
            }

            case PHASE_TAKEOFF_ROLL: {
                // Accelerate to ROTATION_SPEED (0.40)
                double rollSpeed = Math.min(B2_ROTATION_SPEED, B2_ROLL_ACCEL * ticks);
                // At 0.0015 per tick the roll reaches 0.40 around tick 267.
                moveForward(b2, rollSpeed, 0);

                if (rollSpeed >= B2_ROTATION_SPEED) {
                    return PHASE_ROTATE;
                }
                break;
            }

            case PHASE_ROTATE: {
                // Gradual 10deg nose-up
                b2.setXRot(-(float) B2_CLIMB_ANGLE);
                // About 0.090 up and 0.512 forward per tick at a 10 degree nose-up pitch.
                double climbVert = B2_CLIMB_SPEED * Math.sin(Math.toRadians(B2_CLIMB_ANGLE));
                double fwd = B2_CLIMB_SPEED * Math.cos(Math.toRadians(B2_CLIMB_ANGLE));
                moveForward(b2, fwd, climbVert);
                // Auto-retract gear early in climb
                if (ticks == 25 && b2.isGearDeployed()) {
                    // Gear is raised only on tick 25; the climb takes over after tick 30.
                    b2.toggleGear();
                }

                if (ticks > 30) {
                    return PHASE_CLIMB;
                }
                break;
            }

            case PHASE_CLIMB: {
                // Hold 10deg pitch, climb to cruise altitude 180
                b2.setXRot(-(float) B2_CLIMB_ANGLE);
                double climbVert = B2_CLIMB_SPEED * Math.sin(Math.toRadians(B2_CLIMB_ANGLE));
                double climbFwd = B2_CLIMB_SPEED * Math.cos(Math.toRadians(B2_CLIMB_ANGLE));

                // Holds the runway heading until 80 blocks above home, then turns toward the
                // target at 1 degree per tick.
                if (pos.y > homePos.getY() + 80) {
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    b2.setYRot(Mth.approachDegrees(b2.getYRot(), targetYaw, B2_TURN_RATE));
                } else {
                    b2.setYRot(Mth.approachDegrees(b2.getYRot(), 0, B2_TURN_RATE));
                }

                moveForward(b2, climbFwd, climbVert);

                // 180 is absolute Y, tested against the start-of-tick height.
                if (pos.y >= B2_ATTACK_ALTITUDE) {
                    b2.setXRot(0);
                    return PHASE_CRUISE;
                }
                break;
            }

            case PHASE_CRUISE: {
                b2.setXRot(0);
                // Long lazy turn toward target
                float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                b2.setYRot(Mth.approachDegrees(b2.getYRot(), targetYaw, B2_TURN_RATE));

                double altCorr = Mth.clamp((B2_ATTACK_ALTITUDE - pos.y) * 0.015, -0.1, 0.1);
                moveForward(b2, B2_CRUISE_SPEED, altCorr);

                // Begin bomb run when ~120 blocks out
                if (horizontalDist < B2_BOMB_START_DIST) {
                    // Unlike the other two methods, the attack starts at the bomb start distance
                    // itself, 120 blocks, with no added margin.
                    return PHASE_ATTACK;
                }
                break;
            }

            case PHASE_ATTACK: {
                // The attack ends only when no bomb type is loaded (0) and the bomb bay is closed;
                // while the bay is still open the pass goes on.
                if (b2.getLoadedBombType() == 0 && !b2.isBombBayOpen()) {
                    return PHASE_RTB_CRUISE;
                }
                // Long slow pass for bombing — no orbiting
                float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Each tick the aircraft steers straight at the target at 1 degree per tick and
                // cruise speed, with no orbit.
                b2.setYRot(Mth.approachDegrees(b2.getYRot(), targetYaw, B2_TURN_RATE));

                double altCorr = Mth.clamp((B2_ATTACK_ALTITUDE - pos.y) * 0.015, -0.1, 0.1);
                moveForward(b2, B2_CRUISE_SPEED, altCorr);

                // Bomb over target
                if (horizontalDist < B2_BOMB_START_DIST * 0.5 && b2.getLoadedBombType() != 0) {
                    // Under 60 blocks, dropBomb is called on every tick that a bomb type is still
                    // loaded, and each call is logged.
                    b2.dropBomb();
                    LOGGER.info("B-2 Spirit bomb drop initiated over target at dist {}", (int) horizontalDist);
                }
                break;
            }

            case PHASE_RTB_CRUISE: {
                // Long cruise home
                double hdx = homePos.getX() - pos.x;
                double hdz = homePos.getZ() - pos.z;
                // The return leg steers at homePos and starts the descent within 300 blocks.
                double homeDist = Math.sqrt(hdx * hdx + hdz * hdz);

                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                b2.setYRot(Mth.approachDegrees(b2.getYRot(), homeYaw, B2_TURN_RATE));

                double altCorr = Mth.clamp((B2_ATTACK_ALTITUDE - pos.y) * 0.015, -0.1, 0.1);
                moveForward(b2, B2_CRUISE_SPEED, altCorr);

                // Begin descent when well out
                if (homeDist < 300) {
                    return PHASE_DESCEND;
                }
                break;
            }

            case PHASE_DESCEND: {
                // Gradual descent toward the approach fix short of the runway start
                int descentRunwayX = b2.getRunwayCenterX() > 0 ? b2.getRunwayCenterX() : homePos.getX();
                int b2StartZ = getRunwayStartZ(b2, homePos, false);
                // The aim point is 150 blocks toward -Z of the bomber runway start, as in tickB52.
                double approachZ = b2StartZ - 150;

                double hdx = descentRunwayX - pos.x;
                double hdz = approachZ - pos.z;

                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                b2.setYRot(Mth.approachDegrees(b2.getYRot(), homeYaw, B2_TURN_RATE));

                b2.setXRot(3.0f);
                double descentRate = -0.2;
                moveForward(b2, B2_CRUISE_SPEED * 0.5, descentRate);

                // APPROACH starts 40 blocks above home, after sinking 0.2 per tick at 0.3 forward.
                if (pos.y <= homePos.getY() + 40) {
                    return PHASE_APPROACH;
                }
                break;
            }

            case PHASE_APPROACH: {
                // Extend gear, flaps, approach along the runway center line
                if (!b2.isGearDeployed() && ticks == 10) {
                    // Gear on tick 10 and flaps on tick 15, each only on that exact tick.
                    b2.toggleGear();
                }
                if (!b2.isFlapsDeployed() && ticks == 15) {
                    b2.toggleFlaps();
                }
                int b2ApproachRunwayX = b2.getRunwayCenterX() > 0 ? b2.getRunwayCenterX() : homePos.getX();
                int b2AppStartZ = getRunwayStartZ(b2, homePos, false);
                double lateralOffset = b2ApproachRunwayX - pos.x; // smooth lateral ease (no jitter)
                // Same lateral rule as the other approaches: the heading is the arctangent of one
                // tenth of the sideways error, so 10 blocks off gives 45 degrees back toward the
                // centre line.
                float approachYaw = (float) Math.toDegrees(Math.atan2(-lateralOffset * 0.1, 1));
                b2.setYRot(Mth.approachDegrees(b2.getYRot(), approachYaw, B2_TURN_RATE));
                b2.setXRot(2.0f);
                // 6 percent of the height above home+1, clamped to -0.3 to 0.1.
                double appDescentRate = Mth.clamp((homePos.getY() + 1 - pos.y) * 0.06, -0.3, 0.1);
                // Approach speed is three times taxi speed, 0.36 per tick.
                moveForward(b2, B2_TAXI_SPEED * 3.0, appDescentRate);

                double distToTouchdown = Math.sqrt(Math.pow(b2ApproachRunwayX - pos.x, 2) + Math.pow((b2AppStartZ + 20) - pos.z, 2));
                boolean passedPoint = pos.z > b2AppStartZ + 30;
                // Lands within 3 blocks of home height and 80 blocks of the touchdown point, or
                // once past runway start plus 30 within 6 blocks of home height.
                if ((pos.y <= homePos.getY() + 3 && distToTouchdown < 80) || (passedPoint && pos.y <= homePos.getY() + 6)) {
                    return PHASE_TOUCHDOWN;
                }
                break;
            }

            case PHASE_TOUCHDOWN: {
                b2.setXRot(0.0f);
                // Retract flaps after touchdown
                if (b2.isFlapsDeployed()) {
                    b2.toggleFlaps();
                }
                // Deploy spoilers for landing deceleration
                if (!b2.isSpoilersDeployed() && ticks == 5) {
                    b2.toggleSpoilers();
                }
                // 0.36 falls 0.003 per tick and would reach 0.02 only after about 114 ticks, so
                // with ticks counting by one the tick-100 backstop ends the phase first.
                double brakeSpeed = Math.max(0.01, B2_TAXI_SPEED * 3.0 - ticks * 0.003);
                moveForward(b2, brakeSpeed, Mth.clamp((homePos.getY() - pos.y) * 0.1, -0.05, 0.0));

                if (ticks > 100 || brakeSpeed <= 0.02) {
                    // Retract spoilers
                    if (b2.isSpoilersDeployed()) {
                        b2.toggleSpoilers();
                    }
                    b2.startTaxiBack();
                    return PHASE_TAXI_BACK;
                }
                break;
            }

            case PHASE_TAXI_BACK: {
                // 0 is PHASE_IDLE: the taxi back is done, the target is cleared and the aircraft
                // goes idle.
                int taxiBResult2 = tickTaxiBack(b2, B2_TAXI_SPEED, 1.5f);
                if (taxiBResult2 == 0) {
                    b2.clearTarget();
                    return PHASE_IDLE;
                }
                break;
            }

            case PHASE_RECALL_CLIMB: {
                // Retract landing gear, flaps, and spoilers before climbing
                if (b2.isGearDeployed() && ticks == 5) {
                    // Gear is raised only on tick 5; flaps and spoilers are cleared on any tick
                    // they are found deployed.
                    b2.toggleGear();
                }
                if (b2.isFlapsDeployed()) {
                    b2.toggleFlaps();
                }
                if (b2.isSpoilersDeployed()) {
                    b2.toggleSpoilers();
                }
                // Climb back to cruise altitude
                b2.setXRot(-15.0f);
                // 0.52 up and 0.208 forward per tick at a 15 degree nose-up pitch.
                double climbVert = B2_CLIMB_SPEED; // max climb rate
                double climbFwd = B2_CLIMB_SPEED * 0.4;

                double hdx = homePos.getX() - pos.x;
                double hdz = homePos.getZ() - pos.z;
                float homeYaw = (float) Math.toDegrees(Math.atan2(-hdx, hdz));
                b2.setYRot(Mth.approachDegrees(b2.getYRot(), homeYaw, B2_TURN_RATE));

                moveForward(b2, climbFwd, climbVert);

                // Ends at 70 percent of 180, absolute y 126, lower than cruise height; RTB_CRUISE
                // then climbs back toward 180 with its altitude correction.
                if (pos.y >= B2_ATTACK_ALTITUDE * 0.7) {
                    b2.setXRot(0);
                    return PHASE_RTB_CRUISE;
                }
                break;
            }
        }
        return currentPhase;
    }

    // Track previous yaw for banking calculations
    private static final Map<Integer, Float> prevYawMap = new WeakHashMap<>();

    /**
     * Moves the entity forward along its yaw at the given speed with gradual velocity blending.
     * Terrain avoidance scans ahead and climbs over obstacles. Auto-banks into turns.
     */
    private static void moveForward(Entity entity, double speed, double verticalSpeed) {
        // Yaw 0 gives velocity (0, 0, speed), i.e. +Z, and yaw 90 gives -X; every heading built
        // with atan2(-dx, dz) in this class is the inverse of this pair.
        float yawRad = (float) Math.toRadians(entity.getYRot());
        double vx = -Math.sin(yawRad) * speed;
        double vz = Math.cos(yawRad) * speed;

        // The terrain correction changes the target vertical speed before blending, so it too is
        // eased in over several ticks.
        verticalSpeed = avoidTerrain(entity, vx, vz, speed, verticalSpeed);

        Vec3 oldVel = entity.getDeltaMovement();
        // Keeps 30 percent of last tick's velocity and takes 70 percent of the new one: from rest
        // toward 0.8, the speed is 0.56 after one call and 0.728 after two.
        double inertia = 0.30;
        double finalVx = oldVel.x * inertia + vx * (1.0 - inertia);
        double finalVz = oldVel.z * inertia + vz * (1.0 - inertia);
        double finalVy = oldVel.y * inertia + verticalSpeed * (1.0 - inertia);

        entity.setDeltaMovement(finalVx, finalVy, finalVz);
        // MoverType.SELF moves the entity by this tick's blended velocity with world collision
        // applied.
        entity.move(MoverType.SELF, entity.getDeltaMovement());

        // Auto-bank into turns for visual realism
        // (actual altitude management is handled by avoidTerrain)
        Float prevYaw = prevYawMap.get(entity.getId());
        // prevYawMap is static and shared by all aircraft, keyed by entity id; the first call for
        // an id only stores a yaw and applies no tilt.
        if (prevYaw != null) {
            float yawDelta = Mth.degreesDifference(prevYaw, entity.getYRot());
            // yawDelta is this tick's turn in degrees: 2 degrees per tick gives 16, well inside
            // the plus or minus 30 clamp, and 0.15 of that, 2.4, is the tilt target.
            float targetBank = Mth.clamp(yawDelta * 8.0f, -30.0f, 30.0f);
            float currentXRot = entity.getXRot();
            // Blend: bank for visual + maintain pitch from caller during climb/descent
            float bankComponent = targetBank * 0.15f;
            // The tilt is applied only when nearly level (vertical speed under 0.05 after terrain
            // correction) and faster than 0.1; X rotation then moves 10 percent of the way toward
            // the target each call. It writes pitch, so in climbs and descents the caller's pitch
            // is left as set.
            if (Math.abs(verticalSpeed) < 0.05 && speed > 0.1) {
                // Level flight — apply banking
                entity.setXRot(Mth.lerp(0.1f, currentXRot, bankComponent));
            }
        }
        // Stored after the comparison so the next call measures one tick of turning.
        prevYawMap.put(entity.getId(), entity.getYRot());
    }

    /**
     * Terrain avoidance — scans ahead in the direction of travel and adjusts
     * vertical speed to climb over obstacles. Conservative: only steers UP, never down.
     * Preserves the caller's vertical speed (climb/descent) and adds terrain correction.
     */
    private static double avoidTerrain(Entity entity, double vx, double vz, double speed, double currentVertical) {
        // Below 0.05 speed nothing is scanned, so the lineup creep and the slowest braking keep
        // the caller's vertical speed.
        if (speed < 0.05) return currentVertical;
        // Skip terrain avoidance for air vehicles close to the ground
        if (entity instanceof AirVehicleEntity ve && ve.getDistanceToGround() < 4.0) return currentVertical;

        Level level = entity.level();
        Vec3 pos = entity.position();
        double hSpeed = Math.sqrt(vx * vx + vz * vz);
        // Zero horizontal speed leaves no direction to scan along; dir below is the unit ground
        // heading.
        if (hSpeed < 0.01) return currentVertical;
        double dirX = vx / hSpeed;
        double dirZ = vz / hSpeed;

        // Scan at multiple forward distances
        double[] scanDistances = {15.0, 35.0};
        // maxTerrainY starts at 0, so surfaces below Y 0 never raise it, and a column with no
        // solid block found adds nothing.
        double maxTerrainY = 0;

        for (double scanDist : scanDistances) {
            // floor maps each probe point, 15 and 35 blocks ahead, to the block column that
            // contains it.
            int cx = (int) Math.floor(pos.x + dirX * scanDist);
            int cz = (int) Math.floor(pos.z + dirZ * scanDist);

            // Scan downward from high to find highest solid block
            int startY = Math.min((int) pos.y + 20, level.getMaxBuildHeight());
            // The window runs from 20 above the aircraft down 40 blocks, to 20 below it, clipped
            // to the build limits, and the first non-air block from the top counts as the surface;
            // at y 100 that is y 120 down to 80. Ground deeper than 20 below is not seen, but such
            // ground already clears the 12-block margin.
            for (int y = startY; y >= Math.max(level.getMinBuildHeight(), startY - 40); y--) {
                BlockPos bp = new BlockPos(cx, y, cz);
                if (!level.getBlockState(bp).isAir()) {
                    if (y > maxTerrainY) maxTerrainY = y;
                    break;
                }
            }
        }

        double minClearance = 12.0;
        // Example: flying at y 100 over a probe surface at 95, the safe altitude is 107 and
        // altDifference is 7.
        double safeAltitude = maxTerrainY + minClearance;
        double altDifference = safeAltitude - pos.y;

        // Terrain ahead is too close below us: climb harder the less clearance is left
        if (altDifference > 0) {
            // Terrain ahead no higher than the ground below is flat, so a descent onto it is kept
            if (entity instanceof AirVehicleEntity gv && maxTerrainY <= pos.y - gv.getDistanceToGround()) {
                return currentVertical;
            }
            // Urgency scales 0 to 1 over 15 blocks of shortfall: a shortfall of 7 gives about
            // 0.467 and a climb of 0.05 + 0.21 = 0.26; 15 or more gives the full 0.50. A caller
            // already climbing faster keeps its own value.
            double urgency = Mth.clamp(altDifference / 15.0, 0.0, 1.0);
            double correction = 0.05 + urgency * 0.45; // soft climb to 0.50
            return Math.max(currentVertical, correction); // max: don't reduce existing vertical intent
        }

        // Ahead is clear — keep the caller's vertical speed
        return currentVertical;
    }

    /** Phase 1: Taxi along planned waypoints. Returns PHASE_LINEUP when done, or PHASE_TAXI to continue. */
    public static int tickTaxiWaypoints(AirVehicleEntity aircraft, double taxiSpeed, float turnRate) {
        BlockPos wp = aircraft.getNextTaxiWaypoint();
        // A null first waypoint means there is no taxi route, so lineup starts at once.
        if (wp == null) return PHASE_LINEUP;

        Vec3 pos = aircraft.position();
        // The 0.5 offsets aim at the centre of the waypoint block.
        double tdx = wp.getX() + 0.5 - pos.x;
        double tdz = wp.getZ() + 0.5 - pos.z;
        double tDist = Math.sqrt(tdx * tdx + tdz * tdz);

        // More than 3 blocks from the waypoint, the aircraft turns at turnRate and rolls at taxi
        // speed. Within 3, it advances to the next waypoint without moving this tick.
        if (tDist > 3.0) {
            float tYaw = (float) Math.toDegrees(Math.atan2(-tdx, tdz));
            aircraft.setYRot(Mth.approachDegrees(aircraft.getYRot(), tYaw, turnRate));
            moveForward(aircraft, taxiSpeed, 0);
        } else {
            aircraft.advanceTaxiWaypoint();
            // Checked after advancing so reaching the last waypoint goes straight to lineup on the
            // same call.
            if (aircraft.getNextTaxiWaypoint() == null) {
                return PHASE_LINEUP;
            }
        }
        return PHASE_TAXI;
    }

    /** Phase 12: Taxi back along reversed waypoints. Returns PHASE_IDLE when done, or PHASE_TAXI_BACK to continue. */
    public static int tickTaxiBack(AirVehicleEntity aircraft, double taxiSpeed, float turnRate) {
        // Walks the route in reverse; no waypoint means the aircraft is idle at once.
        BlockPos wp = aircraft.getNextTaxiBackWaypoint();
        if (wp == null) return PHASE_IDLE;

        Vec3 pos = aircraft.position();
        double tdx = wp.getX() + 0.5 - pos.x;
        double tdz = wp.getZ() + 0.5 - pos.z;
        double tDist = Math.sqrt(tdx * tdx + tdz * tdz);

        if (tDist > 3.0) {
            float tYaw = (float) Math.toDegrees(Math.atan2(-tdx, tdz));
            aircraft.setYRot(Mth.approachDegrees(aircraft.getYRot(), tYaw, turnRate));
            moveForward(aircraft, taxiSpeed, 0);
        } else {
            // An index of 0 or below means the first waypoint of the route has been reached;
            // velocity is zeroed so the motion kept by moveForward's blend does not carry the
            // aircraft on.
            if (aircraft.getCurrentTaxiWaypointIndex() <= 0) {
                aircraft.setDeltaMovement(0, 0, 0);
                return PHASE_IDLE;
            }
            // Otherwise it steps back one waypoint and keeps taxiing.
            aircraft.retreatTaxiWaypoint();
        }
        return PHASE_TAXI_BACK;
    }

    /**
     * Get runway start Z for landing approach. Uses terminal's designated runway start if set.
     * fighter=true → fighter runway, false → bomber runway.
     * Returns homePos-based default offset if no terminal or no designation.
     */
    public static int getRunwayStartZ(AirVehicleEntity aircraft, BlockPos homePos, boolean isFighter) {
        // Needs a stored terminal position whose block entity is a command terminal. Fighters read
        // the fighter runway start and bombers the bomber one; only Z is used, since approaches
        // here are flown along Z.
        if (aircraft.getTerminalPos() != null
                && aircraft.level().getBlockEntity(aircraft.getTerminalPos()) instanceof MilitaryCommandTerminalBlockEntity terminal) {
            BlockPos start = isFighter ? terminal.getFighterRunwayStart() : terminal.getBomberRunwayStart();
            if (start != null) {
                return start.getZ();
            }
        }
        // With this 25-block offset toward +Z, the descent aim point lies 95 blocks (fighter) or
        // 125 blocks (bomber) toward -Z of home, and the touchdown point 45 blocks toward +Z.
        return homePos.getZ() + 25; // Default offset (safe fallback)
    }

    /**
     * Approach heading for the given aircraft's home airport.
     * Always 0 (runways run north/south); runway start is resolved via getRunwayStartZ().
     */
    public static float calculateApproachHeading(AirVehicleEntity aircraft, BlockPos homePos) {
        // 0 degrees points along +Z in moveForward's convention, the same heading that LINEUP
        // snaps to before the takeoff roll.
        return 0.0f;
    }
}
