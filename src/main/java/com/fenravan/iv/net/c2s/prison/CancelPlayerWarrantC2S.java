/*
 * Removes a player's arrest warrant when a client standing near a prison asks for it. The handler
 * checks the 12-block distance and that a PrisonBlockEntity sits at the given position. It then
 * looks up the current warrant and asks canCancel whether the issuer may lift it. On approval it
 * clears the warrant in CrimeManager and any court arrest warrants for the same target, then
 * resends the full warrant list to the issuer through PlayerWarrantListSyncS2C.
 */
package com.fenravan.iv.net.c2s.prison;

import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Hebt den Haftbefehl für einen Spieler auf.
 * Entfernt den Spieler aus der Wanted-Liste.
 */
public record CancelPlayerWarrantC2S(BlockPos prisonPos, UUID target) implements CustomPacketPayload {
    public static final Type<CancelPlayerWarrantC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cancel_player_warrant"));
    /**
     * Wire order is the prison position followed by the target UUID.
     */
    public static final StreamCodec<ByteBuf, CancelPlayerWarrantC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CancelPlayerWarrantC2S::prisonPos,
            UUIDUtil.STREAM_CODEC, CancelPlayerWarrantC2S::target,
            CancelPlayerWarrantC2S::new
    );

    public Type<CancelPlayerWarrantC2S> type() { return TYPE; }

    public static void handle(CancelPlayerWarrantC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer issuer)) return;
            ServerLevel level = issuer.serverLevel();

            // Distanz-Check
            if (issuer.distanceToSqr(msg.prisonPos.getX() + 0.5, msg.prisonPos.getY() + 0.5, msg.prisonPos.getZ() + 0.5) > 12 * 12) {
                issuer.sendSystemMessage(Component.literal("§cDu musst nahe am Gefängnis stehen."));
                return;
            }

            BlockEntity be = level.getBlockEntity(msg.prisonPos);
            if (!(be instanceof PrisonBlockEntity prison)) {
                issuer.sendSystemMessage(Component.literal("§cKein gültiger Gefängnis-Kontrollblock."));
                return;
            }

            CrimeManager cm = CrimeManager.get(level);
            // The lookup happens before the permission check because canCancel needs the warrant's
            // issuer; pw is null when no warrant exists, and canCancel handles that case.
            CrimeManager.PlayerWarrant pw = cm.getPlayerWarrant(msg.target);
            if (!canCancel(issuer, prison, pw)) {
                issuer.sendSystemMessage(Component.literal("§cDu darfst diesen Haftbefehl nicht aufheben."));
                return;
            }

            boolean removed = cm.clearWarrantByUUID(msg.target);
            // Court arrest warrants are cleared whether or not CrimeManager held an entry, so a
            // target listed only in CourtManager is still cleared.
            CourtManager.get(level).clearArrestWarrantsForTarget(msg.target);
            // The confirmation appears only when CrimeManager actually removed an entry; the list
            // sync below is sent either way.
            if (removed) {
                issuer.sendSystemMessage(Component.literal("§aHaftbefehl aufgehoben."));
            }
            PlayerWarrantListSyncS2C.sendTo(issuer, level);
        });
    }

    /**
     * Cancellation is granted in this order: operator permission level 2; the warrant's own
     * issuer; the prison owner (stored, or else the city owner at the prison's position) when the
     * warrant has no issuer or was issued by that owner; and last, a KING, LANDSHERR, PROSECUTOR
     * or JUDGE in the issuer's alliance. Example: a JUDGE in alliance A may cancel a warrant
     * issued by another member of A, but not one issued by a member of alliance B.
     */
    private static boolean canCancel(ServerPlayer player, PrisonBlockEntity prison, CrimeManager.PlayerWarrant warrant) {
        if (player.hasPermissions(2)) {
            return true;
        }
        if (warrant != null && player.getUUID().equals(warrant.issuerUuid())) {
            return true;
        }
        UUID prisonOwner = prison.getOwnerUUID();
        if (prisonOwner == null) {
            prisonOwner = CityJurisdiction.resolveCityOwnerAt(prison.getBlockPos());
        }
        // If prisonOwner is null, equals returns false, so an unowned prison grants nothing
        // through this branch.
        if (player.getUUID().equals(prisonOwner)
                && (warrant == null || warrant.issuerUuid() == null || prisonOwner.equals(warrant.issuerUuid()))) {
            return true;
        }
        // Without a known issuer there is no alliance to compare, so the alliance branch cannot
        // apply.
        if (warrant == null || warrant.issuerUuid() == null) {
            return false;
        }
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
        if (alliance == null || !alliance.getId().equals(DiplomacyManager.getAllianceManager().getAllianceId(warrant.issuerUuid()))) {
            return false;
        }
        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        return rank == AllianceRank.KING
                || rank == AllianceRank.LANDSHERR
                || rank == AllianceRank.PROSECUTOR
                || rank == AllianceRank.JUDGE;
    }
}
