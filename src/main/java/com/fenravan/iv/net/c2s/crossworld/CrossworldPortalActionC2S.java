/*
 * Handles a client request made at a crossworld portal anchor: either a war declaration or
 * preparing travel to another world through a backend service. For travel, handle passes work to
 * prepareTravel on the server thread. prepareTravel checks the portal, the player's record and
 * credentials, takes the portable inventory slots, builds a list of owned nearby followers, and
 * then calls the backend asynchronously. The reply is handled back on the server thread: on
 * acceptance followers are discarded, and on rejection or error the taken stacks are returned,
 * with closePreparedTicket used when the backend confirmed only part of the manifest. A shared set
 * of in-flight keys blocks a second preparation for the same player and portal until the first
 * ends, and the preview methods build the same manifests without changing inventory or world.
 */
package com.fenravan.iv.net.c2s.crossworld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.crossworld.CrossworldModeManager;
import com.fenravan.iv.globalmarket.crossworld.CrossworldPortalRegistry;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload sent by the client at a portal anchor; sourcePos names the anchor block, action selects
 * war or travel, and the two target ids name the destination.
 */
public record CrossworldPortalActionC2S(
        BlockPos sourcePos,
        String action,
        String targetWorldId,
        String targetServerId
) implements CustomPacketPayload {
    /**
     * Half-width in blocks of the box searched around the portal for followers; it is also the
     * distance limit a following vehicle's target must stay within.
     */
    private static final double CROSSWORLD_ENTITY_RADIUS_BLOCKS = 64.0D;
    /**
     * Total follower rows per manifest, with tighter sub-caps for soldiers and vehicles below.
     */
    private static final int MAX_ENTITY_TRANSFERS = 64;
    private static final int MAX_SOLDIER_TRANSFERS = 48;
    private static final int MAX_VEHICLE_TRANSFERS = 8;
    /**
     * Slots 0 to 40 cover hotbar, main inventory, armor and offhand, which are exactly the groups
     * slotGroup names.
     */
    private static final int MAX_STACK_TRANSFERS = 41;
    /**
     * Per-stack limit on encoded NBT length, enforced both when building the manifest and when
     * decoding in stackFromBase64.
     */
    private static final int MAX_STACK_NBT_BASE64_CHARS = 12000;
    /**
     * Running limit on the summed encoded length of all stacks in one manifest.
     */
    private static final int MAX_STACK_MANIFEST_BASE64_CHARS = 65000;
    /**
     * Byte budget handed to the NBT reader so a decoded stack cannot expand past 256 KiB.
     */
    private static final long MAX_STACK_NBT_READ_BYTES = 262144L;
    /**
     * Keys of the form playerUuid:portalPosLong for preparations still waiting on the backend;
     * concurrent because removal runs from tasks scheduled by async callbacks.
     */
    private static final Set<String> ACTIVE_TRAVEL_REQUESTS = ConcurrentHashMap.newKeySet();

    public static final CustomPacketPayload.Type<CrossworldPortalActionC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "crossworld_portal_action"));

    /**
     * Decoding fails for an action longer than 40 characters or target ids longer than 180, so the
     * handler never sees oversized strings.
     */
    public static final StreamCodec<ByteBuf, CrossworldPortalActionC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CrossworldPortalActionC2S::sourcePos,
            ByteBufCodecs.stringUtf8(40), CrossworldPortalActionC2S::action,
            ByteBufCodecs.stringUtf8(180), CrossworldPortalActionC2S::targetWorldId,
            ByteBufCodecs.stringUtf8(180), CrossworldPortalActionC2S::targetServerId,
            CrossworldPortalActionC2S::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Used only before travel: an imprisoned player or one with an arrest warrant is refused with
     * a red message, and the warrant reason is appended only when it is present and not blank.
     */
    private static boolean requireClearRecord(ServerPlayer player) {
        if (PlayerPrisonHandler.isImprisoned(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Crossworld: Du sitzt eine Strafe ab und kannst die Welt nicht verlassen.").withStyle(ChatFormatting.RED));
            return false;
        }
        CrimeManager crimeManager = CrimeManager.get(player.serverLevel());
        if (crimeManager.hasArrestWarrantByUUID(player.getUUID())) {
            CrimeManager.PlayerWarrant warrant = crimeManager.getPlayerWarrant(player.getUUID());
            player.sendSystemMessage(Component.literal("Crossworld: Gegen dich liegt ein Haftbefehl vor"
                            + (warrant == null || warrant.reason() == null || warrant.reason().isBlank() ? "" : " (" + warrant.reason() + ")")
                            + ". Klaere das zuerst.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    /**
     * Work is queued onto the server thread because the handlers read and change the world and
     * inventory. The action is trimmed and upper-cased, and any value other than DECLARE_WAR,
     * including a blank one, is treated as a travel request.
     */
    public static void handle(CrossworldPortalActionC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            String action = safe(packet.action()).toUpperCase();
            if ("DECLARE_WAR".equals(action)) {
                declareWar(player, packet);
            } else {
                prepareTravel(player, packet);
            }
        });
    }


    /**
     * All checks run before the guard key is added and before any item is taken, so a refused
     * request leaves inventory and followers untouched.
     */
    private static void prepareTravel(ServerPlayer player, CrossworldPortalActionC2S packet) {
        ServerLevel level = player.serverLevel();
        if (!requireUsablePortal(player, packet.sourcePos())) return;
        if (!requireClearRecord(player)) return;
        OnlineMarketConfig cfg = OnlineModeManager.config();
        String authToken = backendAuthToken(player);
        if (authToken.isBlank() || cfg.getBackendBaseUrl().isBlank()) {
            player.sendSystemMessage(Component.literal(crossworldAuthMissingMessage(player)).withStyle(ChatFormatting.RED));
            return;
        }
        if (safe(packet.targetWorldId()).isBlank()) {
            player.sendSystemMessage(Component.literal("Crossworld: Zielwelt fehlt.").withStyle(ChatFormatting.RED));
            return;
        }

        // The key combines player and portal position, so the same player may still prepare at a
        // different anchor at the same time.
        String guardKey = player.getUUID() + ":" + packet.sourcePos().asLong();
        if (!ACTIVE_TRAVEL_REQUESTS.add(guardKey)) {
            player.sendSystemMessage(Component.literal("Crossworld: Fuer dieses Portal laeuft bereits eine Reisevorbereitung.").withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Stacks leave the inventory here, before the network call, so while the request is
        // pending they exist only inside taken and must be returned on every failure path.
        TakenInventory taken = takePortableInventory(player);
        JsonArray followers = followerManifest(level, player, packet.sourcePos());
        SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(cfg.getBackendBaseUrl());
        // Current millis plus the absolute nanoTime make repeated requests from one player produce
        // distinct ids.
        String requestId = "travel_" + player.getUUID() + "_" + System.currentTimeMillis() + "_" + Math.abs(System.nanoTime());
        // Stays false until both manifest checks pass; the error path reads it to decide whether
        // items go back to the player.
        AtomicBoolean ticketCreated = new AtomicBoolean(false);
        // An already completed step, so thenCompose starts the prepare call at once and ignores
        // this body.
        CompletableFuture<String> depositStep = CompletableFuture.completedFuture("{\"ok\":true}");

        player.sendSystemMessage(Component.literal("Crossworld: Relay-Ticket wird backendseitig vorbereitet...").withStyle(ChatFormatting.GRAY));
        depositStep.thenCompose(ignored -> api.crossworldTravelPrepareV10(
                        authToken,
                        player.getUUID(),
                        player.getGameProfile().getName(),
                        cfg.getWorldId(),
                        cfg.getServerId(),
                        packet.targetWorldId(),
                        packet.targetServerId(),
                        packet.sourcePos(),
                        taken.itemsJson(),
                        followers.toString(),
                        taken.stackManifestJson(),
                        requestId
                ))
                .thenAccept(body -> player.server.execute(() -> {
                    // The callback hops to the server thread via execute so inventory and entities
                    // are only changed there; the finally releases the guard key whatever the
                    // outcome.
                    try {
                        JsonObject root = parse(body);
                        if (!ok(root)) {
                            player.sendSystemMessage(Component.literal("Crossworld Travel abgelehnt: " + msg(root)).withStyle(ChatFormatting.RED));
                            // Rollback richtig: Wenn kein Ticket erzeugt wurde, gehoert das Item wieder dem Spieler.
                            returnInventory(player, taken.stacks());
                            return;
                        }
                        JsonObject session = obj(root, "session");
                        // The manifest check only applies when stacks were taken; with zero stacks
                        // an empty or missing carriedStacks array is accepted. Any count mismatch
                        // closes the ticket and returns the items; if the close fails, only the
                        // stacks the ticket does not hold, so a partially confirmed ticket never
                        // keeps items that the player also gets back.
                        if (taken.stackCount() > 0 && arr(session, "carriedStacks").size() != taken.stackCount()) {
                            player.sendSystemMessage(Component.literal("Crossworld Travel abgelehnt: Backend hat das Inventar-Manifest nicht vollstaendig bestaetigt. Deploye zuerst Backend v205.").withStyle(ChatFormatting.RED));
                            closePreparedTicket(api, authToken, session, packet.sourcePos(), player, taken);
                            return;
                        }
                        // Followers are matched by count only; on mismatch the ticket is closed
                        // the same way as for items, and no follower is removed.
                        if (followers.size() > 0 && arr(session, "followers").size() != followers.size()) {
                            player.sendSystemMessage(Component.literal("Crossworld Travel abgelehnt: Backend hat die Begleiter-Liste nicht vollstaendig bestaetigt.").withStyle(ChatFormatting.RED));
                            closePreparedTicket(api, authToken, session, packet.sourcePos(), player, taken);
                            return;
                        }
                        // Set before followers are discarded, so they are removed only after the
                        // backend has confirmed both lists.
                        ticketCreated.set(true);
                        JsonObject relay = obj(session, "relay");
                        JsonObject transfer = obj(session, "transfer");
                        String server = str(transfer, "serverAddress", "");
                        // Counts individual items, not stacks: two stacks of 64 and 16 give 80.
                        int itemCount = taken.totalQuantity();
                        // May report fewer than the manifest holds, because each entity is
                        // re-checked before it is discarded.
                        int followerCount = removeTransferredFollowers(level, player, followers);
                        player.sendSystemMessage(Component.literal("Crossworld Travel bereit. Ticket: " + str(relay, "relayTicket", "bereit")).withStyle(ChatFormatting.GREEN));
                        if (itemCount > 0) {
                            player.sendSystemMessage(Component.literal(itemCount + " Items/Ruestungsstuecke wurden im Relay-Ticket gesichert und werden in der Zielwelt wiederhergestellt.").withStyle(ChatFormatting.GRAY));
                        }
                        if (taken.skippedCount() > 0) {
                            player.sendSystemMessage(Component.literal(taken.skippedCount() + " unsichere oder zu grosse Stacks wurden nicht transferiert.").withStyle(ChatFormatting.YELLOW));
                        }
                        if (followerCount > 0) {
                            player.sendSystemMessage(Component.literal(followerCount + " Begleiter wurden fuer den Crossworld-Transfer gesichert und aus dieser Welt entfernt.").withStyle(ChatFormatting.GRAY));
                        }
                        if (!server.isBlank()) {
                            // A missing or non-numeric port falls back to 25565, the standard game
                            // port.
                            player.sendSystemMessage(Component.literal("Zielserver: " + server + ":" + num(transfer, "serverPort", 25565)).withStyle(ChatFormatting.AQUA));
                        } else {
                            player.sendSystemMessage(Component.literal("Ziel ist eine Relay/Singleplayer-Welt. Backend haelt das Ticket bis zur Zielwelt-Ankunft.").withStyle(ChatFormatting.AQUA));
                        }
                    } finally {
                        ACTIVE_TRAVEL_REQUESTS.remove(guardKey);
                    }
                }))
                .exceptionally(ex -> {
                    // Runs when the backend call itself fails; the suffix depends on
                    // ticketCreated, and the guard is released in the finally as on the success
                    // path.
                    player.server.execute(() -> {
                        try {
                        if (!ticketCreated.get()) {
                            // Fehler vor der Ticket-Erstellung: die Items gehoeren dem Spieler zurueck.
                            returnInventory(player, taken.stacks());
                        }
                        String suffix = ticketCreated.get() ? " Items bleiben im Relay-Ticket." : " Items wurden zurueckgegeben.";
                        player.sendSystemMessage(Component.literal("Crossworld Travel Fehler: " + clean(ex) + "." + suffix).withStyle(ChatFormatting.RED));
                        } finally {
                            ACTIVE_TRAVEL_REQUESTS.remove(guardKey);
                        }
                    });
                    return null;
                });
    }

    /**
     * Closes a half-accepted ticket by reporting an arrival with empty item and follower lists,
     * and returns the items once the backend confirms the close. If the close fails, the ticket
     * still holds the stacks it confirmed, so only the others go back to the player.
     */
    private static void closePreparedTicket(SecureOnlineApiClientV28 api, String serverKey, JsonObject session, BlockPos sourcePos,
                                            ServerPlayer player, TakenInventory taken) {
        // Without a session id there is nothing to close on the backend, so every taken stack goes
        // straight back.
        String sessionId = str(session, "sessionId", "");
        if (sessionId.isBlank()) {
            returnInventory(player, taken.stacks());
            return;
        }
        // Rows of the serialized manifest are built in the same loop and order as taken.stacks, so
        // index i in both refers to one stack; a row whose slot appears among the carriedStacks
        // slots is kept on the ticket. A row missing its slot reads as -1, which matches only a
        // carried row also lacking a slot.
        Runnable closeFailed = () -> {
            // The manifest rows run parallel to the taken stacks; a carried row names its slot.
            Set<Integer> carriedSlots = new HashSet<>();
            for (JsonElement row : arr(session, "carriedStacks")) {
                if (row.isJsonObject()) carriedSlots.add(num(row.getAsJsonObject(), "slot", -1));
            }
            JsonArray rows = JsonParser.parseString(taken.stackManifestJson()).getAsJsonArray();
            List<ItemStack> notCarried = new ArrayList<>();
            for (int i = 0; i < taken.stacks().size(); i++) {
                if (!carriedSlots.contains(num(rows.get(i).getAsJsonObject(), "slot", -1))) notCarried.add(taken.stacks().get(i));
            }
            returnInventory(player, notCarried);
            player.sendSystemMessage(Component.literal("Crossworld Travel Fehler: Ticket nicht geschlossen. Bestaetigte Items bleiben im Relay-Ticket, die uebrigen wurden zurueckgegeben.").withStyle(ChatFormatting.RED));
        };
        // Closing means reporting an arrival with empty item and follower arrays; a synchronous
        // throw from the client is handled the same as an async failure.
        try {
            api.crossworldTravelArriveV10(serverKey, sessionId, sourcePos, "[]", "[]")
                    .thenAccept(body -> player.server.execute(() -> {
                        // A confirmed close means the ticket holds nothing, so all stacks go back;
                        // any other reply uses the partial return.
                        if (ok(parse(body))) returnInventory(player, taken.stacks());
                        else closeFailed.run();
                    }))
                    .exceptionally(ex -> {
                        player.server.execute(closeFailed);
                        return null;
                    });
        } catch (Throwable ignored) {
            closeFailed.run();
        }
    }

    /**
     * Checks the portal and credentials only; the prison and warrant checks used for travel are
     * not applied here. Nothing is taken from the player, so failure paths just report the
     * message.
     */
    private static void declareWar(ServerPlayer player, CrossworldPortalActionC2S packet) {
        if (!requireUsablePortal(player, packet.sourcePos())) return;
        OnlineMarketConfig cfg = OnlineModeManager.config();
        String authToken = backendAuthToken(player);
        if (authToken.isBlank() || cfg.getBackendBaseUrl().isBlank()) {
            player.sendSystemMessage(Component.literal(crossworldAuthMissingMessage(player)).withStyle(ChatFormatting.RED));
            return;
        }
        SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(cfg.getBackendBaseUrl());
        player.sendSystemMessage(Component.literal("Crossworld: Kriegserklaerung wird backendseitig geprueft...").withStyle(ChatFormatting.GRAY));
        api.crossworldDeclareWarV11(
                        authToken,
                        player.getUUID(),
                        player.getGameProfile().getName(),
                        cfg.getWorldId(),
                        cfg.getServerId(),
                        packet.targetWorldId(),
                        packet.targetServerId(),
                        "Portal declaration by " + player.getGameProfile().getName()
                )
                .thenAccept(body -> player.server.execute(() -> {
                    JsonObject root = parse(body);
                    if (ok(root)) {
                        player.sendSystemMessage(Component.literal("Krieg erklaert. War-Override erlaubt jetzt den Angriff/Besuch, solange das Backend ihn bestaetigt.").withStyle(ChatFormatting.RED));
                    } else {
                        player.sendSystemMessage(Component.literal("Kriegserklaerung abgelehnt: " + msg(root)).withStyle(ChatFormatting.RED));
                    }
                }))
                .exceptionally(ex -> {
                    player.server.execute(() -> player.sendSystemMessage(Component.literal("Kriegserklaerung Fehler: " + clean(ex)).withStyle(ChatFormatting.RED)));
                    return null;
                });
    }


    /**
     * Quiet portal check: any failed condition yields an empty array with no message, and neither
     * inventory nor entities are changed.
     */
    public static JsonArray previewFollowerManifest(ServerPlayer player, BlockPos sourcePos) {
        if (player == null) return new JsonArray();
        ServerLevel level = player.serverLevel();
        if (!requireUsablePortal(player, sourcePos, true)) return new JsonArray();
        return followerManifest(level, player, sourcePos);
    }

    /**
     * Runs the same scan as travel with remove false, so the rows reflect the same skip rules but
     * carry no encoded NBT and no slot is cleared.
     */
    public static JsonArray previewPortableStackManifest(ServerPlayer player, BlockPos sourcePos) {
        if (player == null) return new JsonArray();
        if (!requireUsablePortal(player, sourcePos, true)) return new JsonArray();
        return portableInventory(player, false).rows();
    }

    private static boolean requireUsablePortal(ServerPlayer player, BlockPos sourcePos) {
        return requireUsablePortal(player, sourcePos, false);
    }

    /**
     * Checks run in order online mode, game mode, distance, block type, registry entry; the first
     * failure wins. With quiet set no message is sent, which the preview methods rely on.
     */
    private static boolean requireUsablePortal(ServerPlayer player, BlockPos sourcePos, boolean quiet) {
        ServerLevel level = player.serverLevel();
        CrossworldModeManager.Status status = CrossworldModeManager.status(player);
        if (!status.onlineActive() || !status.crossworldEnabled()) {
            if (!quiet) {
                player.sendSystemMessage(Component.literal(status.message()).withStyle(ChatFormatting.RED));
            }
            return false;
        }
        if (player.isCreative() || player.isSpectator() || player.getAbilities().instabuild) {
            if (!quiet) {
                player.sendSystemMessage(Component.literal("Crossworld-Itemtransfer ist in Creative/Spectator gesperrt.").withStyle(ChatFormatting.RED));
            }
            return false;
        }
        // 144 is the squared distance, so the player must be within 12 blocks of the anchor
        // block's center; a null position is refused here as well.
        if (sourcePos == null || player.distanceToSqr(Vec3.atCenterOf(sourcePos)) > 144.0D) {
            if (!quiet) {
                player.sendSystemMessage(Component.literal("Crossworld abgelehnt: Portal ist zu weit weg.").withStyle(ChatFormatting.RED));
            }
            return false;
        }
        if (!level.getBlockState(sourcePos).is(ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get())) {
            if (!quiet) {
                player.sendSystemMessage(Component.literal("Crossworld abgelehnt: Portal-Anker fehlt.").withStyle(ChatFormatting.RED));
            }
            return false;
        }

        // The anchor block alone is not enough; the position must also have an entry in the
        // per-level registry.
        CrossworldPortalRegistry.PortalAnchor anchor = CrossworldPortalRegistry.get(level).get(sourcePos);
        if (anchor == null) {
            if (!quiet) {
                player.sendSystemMessage(Component.literal("Crossworld abgelehnt: Portal ist nicht backend-registriert. Platziere/aktiviere den Anker in einer Online-Welt neu.").withStyle(ChatFormatting.RED));
            }
            return false;
        }
        return true;
    }

    /**
     * itemsJson is always the empty array here; the stacks travel only through stackManifestJson,
     * and stackCount equals the number of manifest rows.
     */
    private static TakenInventory takePortableInventory(ServerPlayer player) {
        InventoryManifest manifest = portableInventory(player, true);
        return new TakenInventory(
                manifest.removed(),
                "[]",
                manifest.rows().toString(),
                manifest.totalQuantity(),
                manifest.rows().size(),
                manifest.skippedCount()
        );
    }

    /**
     * Builds one row per transferable slot and, when remove is true, clears that slot and keeps a
     * copy in removed, so removed and rows share one order and length. Empty slots and stacks
     * without a registry key are passed silently; unsafe or oversized stacks add to skipped and
     * stay in the inventory.
     */
    private static InventoryManifest portableInventory(ServerPlayer player, boolean remove) {
        List<ItemStack> removed = new ArrayList<>();
        JsonArray rows = new JsonArray();
        int total = 0;
        int skipped = 0;
        int encodedChars = 0;
        // Caps the scan at the smaller of the container size and 41 slots.
        int max = Math.min(player.getInventory().getContainerSize(), MAX_STACK_TRANSFERS);

        for (int i = 0; i < max; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty() || stack.getItem() == Items.AIR) continue;
            if (!isSafeTransferStack(stack)) {
                skipped++;
                continue;
            }
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) continue;

            // Encoding runs in preview mode too, so the size limits give the same skip result as a
            // real transfer.
            String encoded = stackToBase64(player, stack);
            // Budget example: with 55000 chars already used, a stack encoding to 11000 chars would
            // reach 66000 and is skipped, while a later 9000-char stack still fits at 64000.
            if (encoded.isBlank() || encoded.length() > MAX_STACK_NBT_BASE64_CHARS || encodedChars + encoded.length() > MAX_STACK_MANIFEST_BASE64_CHARS) {
                skipped++;
                continue;
            }

            ItemStack copy = stack.copy();
            // A second copy goes into removed, so later changes to the row data do not touch the
            // stack to be returned.
            removed.add(copy.copy());
            total += copy.getCount();
            encodedChars += encoded.length();

            String sourceId = id.toString();
            // The catalog id prefixes the registry id with BLOCK or ITEM depending on whether the
            // item places a block.
            String type = stack.getItem() instanceof BlockItem ? "BLOCK" : "ITEM";
            JsonObject o = new JsonObject();
            o.addProperty("slot", i);
            o.addProperty("slotGroup", slotGroup(i));
            o.addProperty("catalogId", type + ":" + sourceId);
            o.addProperty("sourceId", sourceId);
            o.addProperty("displayName", stack.getHoverName().getString());
            o.addProperty("type", type);
            o.addProperty("quantity", copy.getCount());
            o.addProperty("count", copy.getCount());
            // Der komplette Stack liegt als komprimierter Vanilla-NBT bei, damit Komponenten
            // wie Verzauberungen in der Zielwelt wiederhergestellt werden koennen.
            o.addProperty("nbtEncoding", "gzip-base64-v1");
            // The encoded NBT goes only into real transfer rows; preview rows omit it.
            if (remove) {
                o.addProperty("stackNbtB64", encoded);
            }
            rows.add(o);

            // WICHTIG: erst nach erfolgreicher NBT-Serialisierung loeschen. unsichere Stacks bleiben also an Bord.
            if (remove) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }

        if (remove) {
            // Marked once after the loop, not per slot.
            player.getInventory().setChanged();
        }
        return new InventoryManifest(removed, rows, total, skipped);
    }


    /**
     * Also applied after decoding, so a restored stack meets the same rules as one sent. A count
     * outside 1 to the max stack size is refused; the max is raised to 1 so an item reporting 0
     * still allows a single item.
     */
    private static boolean isSafeTransferStack(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getItem() == Items.AIR) return false;
        int max = Math.max(1, stack.getMaxStackSize());
        if (stack.getCount() < 1 || stack.getCount() > max) return false;
        // Container wie Shulker-Boxen, Bundles und Stacks mit BlockEntity-Daten werden nicht transferiert,
        // damit verschachtelte Inhalte nicht verloren gehen.
        if (stack.has(DataComponents.BUNDLE_CONTENTS)) return false;
        if (stack.has(DataComponents.CONTAINER)) return false;
        if (stack.has(DataComponents.BLOCK_ENTITY_DATA)) return false;
        return true;
    }

    /**
     * Saves the full stack with registry access, gzip-compresses it and Base64-encodes it; any
     * failure gives an empty string, which the caller counts as skipped.
     */
    private static String stackToBase64(ServerPlayer player, ItemStack stack) {
        try {
            CompoundTag tag = new CompoundTag();
            stack.save(player.registryAccess(), tag);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reverses stackToBase64 for incoming stacks. Length is checked before decoding, the NBT
     * reader is capped at the byte budget, and any parse failure, unknown item or unsafe stack
     * yields an empty stack rather than an exception.
     */
    public static ItemStack stackFromBase64(ServerPlayer player, String encoded) {
        try {
            if (player == null || encoded == null || encoded.isBlank() || encoded.length() > MAX_STACK_NBT_BASE64_CHARS) return ItemStack.EMPTY;
            byte[] bytes = Base64.getDecoder().decode(encoded);
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_STACK_NBT_READ_BYTES));
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            return isSafeTransferStack(stack) ? stack : ItemStack.EMPTY;
        } catch (Throwable ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Maps slot indexes to groups: 0 to 8 hotbar, 36 to 39 armor, 40 offhand, all others main
     * inventory.
     */
    private static String slotGroup(int slot) {
        if (slot >= 0 && slot <= 8) return "HOTBAR";
        if (slot >= 36 && slot <= 39) return "ARMOR";
        if (slot == 40) return "OFFHAND";
        return "INVENTORY";
    }

    /**
     * Searches a box reaching 64 blocks each way from the portal, or from the player when no
     * portal is given, excluding the player. Rows stop at 64 in total, and each row records type,
     * uuid, name, owner, relation, health and optional metadata.
     */
    private static JsonArray followerManifest(ServerLevel level, ServerPlayer player, BlockPos sourcePos) {
        JsonArray arr = new JsonArray();
        BlockPos center = sourcePos == null ? player.blockPosition() : sourcePos;
        AABB transferBox = new AABB(center).inflate(CROSSWORLD_ENTITY_RADIUS_BLOCKS, CROSSWORLD_ENTITY_RADIUS_BLOCKS, CROSSWORLD_ENTITY_RADIUS_BLOCKS);
        List<Entity> nearby = level.getEntities(player, transferBox, CrossworldPortalActionC2S::isPotentialTransferEntity);

        int soldiers = 0;
        int vehicles = 0;
        for (Entity entity : nearby) {
            if (arr.size() >= MAX_ENTITY_TRANSFERS) break;
            String relation = transferRelation(entity, player, sourcePos);
            if (relation.isBlank()) continue;
            // The post-increment means the cap bites at the 49th soldier: the counter is 48 there,
            // 48 >= 48 holds and the entity is skipped; vehicles are capped the same way after 8.
            if ("SOLDIER_FOLLOWER".equals(relation) && soldiers++ >= MAX_SOLDIER_TRANSFERS) continue;
            if ("VEHICLE_FOLLOWER".equals(relation) && vehicles++ >= MAX_VEHICLE_TRANSFERS) continue;

            UUID owner = followerOwner(entity);
            if (owner == null || !owner.equals(player.getUUID())) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            // Only entity types from the vanilla and intelligentvillagers namespaces are listed;
            // anything else is dropped without counting as skipped.
            if (id == null || !isAllowedFollowerType(id)) continue;

            JsonObject o = new JsonObject();
            o.addProperty("entityType", id.toString());
            o.addProperty("sourceEntityUuid", entity.getUUID().toString());
            o.addProperty("name", entity.getName().getString());
            o.addProperty("ownerUuid", owner.toString());
            o.addProperty("relation", relation);
            // Living entities report their current health, vehicles their vehicle health; other
            // types get no health field.
            if (entity instanceof LivingEntity living) {
                o.addProperty("health", living.getHealth());
            } else if (entity instanceof VehicleEntity vehicle) {
                o.addProperty("health", vehicle.getVehicleHealth());
            }
            JsonObject metadata = transferMetadata(entity);
            // The metadata object is added only when it has entries, so tamed animals carry none.
            if (!metadata.entrySet().isEmpty()) {
                o.add("metadata", metadata);
            }
            arr.add(o);
        }
        return arr;
    }

    /**
     * Works from the manifest rather than a new scan: each uuid is looked up again and the entity
     * is discarded only if it is still alive, unridden, eligible and owned by this player. A
     * malformed row or uuid fails only that row, and the result counts entities actually removed.
     */
    private static int removeTransferredFollowers(ServerLevel level, ServerPlayer player, JsonArray manifest) {
        if (level == null || player == null || manifest == null || manifest.size() == 0) return 0;
        int removed = 0;
        for (int i = 0; i < manifest.size(); i++) {
            try {
                if (!manifest.get(i).isJsonObject()) continue;
                JsonObject row = manifest.get(i).getAsJsonObject();
                String rawUuid = str(row, "sourceEntityUuid", "");
                if (rawUuid.isBlank()) continue;
                UUID entityUuid = UUID.fromString(rawUuid);
                Entity entity = level.getEntity(entityUuid);
                if (!isPotentialTransferEntity(entity)) continue;
                UUID owner = followerOwner(entity);
                if (owner == null || !owner.equals(player.getUUID())) continue;
                entity.discard();
                removed++;
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    /**
     * Filter for the entity search: alive, carrying no passengers, and an owned type. Soldiers
     * must also be following; vehicles only need an owner here, and the follow rule is applied
     * later in transferRelation.
     */
    private static boolean isPotentialTransferEntity(Entity entity) {
        if (entity == null || !entity.isAlive()) return false;
        // Entities, auf denen noch etwas reitet, werden nicht transferiert.
        if (!entity.getPassengers().isEmpty()) return false;
        if (entity instanceof TamableAnimal tame) {
            return tame.isTame() && tame.getOwnerUUID() != null;
        }
        if (entity instanceof AbstractHorse horse) {
            return horse.isTamed() && horse.getOwnerUUID() != null;
        }
        if (entity instanceof BaseSoldierEntity soldier) {
            return soldier.getOwnerUUID() != null && soldier.isFollowing();
        }
        if (entity instanceof VehicleEntity vehicle) {
            return vehicle.getOwnerUUID() != null;
        }
        return false;
    }

    /**
     * Returns null for any type other than the four owner-bearing ones, which makes every
     * ownership check fail.
     */
    private static UUID followerOwner(Entity entity) {
        if (entity instanceof TamableAnimal tame) return tame.getOwnerUUID();
        if (entity instanceof AbstractHorse horse) return horse.getOwnerUUID();
        if (entity instanceof BaseSoldierEntity soldier) return soldier.getOwnerUUID();
        if (entity instanceof VehicleEntity vehicle) return vehicle.getOwnerUUID();
        return null;
    }

    /**
     * An empty string means not transferable: not owned by this player, a soldier not following,
     * or a vehicle not tied to the player.
     */
    private static String transferRelation(Entity entity, ServerPlayer player, BlockPos sourcePos) {
        UUID owner = followerOwner(entity);
        if (owner == null || !owner.equals(player.getUUID())) return "";
        if (entity instanceof TamableAnimal || entity instanceof AbstractHorse) return "TAMED_FOLLOWER";
        if (entity instanceof BaseSoldierEntity soldier) return soldier.isFollowing() ? "SOLDIER_FOLLOWER" : "";
        if (entity instanceof VehicleEntity vehicle) return isVehicleFollowingPlayer(vehicle, player, sourcePos) ? "VEHICLE_FOLLOWER" : "";
        return "";
    }

    /**
     * A vehicle with the CrossworldFollowPlayer flag counts as following, and when it also stores
     * a CrossworldFollowOwner uuid that must match the player. Without the flag it must be
     * AI-controlled with a target within 64 blocks of the player or the portal: the squared limit
     * is 4096, so a target 50 blocks away (2500) qualifies.
     */
    private static boolean isVehicleFollowingPlayer(VehicleEntity vehicle, ServerPlayer player, BlockPos sourcePos) {
        if (vehicle == null || player == null || !player.getUUID().equals(vehicle.getOwnerUUID())) return false;
        if (!vehicle.getPassengers().isEmpty()) return false;
        if (vehicle.getPersistentData().getBoolean("CrossworldFollowPlayer")) {
            if (!vehicle.getPersistentData().hasUUID("CrossworldFollowOwner")) return true;
            return player.getUUID().equals(vehicle.getPersistentData().getUUID("CrossworldFollowOwner"));
        }

        if (!vehicle.isAiControlled()) return false;
        BlockPos target = vehicle.getTargetPos();
        if (target == null) return false;
        double max = CROSSWORLD_ENTITY_RADIUS_BLOCKS * CROSSWORLD_ENTITY_RADIUS_BLOCKS;
        return target.distSqr(player.blockPosition()) <= max || (sourcePos != null && target.distSqr(sourcePos) <= max);
    }

    /**
     * Soldiers record name, group, level, formation and behavior; vehicles record health, max
     * health, AI control and environment type; other entities return an empty object.
     */
    private static JsonObject transferMetadata(Entity entity) {
        JsonObject meta = new JsonObject();
        if (entity instanceof BaseSoldierEntity soldier) {
            meta.addProperty("soldierName", soldier.getSoldierName());
            meta.addProperty("groupName", soldier.getGroupName());
            meta.addProperty("soldierLevel", soldier.getSoldierLevel());
            meta.addProperty("formation", soldier.getFormation().name());
            meta.addProperty("behavior", soldier.getBehavior().name());
        } else if (entity instanceof VehicleEntity vehicle) {
            meta.addProperty("vehicleHealth", vehicle.getVehicleHealth());
            meta.addProperty("vehicleMaxHealth", vehicle.getMaxHealth());
            meta.addProperty("aiControlled", vehicle.isAiControlled());
            meta.addProperty("environmentType", vehicle.getEnvironmentType().name());
        }
        return meta;
    }

    private static boolean isAllowedFollowerType(ResourceLocation id) {
        if (id == null) return false;
        String namespace = id.getNamespace();
        return "minecraft".equals(namespace) || "intelligentvillagers".equals(namespace);
    }

    /**
     * When the original player object has disconnected, the current player with the same uuid is
     * looked up, for example after a reconnect. Inventory.add may insert only part of a stack, so
     * whatever is left in the copy is dropped at the player; if nobody with that uuid is online,
     * each stack is dropped at the old player object.
     */
    private static void returnInventory(ServerPlayer player, List<ItemStack> stacks) {
        ServerPlayer target = player.hasDisconnected() ? player.server.getPlayerList().getPlayer(player.getUUID()) : player;
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            ItemStack copy = stack.copy();
            if (target == null || !target.getInventory().add(copy) && !copy.isEmpty()) {
                (target == null ? player : target).drop(copy, false);
            }
        }
        if (target != null) target.getInventory().setChanged();
    }


/**
 * Turns a backend body into an exception carrying the label and the backend message when it does
 * not report success.
 */
private static void ensureOk(String body, String label) {
    JsonObject json = parse(body);
    if (!ok(json)) throw new RuntimeException(label + ": " + msg(json));
}

/**
 * Holds what prepareTravel took: the removed stacks, the item and manifest JSON sent to the
 * backend, and the counts used for messages and checks.
 */
private record TakenInventory(List<ItemStack> stacks, String itemsJson, String stackManifestJson, int totalQuantity, int stackCount, int skippedCount) {}

    /**
     * Result of one inventory scan; removed is empty when the scan ran without removal.
     */
    private record InventoryManifest(List<ItemStack> removed, JsonArray rows, int totalQuantity, int skippedCount) {}

    /**
     * A configured server API key always wins. Without one, a dedicated server gets an empty
     * token, while an integrated server borrows the local online session found by class name
     * through reflection.
     */
    private static String backendAuthToken(ServerPlayer player) {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        String serverKey = cfg.getServerApiKey();
        if (serverKey != null && !serverKey.isBlank()) return serverKey;
        if (player == null || player.getServer() == null || player.getServer().isDedicatedServer()) return "";

        try {
            Class<?> sessionClass = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            Object active = sessionClass.getMethod("activeSession").invoke(null);
            // When the session is inactive, a session start is requested in the background and
            // this attempt still returns empty, so the player has to try again once the session is
            // up.
            if (!Boolean.TRUE.equals(active)) {
                try {
                    sessionClass.getMethod("ensureGameplaySessionAsync", String.class).invoke(null, "crossworld_portal_action");
                } catch (Throwable ignored) {
                }
                return "";
            }
            Object session = sessionClass.getMethod("session").invoke(null);
            if (session == null) return "";
            Object uuid = session.getClass().getMethod("minecraftUuid").invoke(session);
            // The session is used only if its Minecraft uuid matches this player, compared as
            // strings without regard to case.
            if (uuid == null || !player.getUUID().toString().equalsIgnoreCase(uuid.toString())) {
                return "";
            }
            Object token = session.getClass().getMethod("sessionToken").invoke(session);
            return token == null ? "" : token.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Picks the message in the same order backendAuthToken fails: missing URL first, then a
     * dedicated server without a key, otherwise the local session case.
     */
    private static String crossworldAuthMissingMessage(ServerPlayer player) {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        if (cfg.getBackendBaseUrl().isBlank()) return "Crossworld: Backend-URL fehlt.";
        if (player != null && player.getServer() != null && player.getServer().isDedicatedServer()) {
            return "Crossworld: Dieser Server braucht einen verifizierten VRRW Server-Key.";
        }
        return "Crossworld: Title-Online-Session ist noch nicht aktiv oder gehört nicht zu diesem Spieler. Bitte Online Mode synchronisieren; fremde Singleplayer-Hosts brauchen einen Server-Key.";
    }

    /**
     * A null or blank body parses as an empty object, which ok reads as failure. Text that is not
     * a JSON object becomes an object with ok false and the raw body as message, so msg shows what
     * the backend sent.
     */
    private static JsonObject parse(String body) {
        try { return JsonParser.parseString(body == null || body.isBlank() ? "{}" : body).getAsJsonObject(); }
        catch (Throwable t) { JsonObject bad = new JsonObject(); bad.addProperty("ok", false); bad.addProperty("message", body == null ? "" : body); return bad; }
    }

    /**
     * Missing or wrongly typed values give an empty object, so chained lookups such as relay
     * inside session never meet null.
     */
    private static JsonObject obj(JsonObject o, String key) {
        try { return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject(); } catch (Throwable ignored) { return new JsonObject(); }
    }

    private static JsonArray arr(JsonObject o, String key) {
        try { return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray(); } catch (Throwable ignored) { return new JsonArray(); }
    }

    /**
     * Success is accepted under either the ok or the success key; a missing key or a value that is
     * not boolean counts as failure.
     */
    private static boolean ok(JsonObject o) { try { return o != null && ((o.has("ok") && o.get("ok").getAsBoolean()) || (o.has("success") && o.get("success").getAsBoolean())); } catch (Throwable ignored) { return false; } }
    /**
     * Falls back from message to code, then to a fixed rejection text.
     */
    private static String msg(JsonObject o) { return str(o, "message", str(o, "code", "Backend hat abgelehnt")); }
    private static String str(JsonObject o, String key, String def) { try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def; } catch (Throwable ignored) { return def; } }
    private static int num(JsonObject o, String key, int def) { try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def; } catch (Throwable ignored) { return def; } }
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    /**
     * Walks to the innermost cause, so a CompletionException wrapping an IOException reports the
     * IOException's message, or its toString when the message is blank.
     */
    private static String clean(Throwable throwable) { Throwable x = throwable; while (x.getCause() != null) x = x.getCause(); return x.getMessage() == null || x.getMessage().isBlank() ? x.toString() : x.getMessage(); }

    /**
     * One item line keyed by source id, display name and type; only quantity can change after
     * construction.
     */
    private static final class DepositLine {
        final String sourceId;
        final String displayName;
        final String type;
        int quantity;
        DepositLine(String sourceId, String displayName, String type) { this.sourceId = sourceId; this.displayName = displayName; this.type = type; }
    }
}
