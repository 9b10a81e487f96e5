/*
 * Handles a client request, run on the server, to file a city court case and an arrest warrant
 * against a player. The codec sends the target UUID as a string and parses it back into a UUID
 * when decoding. The handler checks, in order, that the issuer stands near a loaded court block
 * and that the target is a resident. It then caps and cleans the free-text fields, files the case,
 * and reports a FILED event carrying that case. Finally it records the warrant in the crime
 * manager and sends chat messages to both players.
 */
package com.fenravan.iv.net.c2s.court;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.CityResidencyUtil;
import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.globalmarket.v65.CourtJusticeBridgeV65;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Wird vom Client gesendet, um fuer einen Stadtbewohner einen Haftbefehl
 * auszustellen.
 *
 * Ablauf:
 *  1. Server prueft ob der Aufrufer am Gerichts-Block steht (Distanz 8 BL).
 *  2. Server prueft via CityResidencyUtil.isResidentOf, ob die Ziel-Person
 *     in der Stadt des Aufrufers wohnt.
 *  3. Fall wird angelegt, FILED-Ereignis gemeldet und Haftbefehl im
 *     globalen CrimeManager eingetragen.
 */
public record IssueCityArrestWarrantC2S(
        BlockPos courtPos,
        UUID targetPlayerUUID,
        String crimeType,
        String crimeLocation
) implements CustomPacketPayload {

    /**
     * Payload id under the "intelligentvillagers" namespace; the same value must be registered on
     * client and server.
     */
    public static final Type<IssueCityArrestWarrantC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "issue_city_arrest_warrant"));

    /**
     * Each string is capped at 512 on the wire. The crime type and location are cut much shorter
     * later in the handler.
     */
    public static final StreamCodec<ByteBuf, IssueCityArrestWarrantC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, IssueCityArrestWarrantC2S::courtPos,
                    ByteBufCodecs.stringUtf8(512), p -> p.targetPlayerUUID.toString(),
                    ByteBufCodecs.stringUtf8(512), IssueCityArrestWarrantC2S::crimeType,
                    ByteBufCodecs.stringUtf8(512), IssueCityArrestWarrantC2S::crimeLocation,
                    IssueCityArrestWarrantC2S::createFromFields
            );

    private static IssueCityArrestWarrantC2S createFromFields(BlockPos pos, String uuidStr, String crime, String loc) {
        // UUID.fromString throws on a malformed string, so a bad UUID fails while decoding and
        // never reaches handle.
        return new IssueCityArrestWarrantC2S(pos, UUID.fromString(uuidStr), crime, loc);
    }

    @Override
    public Type<IssueCityArrestWarrantC2S> type() {
        return TYPE;
    }

    private static final int MAX_CRIME_TYPE_LEN = 32;
    private static final int MAX_CRIME_LOC_LEN = 64;

    /**
     * Null becomes an empty string. Text is cut to max characters, then section signs and line
     * breaks become spaces, so client text cannot add chat formatting or extra lines. Example with
     * max 4: "ab\ncd" is cut to "ab\nc", then becomes "ab c".
     */
    private static String capAndStrip(String s, int max) {
        if (s == null) return "";
        String t = s.length() > max ? s.substring(0, max) : s;
        return t.replace('§', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    public static void handle(IssueCityArrestWarrantC2S msg, IPayloadContext ctx) {
        // Work is queued onto the server thread because it reads the level, block entities and the
        // player list.
        ctx.enqueueWork(() -> {
                    var player = ctx.player();
                    // Senders that are not server players are dropped without a reply.
                    if (!(player instanceof ServerPlayer issuer)) return;
                    ServerLevel level = issuer.serverLevel();

                    // 0) Distanz-Check
                    if (issuer.distanceToSqr(msg.courtPos.getX() + 0.5,
                            msg.courtPos.getY() + 0.5,
                            msg.courtPos.getZ() + 0.5) > 64.0 // ≤ 8 bl
                            || !level.isLoaded(msg.courtPos) || !(level.getBlockEntity(msg.courtPos) instanceof CityCourtBlockEntity)) {
                        // The limit 64.0 is 8 squared, measured from the block centre. Because of
                        // short-circuiting, the block entity is only fetched once the position is
                        // known to be loaded. This one message covers three cases: too far, not
                        // loaded, or no court block.
                        issuer.sendSystemMessage(Component.literal("§cDu musst direkt am Stadtgericht stehen."));
                        return;
                    }

                    // 1) Resident-Check (Ziel muss in der selben Stadt sein wie der Aufrufer)
                    if (!CityResidencyUtil.isResidentOf(msg.targetPlayerUUID, issuer.getUUID())) {
                        // Rejecting here means no case, event or warrant is created.
                        issuer.sendSystemMessage(Component.literal("§cDer Spieler wohnt nicht in deiner Stadt."));
                        return;
                    }

                    // 2) Strings saeubern
                    String safeLocation = capAndStrip(msg.crimeLocation, MAX_CRIME_LOC_LEN);
                    // The crime type is cut to 32 characters before enum parsing. An empty result
                    // falls back to THEFT in parseCrimeType.
                    String safeCrimeType = capAndStrip(msg.crimeType, MAX_CRIME_TYPE_LEN);

                    // 3) Fall ausstellen
                    ServerPlayer target = level.getServer().getPlayerList().getPlayer(msg.targetPlayerUUID);
                    // An online target gives its profile name. Otherwise the first 8 characters of
                    // the UUID string are used, such as "123e4567" from "123e4567-e89b-...".
                    String targetName = target != null
                            ? target.getGameProfile().getName()
                            : msg.targetPlayerUUID.toString().substring(0, 8);

                    CityCourtCase.CrimeType type = parseCrimeType(safeCrimeType);
                    CityCourtManager mgr = CityCourtManager.get(level);
                    // The returned case feeds the FILED event and the case number in the
                    // confirmation, so it must be filed first.
                    CityCourtCase c = mgr.fileCaseAgainstPlayer(level,
                            msg.targetPlayerUUID, targetName, type, safeLocation, msg.courtPos);

                    // 4) Globales Crime-Log (Echo)
                    JsonObject meta = new JsonObject();
                    meta.addProperty("issuerUuid", issuer.getUUID().toString());
                    meta.addProperty("issuerName", issuer.getName().getString());
                    meta.addProperty("courtPos", msg.courtPos.asLong());
                    meta.addProperty("residentCase", true);
                    // The metadata marks this as a resident case and records who issued it and
                    // where.
                    CourtJusticeBridgeV65.submitCityCaseEvent(level, "FILED", c, meta);

                    CrimeManager cm = CrimeManager.get(level);
                    // This warrant is keyed by UUID, so it is recorded even when the target is
                    // offline. Its reason reads "<display name> @ <location>".
                    cm.issueArrestWarrantByUUID(msg.targetPlayerUUID, targetName,
                            type.getDisplayName() + " @ " + safeLocation,
                            issuer.getUUID());
                    if (target != null) {
                        // An online target also gets the player-object form of the warrant.
                        cm.issueArrestWarrant(target);
                    }

                    // 5) Bestaetigung
                    issuer.sendSystemMessage(Component.literal(
                            "§aHaftbefehl für §f" + targetName + "§a ausgestellt. Fall §7#"
                                    + c.getCaseId().toString().substring(0, 8)));
                    // Only an online target can be told directly.
                    if (target != null) {
                        target.sendSystemMessage(Component.literal(
                                "§cDer Stadtgericht-Besitzer hat einen Haftbefehl gegen dich erlassen: §7"
                                        + type.getDisplayName()));
                    }
                });
    }

    /**
     * Matching uppercases the input, so "theft" maps to THEFT. Null, empty or unknown names all
     * fall back to THEFT.
     */
    private static CityCourtCase.CrimeType parseCrimeType(String raw) {
        if (raw == null) return CityCourtCase.CrimeType.THEFT;
        try { return CityCourtCase.CrimeType.valueOf(raw.toUpperCase()); }
        catch (IllegalArgumentException e) { return CityCourtCase.CrimeType.THEFT; }
    }
}
