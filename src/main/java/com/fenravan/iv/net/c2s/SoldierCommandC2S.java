/*
 * Carries a player's order for one soldier from client to server and applies it there. The client
 * builds a packet with one of the static factories, and the codec writes and reads its fields as
 * varints and length-capped strings. On the server, handle applies the order on the game thread
 * only if the sender owns the soldier. A switch on the command string then changes that soldier
 * and, when it belongs to a named group, stores group settings in SoldierGroupManager and copies
 * the change to the other members. Most commands end with a spoken reply whose text comes from
 * getSoldierResponseText.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.group.SoldierGroupManager;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.soldier.FormationType;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Command issued by a player to one of their soldiers.
 *
 * command values:
 *   "toggleFollow"    - follow/stop
 *   "toggleFormation" - cycle formation
 *   "setGroup"        - assign soldier to named group (strParam = groupName)
 *   "setCircle"       - set circle radius (a = hundredths)
 *   "setLine"         - set line spacing (a = hundredths)
 *   "toggleUnder"     - toggle Under-Command
 *   "startPatrol"     - toggle patrol mode
 *   "clearPatrol"     - clear all waypoints
 *   "finalizePatrol"  - start patrol mode via setPatrolling(true)
 *   "toggleBehavior"  - cycle behavior
 *   "orderMove"       - move to position with formation slot (a=x, b=y, c=z)
 *   "orderHold"       - hold at position with formation slot (a=x, b=y, c=z)
 *   "orderAttack"     - attack entity (a=entityId)
 *   "addWaypoint"     - append a patrol waypoint (a=x, b=y, c=z)
 *   "orderWash"       - send this soldier to wash
 *   "orderEat"        - send this soldier to eat
 *   "toggleGuard"     - toggle guard mode
 *   "stationGuard"    - station at clicked block (a=x, b=y, c=z)
 *   "setGuardConfig"  - set guard wander/TTS ranges (a=wander x10, b=tts x10, c=standing flag)
 *   "setGuardMessage" - store guard message string (strParam)
 */
public record SoldierCommandC2S(int entityId, String command, int a, int b, int c, int d, String strParam)
        implements CustomPacketPayload {

    /** Full constructor (strParam defaults to empty). */
    public SoldierCommandC2S(int entityId, String command, int a, int b, int c, int d) {
        // Commands that carry no text use this constructor, so strParam is sent as an empty string
        // and the codec never has to write null.
        this(entityId, command, a, b, c, d, "");
    }

    /**
     * decode must read the fields in exactly the order encode writes them: id, command, a, b, c,
     * d, strParam. Reordering either side shifts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoldierCommandC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public SoldierCommandC2S decode(RegistryFriendlyByteBuf buf) {
                    int entityId = buf.readVarInt();
                    // The command string is limited to MAX_CMD_LEN (32) characters; the library
                    // read fails on a longer string rather than cutting it short.
                    String command = buf.readUtf(MAX_CMD_LEN);
                    int a = buf.readVarInt();
                    int b = buf.readVarInt();
                    int c = buf.readVarInt();
                    int d = buf.readVarInt();
                    // strParam may be up to 256 characters on the wire, more than capStr keeps, so
                    // the handler trims it again to 96 before storing it.
                    String strParam = buf.readUtf(MAX_STR_PARAM_LEN);
                    return new SoldierCommandC2S(entityId, command, a, b, c, d, strParam);
                }
                // The library write fails if a string is longer than its limit. A setGuardMessage
                // built from voice plus message must therefore stay within 256 characters in
                // total.
                @Override public void encode(RegistryFriendlyByteBuf buf, SoldierCommandC2S pkt) {
                    buf.writeVarInt(pkt.entityId());
                    buf.writeUtf(pkt.command(), MAX_CMD_LEN);
                    buf.writeVarInt(pkt.a());
                    buf.writeVarInt(pkt.b());
                    buf.writeVarInt(pkt.c());
                    buf.writeVarInt(pkt.d());
                    buf.writeUtf(pkt.strParam(), MAX_STR_PARAM_LEN);
                }
            };

    /**
     * The sender and the receiving handler find this payload by this namespace and path, so both
     * must register the same TYPE.
     */
    public static final Type<SoldierCommandC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_command"));

    @Override
    public Type<SoldierCommandC2S> type() { return TYPE; }

    // Convenience factories
    public static SoldierCommandC2S setGroup(int entityId, String groupName) {
        // A null group name is sent as an empty string. In the handler capStr keeps it empty,
        // which the blank check there treats as having no group.
        return new SoldierCommandC2S(entityId, "setGroup", 0, 0, 0, 0, groupName != null ? groupName : "");
    }
    public static SoldierCommandC2S setCircleRadius(int entityId, int radius100) {
        // The radius travels in hundredths of a block as an int, so 2.5 blocks is sent as 250.
        return new SoldierCommandC2S(entityId, "setCircle", radius100, 0, 0, 0);
    }
    public static SoldierCommandC2S setLineSpacing(int entityId, int spacing100) {
        return new SoldierCommandC2S(entityId, "setLine", spacing100, 0, 0, 0);
    }
    public static SoldierCommandC2S toggleFollow(int entityId) {
        return new SoldierCommandC2S(entityId, "toggleFollow", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S toggleFormation(int entityId) {
        return new SoldierCommandC2S(entityId, "toggleFormation", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S toggleUnder(int entityId) {
        return new SoldierCommandC2S(entityId, "toggleUnder", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S startPatrol(int entityId) {
        return new SoldierCommandC2S(entityId, "startPatrol", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S clearPatrol(int entityId) {
        return new SoldierCommandC2S(entityId, "clearPatrol", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S finalizePatrol(int entityId) {
        return new SoldierCommandC2S(entityId, "finalizePatrol", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S toggleBehavior(int entityId) {
        return new SoldierCommandC2S(entityId, "toggleBehavior", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S orderMove(int entityId, int x, int y, int z) {
        return new SoldierCommandC2S(entityId, "orderMove", x, y, z, 0);
    }
    public static SoldierCommandC2S orderHold(int entityId, int x, int y, int z) {
        return new SoldierCommandC2S(entityId, "orderHold", x, y, z, 0);
    }
    public static SoldierCommandC2S orderAttack(int entityId, int targetId, int x, int y, int z) {
        // The target entity id goes in a and the x, y, z coordinates in b, c and d. This differs
        // from orderMove, which puts the coordinates in a, b and c.
        return new SoldierCommandC2S(entityId, "orderAttack", targetId, x, y, z);
    }
    public static SoldierCommandC2S addWaypoint(int entityId, int x, int y, int z) {
        return new SoldierCommandC2S(entityId, "addWaypoint", x, y, z, 0);
    }

    public static SoldierCommandC2S orderWash(int entityId) {
        return new SoldierCommandC2S(entityId, "orderWash", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S orderEat(int entityId) {
        return new SoldierCommandC2S(entityId, "orderEat", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S toggleGuard(int entityId) {
        return new SoldierCommandC2S(entityId, "toggleGuard", 0, 0, 0, 0);
    }
    public static SoldierCommandC2S stationGuard(int entityId, int x, int y, int z) {
        return new SoldierCommandC2S(entityId, "stationGuard", x, y, z, 0);
    }
    /** @param wanderRadius10 wander range * 10, @param ttsRadius10 TTS range * 10, @param standing 0/1 */
    public static SoldierCommandC2S setGuardConfig(int entityId, int wanderRadius10, int ttsRadius10, int standing) {
        // The ranges are sent in tenths: a wander range of 12.5 blocks is sent as 125. The handler
        // clamps each range to 0..320 and divides it by 10.
        return new SoldierCommandC2S(entityId, "setGuardConfig", wanderRadius10, ttsRadius10, standing, 0);
    }
    /** @param voice voice ID to speak with, @param message text */
    public static SoldierCommandC2S setGuardMessage(int entityId, String message, String voice) {
        // Voice and message are joined with a pipe, e.g. voice "v1" and message "Halt" become
        // "v1|Halt". The handler splits at the first pipe, so a pipe inside the message survives.
        return new SoldierCommandC2S(entityId, "setGuardMessage", 0, 0, 0, 0, voice + "|" + message);
    }

    // ── Guard Chat Config ─────────────────────────────────────────────────────

    /** Sets the chat mode and both attack flags in one packet. */
    public static SoldierCommandC2S setGuardChatConfig(int entityId, int chatMode, int matchAttack, int noMatchAttack) {
        // Each flag is an int read on the server as "non-zero means true", so 1 and 5 both enable
        // it.
        return new SoldierCommandC2S(entityId, "setGuardChatConfig", chatMode, matchAttack, noMatchAttack, 0);
    }
    public static SoldierCommandC2S setGuardMatchWords(int entityId, String words) {
        return new SoldierCommandC2S(entityId, "setGuardMatchWords", 0, 0, 0, 0, words != null ? words : "");
    }
    public static SoldierCommandC2S setGuardMatchResponse(int entityId, String response) {
        return new SoldierCommandC2S(entityId, "setGuardMatchResponse", 0, 0, 0, 0, response != null ? response : "");
    }
    public static SoldierCommandC2S setGuardNoMatchResponse(int entityId, String response) {
        return new SoldierCommandC2S(entityId, "setGuardNoMatchResponse", 0, 0, 0, 0, response != null ? response : "");
    }
    public static SoldierCommandC2S setGuardMatchBlock(int entityId, int x, int y, int z) {
        return new SoldierCommandC2S(entityId, "setGuardMatchBlock", x, y, z, 0);
    }
    public static SoldierCommandC2S setGuardNoMatchBlock(int entityId, int x, int y, int z) {
        return new SoldierCommandC2S(entityId, "setGuardNoMatchBlock", x, y, z, 0);
    }

    /**
     * MAX_CMD_LEN bounds the command name, which is the longest fixed string in the packet.
     */
    private static final int MAX_CMD_LEN = 32;
    private static final int MAX_STR_PARAM_LEN = 256;
    /**
     * MAX_STR_LEN is the length capStr keeps for any text the soldier stores.
     */
    private static final int MAX_STR_LEN = 96;
    /**
     * The value 320 is the clamp for the guard ranges in tenths, which gives at most 32.0 blocks
     * after setGuardConfig divides by 10.
     */
    private static final int GUARD_RADIUS_HUND_MAX = 32 * 10;

    /** Cap and sanitize user-supplied strings: max {@value MAX_STR_LEN} chars, no newlines or section signs. */
    private static String capStr(String s) {
        // Null becomes an empty string, so the setters it feeds always receive a non-null value.
        if (s == null) return "";
        // Text is cut rather than rejected: a 100-character input keeps its first 96 characters.
        String t = s.length() > MAX_STR_LEN ? s.substring(0, MAX_STR_LEN) : s;
        // Replace section signs (formatting codes) and line-break chars
        t = t.replace('\u00A7', ' ').replace('\n', ' ').replace('\r', ' ');
        return t;
    }

    /**
     * Entry point for received packets. It filters by sender, entity type and ownership before
     * dispatching on the command string.
     */
    public static void handle(SoldierCommandC2S payload, IPayloadContext context) {
        // enqueueWork runs the lambda on the server's main thread, where it is correct to change
        // entities and the level. Each return inside it only ends this packet's work.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player can give orders, so a packet from any other context is
            // ignored.
            if (!(player instanceof ServerPlayer sp)) return;

            // The id is looked up in the sender's own level. An id from another dimension, or one
            // that is not a soldier, gives no entity or a non-soldier and the packet is dropped.
            Entity entity = sp.level().getEntity(payload.entityId());
            if (!(entity instanceof BaseSoldierEntity soldier)) return;

            // Ownership check: a soldier with no owner, or with an owner other than the sender,
            // ignores every command.
            UUID ownerUUID = soldier.getOwnerUUID();
            if (ownerUUID == null || !ownerUUID.equals(sp.getUUID())) return;

            // The group name is read before the switch, so a setGroup in this same packet does not
            // change which group later broadcasts use. A blank name means the order stays with
            // this soldier.
            String groupName = soldier.getGroupName();
            boolean hasGroup = groupName != null && !groupName.isBlank();
            ServerLevel serverLevel = sp.serverLevel();

            // The switch has no default branch, so an unknown command string does nothing.
            switch (payload.command()) {
                case "setGroup" -> {
                    // The new name passes through capStr; setGroup itself sends nothing to the
                    // rest of the old or new group.
                    String newGroupName = capStr(payload.strParam());
                    soldier.setGroupName(newGroupName);
                    soldierSpeak(soldier, sp, "setGroup");
                }
                case "setCircle" -> {
                    // The raw payload value goes to the commanded soldier first. The group then
                    // receives the value read back from that soldier, so members match whatever it
                    // stored rather than the raw input.
                    soldier.setCircleRadiusHundredths(payload.a());
                    // Group broadcast: apply circle radius to all group members
                    if (hasGroup) {
                        int radius = soldier.getCircleRadiusHundredths();
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setCircleRadiusHundredths(radius);
                        });
                    }
                }
                case "setLine" -> {
                    soldier.setLineSpacingHundredths(payload.a());
                    // Group broadcast: apply line spacing to all group members
                    if (hasGroup) {
                        int spacing = soldier.getLineSpacingHundredths();
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setLineSpacingHundredths(spacing);
                        });
                    }
                }
                case "toggleFollow" -> {
                    soldier.toggleFollow();
                    soldierSpeak(soldier, sp, soldier.isFollowing() ? "follow_on" : "follow_off");
                    // Group broadcast: propagate follow state to all group members
                    if (hasGroup) {
                        boolean newState = soldier.isFollowing();
                        // The follow state is stored as a group setting as well as being applied
                        // to the live members. The commanded soldier is skipped in the loop
                        // because toggleFollow already flipped it.
                        SoldierGroupManager.setGroupFollow(ownerUUID, groupName, newState);
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setFollowPlayer(newState);
                        });
                    }
                }
                case "toggleFormation" -> {
                    // cycleFormation advances this soldier first. Its new formation then becomes
                    // the group setting, which moveGroupInFormation and holdGroupInFormation later
                    // read.
                    soldier.cycleFormation();
                    soldierSpeak(soldier, sp, "toggleFormation");
                    // Group broadcast: propagate formation to all group members
                    if (hasGroup) {
                        FormationType newFormation = soldier.getFormation();
                        SoldierGroupManager.setGroupFormation(ownerUUID, groupName, newFormation);
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setFormation(newFormation);
                        });
                    }
                }
                // Under-command is changed only on this soldier, with no spoken reply and no group
                // broadcast.
                case "toggleUnder" -> soldier.toggleUnderCommand();
                case "toggleBehavior" -> {
                    soldier.toggleBehavior();
                    soldierSpeak(soldier, sp, "toggleBehavior");
                    // Group broadcast: propagate behavior to all group members
                    if (hasGroup) {
                        // Only the commanded soldier is toggled. Members are set to its result
                        // rather than toggled themselves, so a group with mixed behaviors ends up
                        // uniform.
                        BaseSoldierEntity.SoldierBehavior newBehavior = soldier.getBehavior();
                        SoldierGroupManager.setGroupBehavior(ownerUUID, groupName, newBehavior);
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setBehavior(newBehavior);
                        });
                    }
                }
                case "startPatrol" -> {
                    soldier.patrolToggle();   // toggle: starts if not patrolling, stops if already patrolling
                    soldierSpeak(soldier, sp, soldier.isPatrolling() ? "patrol_on" : "patrol_off");
                    // Group broadcast: propagate patrol state to all group members
                    if (hasGroup) {
                        // The group follow setting is switched off only when patrol turns on;
                        // turning patrol off leaves the follow setting as it was.
                        boolean newPatrolState = soldier.isPatrolling();
                        // Stop following when patrol starts
                        if (newPatrolState) SoldierGroupManager.setGroupFollow(ownerUUID, groupName, false);
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setPatrolling(newPatrolState);
                        });
                    }
                }
                case "clearPatrol" -> {
                    soldier.patrolClear();
                    soldierSpeak(soldier, sp, "clearPatrol");
                    // Group broadcast: clear patrol for all group members
                    if (hasGroup) {
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.patrolClear();
                        });
                    }
                }
                case "finalizePatrol" -> {
                    // Unlike startPatrol, this always asks for patrolling. The reply still reads
                    // the state back, so it reports patrol_off if the soldier did not start.
                    soldier.setPatrolling(true); // explicitly start
                    soldierSpeak(soldier, sp, soldier.isPatrolling() ? "patrol_on" : "patrol_off");
                    // Group broadcast: propagate patrol state to all group members
                    if (hasGroup) {
                        boolean newPatrolState = soldier.isPatrolling();
                        if (newPatrolState) SoldierGroupManager.setGroupFollow(ownerUUID, groupName, false);
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.setPatrolling(newPatrolState);
                        });
                    }
                }
                case "orderMove" -> {
                    BlockPos pos = new BlockPos(payload.a(), payload.b(), payload.c());
                    // A grouped soldier moves the whole group. Group follow is switched off, the
                    // target is stored as the group's move order, and each member, this soldier
                    // included, gets its own formation slot.
                    if (hasGroup) {
                        // Stop group following on group order
                        SoldierGroupManager.setGroupFollow(ownerUUID, groupName, false);
                        // Store the group move order and send every member to its formation slot
                        SoldierGroupManager.setOrderMove(ownerUUID, groupName, payload.a(), payload.b(), payload.c());
                        // The sender's yaw is passed on, so the formation is laid out against the
                        // player's facing direction and not a fixed one.
                        moveGroupInFormation(serverLevel, ownerUUID, groupName, pos, sp.getYRot());
                    } else {
                        // A soldier without a group goes straight to the clicked block with no
                        // formation offset.
                        soldier.setOrderTarget(pos);
                    }
                    soldierSpeak(soldier, sp, "orderMove");
                }
                case "orderHold" -> {
                    BlockPos pos = new BlockPos(payload.a(), payload.b(), payload.c());
                    // Follows the same path as orderMove, except that members are placed by
                    // holdGroupInFormation, which marks them as holding.
                    if (hasGroup) {
                        // Stop group following on group order
                        SoldierGroupManager.setGroupFollow(ownerUUID, groupName, false);
                        SoldierGroupManager.setOrderHold(ownerUUID, groupName, payload.a(), payload.b(), payload.c());
                        holdGroupInFormation(serverLevel, ownerUUID, groupName, pos, sp.getYRot());
                    } else {
                        // A solo soldier gets the target and the holding flag together. Without
                        // setHolding(true) this branch would act like a plain move order.
                        soldier.setOrderTarget(pos);
                        soldier.setHolding(true);
                    }
                    soldierSpeak(soldier, sp, "orderHold");
                }
                case "orderAttack" -> {
                    // The target id comes from a and is looked up in the sender's level; the
                    // coordinates in b to d are not read here.
                    Entity target = sp.level().getEntity(payload.a());
                    if (target instanceof LivingEntity living) {
                        // If this soldier may not attack the target, the handler returns before
                        // any group change or reply, so the whole order is dropped.
                        if (!soldier.canAttackTarget(living)) {
                            return;
                        }
                        // Clearing a commanded vehicle target before setting the living one leaves
                        // only the new target on this soldier.
                        soldier.clearCommandedVehicleTarget();
                        soldier.setTarget(living);
                        // Group broadcast: set explicit target for all group members
                        if (hasGroup) {
                            // The group target is stored with the commanding soldier's tick count.
                            // Members are then checked one by one, so a member that cannot attack
                            // this target keeps its current one.
                            SoldierGroupManager.setGroupTarget(ownerUUID, groupName,
                                    living, soldier.tickCount);
                            SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                                if (s != soldier && s.canAttackTarget(living)) {
                                    s.clearCommandedVehicleTarget();
                                    s.setTarget(living);
                                }
                            });
                        }
                    } else if (target instanceof VehicleEntity
                            && CombatTargetingUtil.canProjectileDamage(soldier, target)) {
                        // A vehicle is accepted only if the commanding soldier's projectiles can
                        // damage it. Each member passes the same check on its own before it is
                        // given the target.
                        soldier.setCommandedVehicleTarget(target);
                        if (hasGroup) {
                            SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                                if (s != soldier && CombatTargetingUtil.canProjectileDamage(s, target)) {
                                    s.setCommandedVehicleTarget(target);
                                }
                            });
                        }
                    } else {
                        // Any other kind of entity, or one that is missing, ends the order without
                        // a reply.
                        return;
                    }
                    soldierSpeak(soldier, sp, "orderAttack");
                }
                case "addWaypoint" -> {
                    BlockPos pos = new BlockPos(payload.a(), payload.b(), payload.c());
                    // Add waypoint to the targeted soldier (and group)
                    soldier.patrolAdd(pos);
                    // The same block is added to every member's patrol, so the group shares one
                    // route as long as each member's list started the same.
                    if (hasGroup) {
                        SoldierGroupManager.applyToGroup(serverLevel, ownerUUID, groupName, s -> {
                            if (s != soldier) s.patrolAdd(pos);
                        });
                    }
                }
                case "orderWash" -> {
                    soldier.orderWash();
                    soldierSpeak(soldier, sp, "orderWash");
                }
                case "orderEat" -> {
                    soldier.orderEat();
                    soldierSpeak(soldier, sp, "orderEat");
                }
                case "toggleGuard" -> {
                    // The new state is worked out once, so the setters and the reply agree on it.
                    boolean newGuardState = !soldier.isGuarding();
                    soldier.setGuarding(newGuardState);
                    if (newGuardState) {
                        // Turning guard on keeps any earlier guard post and uses the soldier's
                        // current block only when none is set. It also stops following the player.
                        if (soldier.getGuardPos() == null) soldier.setGuardPos(soldier.blockPosition());
                        soldier.setFollowPlayer(false);
                    } else {
                        soldier.setGuarding(false);
                        soldier.setFollowPlayer(true);
                    }
                    soldierSpeak(soldier, sp, newGuardState ? "guard_on" : "guard_off");
                }
                case "stationGuard" -> {
                    // Stationing sets the post, guard mode and no-follow together, whatever guard
                    // state the soldier had before. It is applied to this soldier only.
                    BlockPos pos = new BlockPos(payload.a(), payload.b(), payload.c());
                    soldier.setGuardPos(pos);
                    soldier.setGuarding(true);
                    soldier.setFollowPlayer(false);
                    soldierSpeak(soldier, sp, "guard_stationed");
                }
                case "setGuardConfig" -> {
                    // Each range is clamped to 0..320 tenths before it is converted. For example,
                    // a=125 gives 12.5 blocks, a=500 gives 32.0 and a=-7 gives 0.0.
                    int wander = Math.max(0, Math.min(GUARD_RADIUS_HUND_MAX, payload.a()));
                    int tts    = Math.max(0, Math.min(GUARD_RADIUS_HUND_MAX, payload.b()));
                    soldier.setGuardWanderRadius(wander / 10.0);
                    soldier.setGuardTtsRadius(tts / 10.0);
                    // Any non-zero c enables standing.
                    soldier.setGuardStanding(payload.c() != 0);
                    // No verbal confirmation for config updates
                }
                case "setGuardMessage" -> {
                    // Format: "voiceId|message text" (pipe-separated)
                    // capStr strips §, \n and \r to prevent formatting corruption
                    String raw = payload.strParam() == null ? "" : payload.strParam();
                    // Splitting at the first pipe means "a|b|c" gives voice "a" and message "b|c".
                    // The voice and the message are each trimmed to 96 characters on their own.
                    int sep = raw.indexOf('|');
                    if (sep >= 0) {
                        soldier.setGuardVoice(capStr(raw.substring(0, sep)));
                        soldier.setGuardMessage(capStr(raw.substring(sep + 1)));
                    } else {
                        // Without a pipe the whole string becomes the message and the stored voice
                        // stays as it was.
                        soldier.setGuardMessage(capStr(raw)); // no voice given
                    }
                    soldierSpeak(soldier, sp, "guard_message_set");
                }
                case "setGuardChatConfig" -> {
                    // The three flags map to a, b and c in the same order the setGuardChatConfig
                    // factory writes them.
                    soldier.setGuardChatMode   (payload.a() != 0);
                    soldier.setGuardMatchAttack  (payload.b() != 0);
                    soldier.setGuardNoMatchAttack(payload.c() != 0);
                    soldierSpeak(soldier, sp, "guard_chat_config_set");
                }
                // The three text settings are stored silently through capStr, with no spoken
                // reply.
                case "setGuardMatchWords" -> soldier.setGuardMatchWords(capStr(payload.strParam()));
                case "setGuardMatchResponse" -> soldier.setGuardMatchResponse(capStr(payload.strParam()));
                case "setGuardNoMatchResponse" -> soldier.setGuardNoMatchResponse(capStr(payload.strParam()));
                case "setGuardMatchBlock" -> {
                    // Both block commands store a block position for the guard and share one reply
                    // key.
                    BlockPos pos = new BlockPos(payload.a(), payload.b(), payload.c());
                    soldier.setGuardMatchBlockPos(pos);
                    soldierSpeak(soldier, sp, "guard_block_set");
                }
                case "setGuardNoMatchBlock" -> {
                    BlockPos pos = new BlockPos(payload.a(), payload.b(), payload.c());
                    soldier.setGuardNoMatchBlockPos(pos);
                    soldierSpeak(soldier, sp, "guard_block_set");
                }
            }
        });
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    /** Speak a TTS response from the soldier to the player. */
    private static void soldierSpeak(BaseSoldierEntity soldier, ServerPlayer player, String key) {
        // A key with no text in getSoldierResponseText yields null, and the soldier then stays
        // silent.
        String text = getSoldierResponseText(key, soldier);
        if (text == null || text.isEmpty()) return;
        CitizenSpeechSystem.speakToPlayer(soldier, soldier.getSoldierName(), text, player);
    }

    private static String getSoldierResponseText(String key, BaseSoldierEntity soldier) {
        // The language is chosen on every call from CitizenSpeechSystem, so a change takes effect
        // on the next reply.
        boolean de = CitizenSpeechSystem.isGerman();
        return switch (key) {
            case "follow_on"          -> de ? "Ich folge dir." : "Following you.";
            case "follow_off"         -> de ? "Ich bleibe hier." : "Standing by.";
            case "toggleFormation" -> {
                // The reply is built from the enum name in lower case, so a formation LINE is
                // spoken as "Formation: line.".
                var f = soldier.getFormation().name().toLowerCase();
                yield de ? "Formation: " + f + "." : "Formation: " + f + ".";
            }
            case "toggleBehavior" -> {
                var b = soldier.getBehavior().name().toLowerCase();
                yield de ? "Verhalten: " + b + "." : "Behavior: " + b + ".";
            }
            case "patrol_on"          -> de ? "Beginne Patrouille." : "Starting patrol.";
            case "patrol_off"         -> de ? "Patrouille gestoppt." : "Patrol stopped.";
            case "clearPatrol"     -> de ? "Patrouille geloescht." : "Patrol cleared.";
            case "orderMove"       -> de ? "Bewege mich zur Position." : "Moving to position.";
            case "orderHold"       -> de ? "Halte Position." : "Holding position.";
            case "orderAttack"     -> de ? "Greife an!" : "Attacking!";
            case "orderEat"        -> de ? "Zeit zum Essen." : "Time to eat.";
            case "orderWash"       -> de ? "Gehe mich waschen." : "Going to wash.";
            case "setGroup"        -> de ? "Gruppe zugewiesen." : "Group assigned.";
            case "guard_on"        -> de ? "Wache aktiviert." : "Guard mode on.";
            case "guard_off"       -> de ? "Wache deaktiviert." : "Guard mode off.";
            case "guard_stationed" -> de ? "Position bezogen." : "Position secured.";
            case "guard_message_set"    -> de ? "Nachricht gespeichert." : "Message saved.";
            case "guard_chat_config_set" -> de ? "Chat-Konfiguration gespeichert." : "Chat config saved.";
            case "guard_block_set"      -> de ? "Block-Position gespeichert." : "Block position saved.";
            // Unknown keys return null, which soldierSpeak treats as "say nothing".
            default                -> null;
        };
    }

    /**
     * Move all group members to formation positions around the target center.
     * Formation slots follow entity ID order (stable ordering).
     */
    private static void moveGroupInFormation(ServerLevel level, UUID ownerUUID,
                                              String groupName, BlockPos center, float yaw) {
        // Members are fetched from the level each time, so only soldiers present there get a slot.
        List<BaseSoldierEntity> soldiers = SoldierGroupManager.getSoldiersInGroup(level, ownerUUID, groupName);
        SoldierGroupManager.GroupSettings settings = SoldierGroupManager.getSettings(ownerUUID, groupName);
        // The formation comes from the group settings, or LINE if the group has none stored yet.
        FormationType formation = settings != null ? settings.formation : FormationType.LINE;

        // Sort by entity ID for stable formation slots
        int[] sortedIds = soldiers.stream().mapToInt(BaseSoldierEntity::getId).sorted().toArray();
        // Slots follow ascending entity id: ids 42, 17 and 30 sort to 17, 30, 42, which get slots
        // 0, 1 and 2 out of a total of 3.
        int totalCount = sortedIds.length;

        // Use spacing/radius from the first soldier in the group
        double spacing = 1.5, circleRadius = 3.0;
        // Spacing and radius come from the first soldier in the list as returned, not from the
        // lowest id, so every member uses that one soldier's values.
        if (!soldiers.isEmpty()) {
            spacing      = soldiers.get(0).getLineSpacing();
            circleRadius = soldiers.get(0).getCircleRadius();
        }

        // For each sorted id, the inner loop finds the soldier with that id, so slot i always goes
        // to the i-th smallest id.
        for (int i = 0; i < sortedIds.length; i++) {
            for (BaseSoldierEntity soldier : soldiers) {
                if (soldier.getId() == sortedIds[i]) {
                    // FormationType.apply turns the center, yaw, slot index, member count, spacing
                    // and radius into that member's target block.
                    BlockPos formationPos = formation.apply(center, yaw, i, totalCount, spacing, circleRadius);
                    soldier.setOrderTarget(formationPos);
                    // Holding is cleared so a member that was holding starts walking to its new
                    // slot.
                    soldier.setHolding(false); // start moving
                    break;
                }
            }
        }
    }

    /**
     * Hold all group members at formation positions around the target center.
     */
    private static void holdGroupInFormation(ServerLevel level, UUID ownerUUID,
                                              String groupName, BlockPos center, float yaw) {
        // Holds the group in the same slot layout as moveGroupInFormation. The only difference is
        // that each member is marked as holding once its target is set.
        List<BaseSoldierEntity> soldiers = SoldierGroupManager.getSoldiersInGroup(level, ownerUUID, groupName);
        SoldierGroupManager.GroupSettings settings = SoldierGroupManager.getSettings(ownerUUID, groupName);
        FormationType formation = settings != null ? settings.formation : FormationType.LINE;

        int[] sortedIds = soldiers.stream().mapToInt(BaseSoldierEntity::getId).sorted().toArray();
        int totalCount = sortedIds.length;

        double spacing = 1.5, circleRadius = 3.0;
        if (!soldiers.isEmpty()) {
            spacing      = soldiers.get(0).getLineSpacing();
            circleRadius = soldiers.get(0).getCircleRadius();
        }

        for (int i = 0; i < sortedIds.length; i++) {
            for (BaseSoldierEntity soldier : soldiers) {
                if (soldier.getId() == sortedIds[i]) {
                    BlockPos formationPos = formation.apply(center, yaw, i, totalCount, spacing, circleRadius);
                    soldier.setOrderTarget(formationPos);
                    // Setting holding to true here is the only difference from
                    // moveGroupInFormation; the slot calculation is the same.
                    soldier.setHolding(true); // immediately hold
                    break;
                }
            }
        }
    }
}
