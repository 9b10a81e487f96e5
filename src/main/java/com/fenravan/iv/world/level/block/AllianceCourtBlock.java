/*
 * Court furniture block that, on the server, either shows the hearing running at its venue or
 * sends the player a snapshot of their alliance's court. openScreen builds the snapshot from three
 * sources: the active alliance cases in CourtManager, the alliance members with their ranks, and
 * the alliance law book. It adds flags derived from the player's own rank. Member names are
 * resolved only from players currently online. The client receives everything in one
 * OpenAllianceCourtScreenS2C packet, and the block itself keeps no state.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtHearing;
import com.fenravan.iv.court.hearing.CourtHearingService;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Allianzgericht - zeigt die laufende Verhandlung oder öffnet den Gerichts-Screen der Allianz
 * des Spielers: ihre Fälle, ihre Richter und Staatsanwälte und ihr Gesetzbuch.
 */
public class AllianceCourtBlock extends DecorationBlock {

    public AllianceCourtBlock(BlockBehaviour.Properties properties) {
        // Covers the full block footprint, 14/16 of a block high.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server looks up hearings and sends packets. The client just returns success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // A running hearing at this venue takes priority over the court screen.
            CourtHearing hearing = CourtHearingStore.get(serverPlayer.serverLevel())
                    .at(CourtAccess.venue(serverPlayer.serverLevel(), pos));
            if (hearing != null) {
                CourtHearingService.send(serverPlayer, hearing, true);
            } else {
                openScreen(serverPlayer, pos);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Öffnet den Allianzgerichts-Screen; Spieler ohne Allianz bekommen nur einen Hinweis.
     */
    private void openScreen(ServerPlayer player, BlockPos pos) {
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
        // A player without an alliance gets this chat message and no packet.
        if (alliance == null) {
            player.sendSystemMessage(Component.literal("§c[Allianzgericht] Du bist in keiner Allianz."));
            return;
        }
        ServerLevel level = player.serverLevel();

        // Offene Fälle dieser Allianz, neueste zuerst, max. 32
        List<OpenAllianceCourtScreenS2C.CaseData> cases = new ArrayList<>();
        // Keeps only this alliance's alliance cases, sorts them newest filed first and takes at
        // most 32. With 40 matching cases, the 8 oldest are left out.
        for (CourtCase c : CourtManager.get(level).getActiveCases().stream()
                .filter(c -> c.isAllianceCase() && alliance.getId().equals(c.getAllianceId()))
                .sorted(Comparator.comparingLong(CourtCase::getFiledTime).reversed())
                .limit(32)
                .toList()) {
            // Ids and enums are sent as strings, via toString and name(), together with the filed
            // time and the arrest-warrant flag.
            cases.add(new OpenAllianceCourtScreenS2C.CaseData(c.getCaseId().toString(), c.getPlaintiffName(),
                    c.getDefendantName(), c.getCaseType().name(), c.getStatus().name(), c.getFiledTime(),
                    c.hasArrestWarrant()));
        }

        // Mitglieder mit Rang; König, Richter und Staatsanwälte sind die Amtsträger des Gerichts
        List<OpenAllianceCourtScreenS2C.RoleHolderData> holders = new ArrayList<>();
        List<OpenAllianceCourtScreenS2C.AllianceMemberData> members = new ArrayList<>();
        // Every member goes into members. KING, JUDGE and PROSECUTOR members are also added to
        // holders, so a judge appears in both lists.
        for (UUID member : alliance.getMembers()) {
            // Every member must have a rank here, because rank.name() is called on it without a
            // check.
            AllianceRank rank = alliance.getMemberRank(member);
            // Members who are not online get "Unknown" (see getPlayerName).
            String name = getPlayerName(level, member);
            members.add(new OpenAllianceCourtScreenS2C.AllianceMemberData(member.toString(), name, rank.name()));
            if (rank == AllianceRank.KING || rank == AllianceRank.JUDGE || rank == AllianceRank.PROSECUTOR) {
                holders.add(new OpenAllianceCourtScreenS2C.RoleHolderData(member.toString(), name, rank.name()));
            }
        }

        List<OpenAllianceCourtScreenS2C.LawData> laws = new ArrayList<>();
        // Paragraphs are copied in the order the law book returns them, each with its prison, fine
        // and death permissions and the min/max bounds.
        for (LawParagraph p : alliance.getLawBook().getParagraphs()) {
            laws.add(new OpenAllianceCourtScreenS2C.LawData(p.getParagraphId().toString(), p.getParagraphNumber(),
                    p.getTitle(), p.getDescription(), p.allowsPrison(), p.getMinPrisonDays(), p.getMaxPrisonDays(),
                    p.allowsFine(), p.getMinFine(), p.getMaxFine(), p.allowsDeath()));
        }

        // The caller's own rank sets two flags: the first is true only for PROSECUTOR, the second
        // for JUDGE or KING. So a king gets the second flag but not the first.
        AllianceRank own = alliance.getMemberRank(player.getUUID());
        PacketDistributor.sendToPlayer(player, new OpenAllianceCourtScreenS2C(
                pos,
                cases,
                own == AllianceRank.PROSECUTOR,
                own == AllianceRank.JUDGE || own == AllianceRank.KING,
                alliance.getName(),
                holders,
                members,
                alliance.canChangeRanks(player.getUUID()),
                alliance.getLawBook().isEnabled(),
                laws));
    }

    /**
     * Holt den Spieler-Namen anhand der UUID.
     */
    private String getPlayerName(ServerLevel level, UUID uuid) {
        // Only the online player list is consulted, so any member who is offline comes back as
        // "Unknown".
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
        return player != null ? player.getName().getString() : "Unknown";
    }
}
