/*
 * On player login, fetches the player's pending inbound travel sessions from the backend and
 * handles them one after another. For each session it places and registers a portal anchor on the
 * overworld surface and teleports the player onto it, claims the session, then spawns followers,
 * puts carried item stacks back and reports what was restored. Backend calls run off the server
 * thread, and every world change inside the future chain is handed to the server thread through
 * execute. The credential is the configured server key or, on a non-dedicated server only, a
 * client session found by reflection that belongs to the same player.
 */
package com.fenravan.iv.globalmarket.crossworld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.net.c2s.crossworld.CrossworldPortalActionC2S;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.soldier.FormationType;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Travel arrival sync for the VRRW backend relay.
 *
 * <p>On login, pending inbound travel sessions are claimed from the backend, an arrival
 * portal is placed, and followers and carried stacks are restored. The backend is only
 * contacted with the server key or, in an integrated world, the player's own active
 * client session.</p>
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class CrossworldTravelArrivalSyncV84 {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrossworldTravelArrivalSyncV84.class);
    /**
     * Upper bound on follower rows read per session; rows after the first 64 are never looked at.
     */
    private static final int MAX_ENTITY_TRANSFERS = 64;

    private CrossworldTravelArrivalSyncV84() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are synced; the first attempt may start a client session
        // activation.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        syncArrival(player, true);
    }

    /**
     * allowActivation is true only on the login call; the retry passes false, so a second missing
     * token prints the notice instead of requesting activation again, which prevents an endless
     * retry loop.
     */
    private static void syncArrival(ServerPlayer player, boolean allowActivation) {
        if (!OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) return;
        CrossworldModeManager.Status status = CrossworldModeManager.status(player);
        if (!status.crossworldEnabled()) return;
        OnlineMarketConfig cfg = OnlineModeManager.config();
        // Empty when neither a server key nor a matching client session exists; see
        // backendAuthToken.
        String authToken = backendAuthToken(player);
        if (cfg.getBackendBaseUrl().isBlank() || cfg.getWorldId().isBlank()) return;
        if (authToken.isBlank()) {
            // When activation could be started, the retry is scheduled and this attempt ends; when
            // it could not (dedicated server, reflection failure), control falls through to the
            // notice.
            if (allowActivation && requestClientSessionThen(player, "crossworld_travel_arrival", () -> syncArrival(player, false))) return;
            // The notice is shown only on integrated servers, since a dedicated server can never
            // use a client session.
            if (player.getServer() != null && !player.getServer().isDedicatedServer()) {
                player.sendSystemMessage(Component.literal("[VRRW Crossworld] Ankunft nicht geprueft: Zielwelt braucht Server-Key oder deine eigene aktive Title-Online-Session.")
                        .withStyle(ChatFormatting.YELLOW));
            }
            return;
        }

        SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(cfg.getBackendBaseUrl());
        api.crossworldInboundTravelV84(authToken, cfg.getWorldId(), cfg.getServerId(), player.getUUID(), player.getGameProfile().getName())
                .thenCompose(body -> {
                    JsonObject root = parse(body);
                    JsonArray sessions = arr(root, "sessions");
                    if (sessions.size() == 0) return CompletableFuture.completedFuture(0);
                    // Seeding with a completed 0 and chaining each session with thenCompose runs
                    // sessions strictly in order, each adding one; three valid sessions give 0, 1,
                    // 2, 3.
                    CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
                    for (JsonElement element : sessions) {
                        // Non-object entries and entries without a sessionId are skipped without
                        // breaking the chain.
                        if (!element.isJsonObject()) continue;
                        JsonObject session = element.getAsJsonObject();
                        String sessionId = str(session, "sessionId", "");
                        if (sessionId.isBlank()) continue;
                        chain = chain.thenCompose(count -> {
                            // Teleport and block placement must happen on the server thread; this
                            // future carries the portal position back into the async chain.
                            CompletableFuture<BlockPos> portalReady = new CompletableFuture<>();
                            player.server.execute(() -> {
                                try {
                                    portalReady.complete(ensureArrivalPortal(player, session));
                                } catch (Throwable t) {
                                    // A failure here fails the whole chain, so later sessions are
                                    // not processed and the final message is skipped.
                                    portalReady.completeExceptionally(t);
                                }
                            });
                            // The claim is sent with empty follower and stack arrays before
                            // anything is spawned, so a rejected or failed claim leaves the player
                            // teleported but creates no entities or items.
                            return portalReady.thenCompose(portalPos -> api.crossworldTravelArriveV10(authToken, sessionId, portalPos, "[]", "[]")
                                    .thenCompose(ackBody -> {
                                JsonObject ack = parse(ackBody);
                                // ok accepts either an ok or a success flag; throwing ends the
                                // chain in the exceptionally handler below.
                                if (!ok(ack)) throw new RuntimeException("Travel-Claim abgelehnt: " + msg(ack));
                                CompletableFuture<Integer> restored = new CompletableFuture<>();
                                player.server.execute(() -> {
                                    try {
                                        // Followers are spawned before stacks; both use the portal
                                        // position found above.
                                        JsonArray spawnedFollowers = spawnFollowers(player, session, portalPos);
                                        JsonArray restoredStacks = restoreCarriedStacks(player, session);
                                        // Best-effort confirmation; gameplay success must not depend on it.
                                        api.crossworldTravelArriveV10(authToken, sessionId, portalPos, spawnedFollowers.toString(), restoredStacks.toString());
                                        // The count passed on is the one captured for this step
                                        // plus one, which the next session's step receives.
                                        restored.complete(count + 1);
                                    } catch (Throwable t) {
                                        restored.completeExceptionally(t);
                                    }
                                });
                                return restored;
                            }));
                        });
                    }
                    return chain;
                })
                .thenAccept(count -> player.server.execute(() -> {
                    if (count > 0) {
                        player.sendSystemMessage(Component.literal("[VRRW Crossworld] Relay-Ankunft bestaetigt: " + count + " Travel-Session(s).")
                                .withStyle(ChatFormatting.AQUA));
                    }
                }))
                .exceptionally(ex -> {
                    LOGGER.debug("[Crossworld] Arrival sync skipped for {}: {}", player.getUUID(), clean(ex));
                    return null;
                });
    }

    /**
     * Always targets the overworld, whatever dimension the player is in; the player's current
     * block position is the coordinate fallback. The anchor block is placed only when missing, and
     * a registry entry is created only when none exists at that position, so repeated arrivals at
     * the same spot reuse them.
     */
    private static BlockPos ensureArrivalPortal(ServerPlayer player, JsonObject session) {
        ServerLevel targetLevel = player.getServer().overworld();
        BlockPos portalPos = mirroredSurfacePortalPos(targetLevel, session, player.blockPosition());
        if (!targetLevel.getBlockState(portalPos).is(ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get())) {
            targetLevel.setBlockAndUpdate(portalPos, ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get().defaultBlockState());
        }
        CrossworldPortalRegistry registry = CrossworldPortalRegistry.get(targetLevel);
        CrossworldPortalRegistry.PortalAnchor anchor = registry.get(portalPos);
        if (anchor == null) {
            anchor = registry.registerRelayArrival(targetLevel, portalPos, player.getUUID(), "Crossworld Arrival");
        }
        // registerRelayArrival may yield null, in which case no anchor is synced.
        if (anchor != null) CrossworldBackendSync.syncPortalAnchor(targetLevel, anchor, true, true);
        // Lands the player centred on top of the anchor block (x+0.5, y+1, z+0.5); an empty flag
        // set means absolute coordinates, and the current rotation is kept.
        player.teleportTo(targetLevel, portalPos.getX() + 0.5D, portalPos.getY() + 1.0D, portalPos.getZ() + 0.5D, Set.of(), player.getYRot(), player.getXRot());
        return portalPos;
    }

    /**
     * A row becomes an entity only if its relation is known, its ownerUuid equals the player's
     * UUID (case-insensitive), its type is a registered non-player type in an allowed namespace,
     * and the created entity matches the relation. Returns one row per entity actually added.
     */
    private static JsonArray spawnFollowers(ServerPlayer player, JsonObject session, BlockPos portalPos) {
        JsonArray spawned = new JsonArray();
        JsonArray followers = arr(session, "followers");
        if (followers.size() == 0) return spawned;
        ServerLevel level = player.serverLevel();
        int max = Math.min(MAX_ENTITY_TRANSFERS, followers.size());
        for (int i = 0; i < max; i++) {
            try {
                // Non-object rows become empty objects and then fail the relation check.
                JsonObject f = followers.get(i).isJsonObject() ? followers.get(i).getAsJsonObject() : new JsonObject();
                String relation = str(f, "relation", "");
                if (!isKnownTransferRelation(relation)) continue;
                String ownerUuid = str(f, "ownerUuid", "");
                if (!ownerUuid.equalsIgnoreCase(player.getUUID().toString())) continue;
                // entityType is read first, with type as a fallback key.
                String entityTypeId = str(f, "entityType", str(f, "type", ""));
                if (entityTypeId.isBlank() || entityTypeId.equals("minecraft:player")) continue;
                ResourceLocation id = ResourceLocation.tryParse(entityTypeId);
                if (id == null || !isAllowedFollowerType(id) || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) continue;
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                // create may give null; isSupportedFollower then returns false because instanceof
                // fails on null.
                Entity entity = type.create(level);
                if (!isSupportedFollower(entity, relation)) continue;
                // Followers are placed on a circle of radius 2 around the portal centre, indexed
                // by row rather than by spawned count, so skipped rows leave gaps; with max 4, i 1
                // gives angle pi/2, offset x 0, z +2.
                double angle = Math.PI * 2.0D * i / Math.max(1, max);
                double x = portalPos.getX() + 0.5D + Math.cos(angle) * 2.0D;
                double z = portalPos.getZ() + 0.5D + Math.sin(angle) * 2.0D;
                entity.moveTo(x, portalPos.getY() + 1.0D, z, player.getYRot(), 0.0F);
                String name = str(f, "name", "");
                // Names longer than 80 characters are dropped, not truncated.
                if (!name.isBlank() && name.length() <= 80) {
                    entity.setCustomName(Component.literal(name));
                }
                // Missing metadata yields an empty object, so soldier and vehicle fields fall back
                // to defaults.
                JsonObject metadata = obj(f, "metadata");
                if (entity instanceof TamableAnimal tame) {
                    tame.setTame(true, true);
                    tame.setOwnerUUID(player.getUUID());
                    applyLivingHealth(tame, f);
                } else if (entity instanceof AbstractHorse horse) {
                    horse.setTamed(true);
                    horse.setOwnerUUID(player.getUUID());
                    applyLivingHealth(horse, f);
                } else if (entity instanceof BaseSoldierEntity soldier) {
                    soldier.setOwnerUUID(player.getUUID());
                    soldier.setFollowPlayer(true);
                    String soldierName = str(metadata, "soldierName", "");
                    if (!soldierName.isBlank()) {
                        soldier.setSoldierName(soldierName);
                    }
                    String groupName = str(metadata, "groupName", "");
                    if (!groupName.isBlank()) {
                        soldier.setGroupName(groupName);
                    }
                    // Soldier level defaults to 1 when absent or not numeric.
                    soldier.setSoldierLevel(num(metadata, "soldierLevel", 1));
                    // An unknown enum name makes valueOf throw; it is swallowed and the entity
                    // keeps its default formation or behavior.
                    try {
                        soldier.setFormation(FormationType.valueOf(str(metadata, "formation", "LINE")));
                    } catch (Throwable ignored) {}
                    try {
                        soldier.setBehavior(BaseSoldierEntity.SoldierBehavior.valueOf(str(metadata, "behavior", "DEFENSIVE")));
                    } catch (Throwable ignored) {}
                    applyLivingHealth(soldier, f);
                } else if (entity instanceof VehicleEntity vehicle) {
                    vehicle.setOwnerUUID(player.getUUID());
                    // Health comes from metadata vehicleHealth, else top-level health, else max
                    // health, clamped to between 1 and max; with max 40, 55 becomes 40 and 0
                    // becomes 1.
                    float health = (float) Math.max(1.0D, Math.min(vehicle.getMaxHealth(), numD(metadata, "vehicleHealth", numD(f, "health", vehicle.getMaxHealth()))));
                    vehicle.setVehicleHealth(health);
                    vehicle.setTargetPos(player.blockPosition());
                }
                // Only entities the level accepted are reported, with their newly assigned UUID.
                if (level.addFreshEntity(entity)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("entityType", entityTypeId);
                    row.addProperty("uuid", entity.getUUID().toString());
                    row.addProperty("name", name);
                    row.addProperty("relation", relation);
                    spawned.add(row);
                }
            } catch (Throwable t) {
                LOGGER.debug("[Crossworld] Follower restore skipped: {}", clean(t));
            }
        }
        return spawned;
    }

    /**
     * Reads at most the first 41 rows; rows that decode to an empty stack are skipped and not
     * acknowledged.
     */
    private static JsonArray restoreCarriedStacks(ServerPlayer player, JsonObject session) {
        JsonArray restored = new JsonArray();
        JsonArray stacks = arr(session, "carriedStacks");
        if (stacks.size() == 0) return restored;
        int max = Math.min(41, stacks.size());
        int total = 0;
        for (int i = 0; i < max; i++) {
            try {
                JsonObject row = stacks.get(i).isJsonObject() ? stacks.get(i).getAsJsonObject() : new JsonObject();
                String encoded = str(row, "stackNbtB64", "");
                ItemStack stack = CrossworldPortalActionC2S.stackFromBase64(player, encoded);
                if (stack.isEmpty()) continue;
                int rawSlot = num(row, "slot", -1);
                // A negative slot means no preferred slot (-1); larger values are clamped to the
                // last container slot, so with 41 slots a raw 50 becomes 40.
                int requestedSlot = rawSlot >= 0 ? Math.max(0, Math.min(player.getInventory().getContainerSize() - 1, rawSlot)) : -1;
                int restoredSlot = -1;
                // Placement goes straight into the requested slot only when that slot is empty;
                // otherwise the general add path is used.
                if (requestedSlot >= 0 && requestedSlot < player.getInventory().getContainerSize() && player.getInventory().getItem(requestedSlot).isEmpty()) {
                    player.getInventory().setItem(requestedSlot, stack.copy());
                    restoredSlot = requestedSlot;
                } else {
                    ItemStack copy = stack.copy();
                    // add may insert only part of the stack; restoredSlot then mirrors
                    // requestedSlot, possibly -1, not the slot add chose.
                    if (player.getInventory().add(copy)) {
                        restoredSlot = requestedSlot;
                    }
                    // Whatever add could not fit is dropped at the player.
                    if (!copy.isEmpty()) {
                        player.drop(copy, false);
                    }
                }
                // The whole stack count is counted even when part of it was dropped.
                total += stack.getCount();
                JsonObject ack = new JsonObject();
                ack.addProperty("sourceId", str(row, "sourceId", ""));
                ack.addProperty("slot", requestedSlot);
                ack.addProperty("restoredSlot", restoredSlot);
                ack.addProperty("count", stack.getCount());
                restored.add(ack);
            } catch (Throwable t) {
                LOGGER.debug("[Crossworld] Stack restore skipped: {}", clean(t));
            }
        }
        // setChanged and the chat notice happen only when at least one item was counted.
        if (total > 0) {
            player.getInventory().setChanged();
            player.sendSystemMessage(Component.literal("[VRRW Crossworld] Inventar/Ruestung uebernommen: " + total + " Items").withStyle(ChatFormatting.GREEN));
        }
        return restored;
    }

    /**
     * Takes x and z from the first non-empty portal object in key order, else from flat session
     * fields, else from the fallback; y is ignored and found at the surface. With no portal
     * objects and returnX 100, x is 100. Both values are clamped to plus or minus 29,999,000.
     */
    private static BlockPos mirroredSurfacePortalPos(ServerLevel level, JsonObject session, BlockPos fallback) {
        JsonObject coords = firstObj(session, "targetPortal", "arrivalPortal", "sourcePortal", "returnCoords", "sourcePortalPos", "portal");
        int x = num(coords, "x", num(session, "sourcePortalX", num(session, "returnX", num(session, "x", fallback.getX()))));
        int z = num(coords, "z", num(session, "sourcePortalZ", num(session, "returnZ", num(session, "z", fallback.getZ()))));
        x = Math.max(-29_999_000, Math.min(29_999_000, x));
        z = Math.max(-29_999_000, Math.min(29_999_000, z));
        return findSafeSurfacePortalPos(level, x, z);
    }

    /**
     * Searches square rings of radius 0 to 12 around (x, z), up to 25 by 25 columns, and returns
     * the first safe spot. Falls back to the centre surface even when it is unsafe.
     */
    private static BlockPos findSafeSurfacePortalPos(ServerLevel level, int x, int z) {
        for (int radius = 0; radius <= 12; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Interior cells were covered by smaller radii, so only the ring border is
                    // tested; radius 1 checks 8 cells.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    BlockPos candidate = surfaceAt(level, x + dx, z + dz);
                    if (safePortalSpot(level, candidate)) return candidate;
                }
            }
        }
        return surfaceAt(level, x, z);
    }

    private static BlockPos surfaceAt(ServerLevel level, int x, int z) {
        // getHeightmapPos uses only x and z of the given position and returns the first position
        // above the highest motion-blocking, non-leaf block.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, level.getMinBuildHeight(), z));
    }

    /**
     * Needs a non-air block below, two air blocks at and above the spot, and a margin from both
     * build limits.
     */
    private static boolean safePortalSpot(ServerLevel level, BlockPos pos) {
        return pos.getY() > level.getMinBuildHeight()
                && pos.getY() < level.getMaxBuildHeight() - 2
                && !level.isEmptyBlock(pos.below())
                && level.isEmptyBlock(pos)
                && level.isEmptyBlock(pos.above());
    }


    /**
     * Case-insensitive; these three relations are the only ones restored.
     */
    private static boolean isKnownTransferRelation(String relation) {
        return "TAMED_FOLLOWER".equalsIgnoreCase(relation)
                || "SOLDIER_FOLLOWER".equalsIgnoreCase(relation)
                || "VEHICLE_FOLLOWER".equalsIgnoreCase(relation);
    }

    /**
     * Each relation accepts only its own entity kinds; an unknown relation or a null entity gives
     * false.
     */
    private static boolean isSupportedFollower(Entity entity, String relation) {
        if ("TAMED_FOLLOWER".equalsIgnoreCase(relation)) {
            return entity instanceof TamableAnimal || entity instanceof AbstractHorse;
        }
        if ("SOLDIER_FOLLOWER".equalsIgnoreCase(relation)) {
            return entity instanceof BaseSoldierEntity;
        }
        if ("VEHICLE_FOLLOWER".equalsIgnoreCase(relation)) {
            return entity instanceof VehicleEntity;
        }
        return false;
    }

    /**
     * A configured server key always wins; without one, a dedicated server or missing server gives
     * an empty token.
     */
    private static String backendAuthToken(ServerPlayer player) {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        String serverKey = cfg.getServerApiKey();
        if (serverKey != null && !serverKey.isBlank()) return serverKey;
        if (player == null || player.getServer() == null || player.getServer().isDedicatedServer()) return "";
        return clientSessionToken(player);
    }

    /**
     * Loaded by name through reflection; any missing class or method, or any thrown error, gives
     * "". A token is returned only when activeSession is exactly Boolean.TRUE and the session's
     * UUID matches this player.
     */
    private static String clientSessionToken(ServerPlayer player) {
        if (player == null) return "";
        try {
            Class<?> sessionClass = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            Object active = sessionClass.getMethod("activeSession").invoke(null);
            if (!Boolean.TRUE.equals(active)) return "";
            Object session = sessionClass.getMethod("session").invoke(null);
            if (session == null) return "";
            Object uuid = session.getClass().getMethod("minecraftUuid").invoke(session);
            if (uuid == null || !player.getUUID().toString().equalsIgnoreCase(uuid.toString())) return "";
            Object token = session.getClass().getMethod("sessionToken").invoke(session);
            String tokenText = token == null ? "" : token.toString();
            return tokenText;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns true once an activation future is obtained. The retry runs on the server thread only
     * when activation completed without error and the player is still in the player list.
     */
    private static boolean requestClientSessionThen(ServerPlayer player, String reason, Runnable retry) {
        if (player == null || player.getServer() == null || player.getServer().isDedicatedServer()) return false;
        try {
            Class<?> sessionClass = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            Object activation = sessionClass.getMethod("ensureGameplaySessionAsync", String.class).invoke(null, reason);
            if (!(activation instanceof CompletableFuture<?> future)) return false;
            future.whenComplete((ignored, err) -> {
                if (err != null || retry == null || player.getServer() == null) return;
                player.getServer().execute(() -> {
                    if (player.getServer().getPlayerList().getPlayer(player.getUUID()) != null) retry.run();
                });
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Missing health defaults to max health; the value is clamped to between 1 and max.
     */
    private static void applyLivingHealth(LivingEntity living, JsonObject source) {
        if (living == null) return;
        float health = (float) Math.max(1.0D, Math.min(living.getMaxHealth(), numD(source, "health", living.getMaxHealth())));
        living.setHealth(health);
    }


    /**
     * Only vanilla and this mod's namespace may be spawned as followers.
     */
    private static boolean isAllowedFollowerType(ResourceLocation id) {
        if (id == null) return false;
        String namespace = id.getNamespace();
        return "minecraft".equals(namespace) || "intelligentvillagers".equals(namespace);
    }

    /**
     * Empty objects count as absent, so the next key is tried; returns an empty object if none
     * match.
     */
    private static JsonObject firstObj(JsonObject o, String... keys) {
        for (String key : keys) {
            JsonObject value = obj(o, key);
            if (!value.entrySet().isEmpty()) return value;
        }
        return new JsonObject();
    }

    /**
     * Returns an empty object instead of null so callers can chain lookups without null checks.
     */
    private static JsonObject obj(JsonObject o, String key) {
        try { return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject(); } catch (Throwable ignored) { return new JsonObject(); }
    }

    /**
     * Blank or unparsable bodies, or non-object JSON, become an empty object, which then reads as
     * no sessions or a failed ack.
     */
    private static JsonObject parse(String body) { try { return JsonParser.parseString(body == null || body.isBlank() ? "{}" : body).getAsJsonObject(); } catch (Throwable ignored) { return new JsonObject(); } }
    private static boolean ok(JsonObject o) { try { return o != null && ((o.has("ok") && o.get("ok").getAsBoolean()) || (o.has("success") && o.get("success").getAsBoolean())); } catch (Throwable ignored) { return false; } }
    private static String msg(JsonObject o) { return str(o, "message", str(o, "code", "Backend hat abgelehnt")); }
    private static JsonArray arr(JsonObject o, String key) { try { return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray(); } catch (Throwable ignored) { return new JsonArray(); } }
    /**
     * A value that cannot be read as an int, such as "abc", gives the default instead of throwing.
     */
    private static int num(JsonObject o, String key, int def) { try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def; } catch (Throwable ignored) { return def; } }
    private static double numD(JsonObject o, String key, double def) { try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : def; } catch (Throwable ignored) { return def; } }
    private static String str(JsonObject o, String key, String def) { try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def; } catch (Throwable ignored) { return def; } }
    /**
     * Reports the deepest cause's message, or its toString when the message is empty, keeping the
     * debug logs short.
     */
    private static String clean(Throwable t) { Throwable x = t; while (x.getCause() != null) x = x.getCause(); return x.getMessage() == null || x.getMessage().isBlank() ? x.toString() : x.getMessage(); }
}
