/*
 * Moves an already-sentenced prisoner from their current detention site to a nearby prison by
 * queuing a custody transfer. The handler resolves the named online player and reads their
 * detention record from PlayerPrisonHandler. It requires the issuer to be within 16 blocks of that
 * facility and to hold authority over the prisoner. It then finds the nearest prison within 64
 * blocks, requires authority over it and a free cell, and requires the prisoner on site and a
 * court case with a confirmed, positive sentence. Only then does it call
 * CustodyTransferService.enqueue; each failed check ends the handler with a message.
 */
package com.fenravan.iv.net.c2s.prison;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PrisonTransferC2S(String targetPlayerName) implements CustomPacketPayload {
    public static final Type<PrisonTransferC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "prison_transfer")
    );

    /**
     * Only the name is on the wire, and readUtf without an argument applies FriendlyByteBuf's
     * default maximum length.
     */
    public static final StreamCodec<FriendlyByteBuf, PrisonTransferC2S> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeUtf(pkt.targetPlayerName),
            buf -> new PrisonTransferC2S(buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PrisonTransferC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }

            String targetName = msg.targetPlayerName();
            if (targetName == null || targetName.isBlank()) {
                return;
            }

            // Only online players are searched, so an offline prisoner cannot be named here.
            ServerPlayer target = player.server.getPlayerList().getPlayerByName(targetName);
            if (target == null) {
                player.displayClientMessage(Component.literal("§cSpieler '" + targetName + "' nicht gefunden."), false);
                return;
            }

            ServerLevel serverLevel = player.serverLevel();
            PlayerPrisonHandler.PrisonData detention = PlayerPrisonHandler.getPrisonData(target.getUUID());
            // The facility must exist and belong to the issuer's current dimension, because the
            // distance checks below compare positions within this level.
            if (detention == null || detention.facilityPos == null || !detention.isInDimension(serverLevel)) {
                player.displayClientMessage(Component.literal("§cDer Spieler befindet sich nicht in registriertem Gewahrsam."), false);
                return;
            }
            // 256.0 is 16 squared, so the issuer must be within 16 blocks of the facility's
            // centre.
            if (player.distanceToSqr(detention.facilityPos.getX() + 0.5, detention.facilityPos.getY() + 0.5, detention.facilityPos.getZ() + 0.5) > 256.0) {
                player.displayClientMessage(Component.literal("§cKeine Berechtigung für diesen Gefangenentransfer."), false);
                return;
            }
            if (!hasTransferAuthority(player, target, detention.facilityPos)) {
                player.displayClientMessage(Component.literal("§cKeine Berechtigung für diesen Gefangenentransfer."), false);
                return;
            }

            // Find nearby prison for destination.
            PrisonBlockEntity prisonBE = PrisonBlockEntity.findNearestLoaded(serverLevel, detention.facilityPos, 64);
            if (prisonBE == null) {
                player.displayClientMessage(Component.literal("§cKein Gefängnis in der Nähe gefunden."), false);
                return;
            }
            // The destination prison must belong to this player, unless the player is an operator.
            if (!hasDestinationAuthority(player, prisonBE)) {
                player.displayClientMessage(Component.literal("§cKeine Berechtigung für das Zielgefängnis."), false);
                return;
            }

            if (!prisonBE.hasSpace()) {
                player.displayClientMessage(Component.literal("§cKeine freie Gefängniszelle."), false);
                return;
            }

            // The prisoner faces the same 16-block limit around the facility and must be in the
            // issuer's level; a prisoner who moved away or changed dimension is refused.
            if (target.serverLevel() != serverLevel || target.blockPosition().distSqr(detention.facilityPos) > 256.0) {
                player.sendSystemMessage(Component.literal("Der Insasse muss vor Ort in derselben Dimension sein."));
                return;
            }
            CityCourtCase city = CityCourtManager.get(serverLevel).getCase(detention.caseId);
            // The case must exist, no longer await owner confirmation, and carry a positive
            // sentence, so plain custody without a sentence cannot be transferred.
            if (city == null || city.isAwaitingOwnerConfirmation() || city.getSentenceTicks() <= 0) {
                player.sendSystemMessage(Component.literal("Keine rechtskräftige Haftstrafe zur Überstellung. Gewahrsam ist kein Hafturteil."));
                return;
            }
            // The sentence length, city owner and crime description come from the court case, and
            // the destination is the prison found above. The result only reports whether the
            // service accepted the request.
            boolean queued = CustodyTransferService.enqueue(serverLevel, city.getCaseId(),
                    target.getUUID(), true, target.getName().getString(), detention.facilityPos,
                    prisonBE.getBlockPos(), city.getCityOwnerUUID(), null,
                    city.getSentenceTicks(), city.getCrimeDescription(), 300);
            player.sendSystemMessage(Component.literal(queued
                    ? "Überstellung vorgemerkt; die Zellaufnahme folgt nach der Übergabe."
                    : "Überstellung nicht bestätigt."));
        });
    }

    /**
     * Authority over the prisoner comes from operator level 2, from being the city owner at the
     * facility, or from holding KING, LANDSHERR, POLICE or JUDGE rank in the prisoner's alliance.
     * The alliance is matched against the target, while CancelPlayerWarrantC2S matches it against
     * the warrant issuer and accepts PROSECUTOR instead of POLICE.
     */
    private static boolean hasTransferAuthority(ServerPlayer player, ServerPlayer target, BlockPos facilityPos) {
        if (player.hasPermissions(2)) {
            return true;
        }

        // A null city owner never equals the player's UUID, so unclaimed land falls through to the
        // alliance check.
        UUID cityOwner = CityJurisdiction.resolveCityOwnerAt(facilityPos);
        if (player.getUUID().equals(cityOwner)) {
            return true;
        }

        AllianceManager alliances = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance alliance = alliances.getAlliance(player.getUUID());
        if (alliance == null || !alliance.getId().equals(alliances.getAllianceId(target.getUUID()))) {
            return false;
        }

        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        return rank == AllianceRank.KING
                || rank == AllianceRank.LANDSHERR
                || rank == AllianceRank.POLICE
                || rank == AllianceRank.JUDGE;
    }

    /**
     * Operators pass. Otherwise the prison's stored owner, or failing that the city owner at its
     * position, must be the player, and a null owner fails.
     */
    private static boolean hasDestinationAuthority(ServerPlayer player, PrisonBlockEntity prison) {
        if (player.hasPermissions(2)) {
            return true;
        }
        UUID owner = prison.getOwnerUUID();
        if (owner == null) {
            owner = CityJurisdiction.resolveCityOwnerAt(prison.getBlockPos());
        }
        return player.getUUID().equals(owner);
    }
}
