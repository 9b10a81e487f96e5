/*
 * Checks that a player may open a police station's custody panel, builds the panel's entries and
 * sends them back in OpenCustodyPanelS2C. sendPanel first indexes this city's cases that await
 * owner confirmation by defendant, setting aside defendants with more than one such case. It then
 * lists each detainee held at the station with the case chosen for them. Finally it adds pending
 * defendants not yet listed. Each entry holds the actions allowed and the prison-day and fine
 * ranges taken from the guilty penalty of the law paragraph resolved for its case.
 */
package com.fenravan.iv.net.c2s.police;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.citycourt.CityLawParagraph;
import com.fenravan.iv.citycourt.CityPenalty;
import com.fenravan.iv.citycourt.CustodyAction;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.net.s2c.police.OpenCustodyPanelS2C;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenCustodyPanelC2S(BlockPos stationPos) implements CustomPacketPayload {
    public static final Type<OpenCustodyPanelC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_custody_panel_request"));

    /**
     * Only the station position is carried.
     */
    public static final StreamCodec<ByteBuf, OpenCustodyPanelC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenCustodyPanelC2S::stationPos,
            OpenCustodyPanelC2S::new);

    @Override
    public Type<OpenCustodyPanelC2S> type() {
        return TYPE;
    }

    public static void handle(OpenCustodyPanelC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The panel is built only when the authority check passes; that check sends its own
            // refusal messages.
            if (ctx.player() instanceof ServerPlayer player && requireStationAuthority(player, msg.stationPos())) {
                sendPanel(player, msg.stationPos());
            }
        });
    }

    /**
     * The distance check runs before the permission check, so even level-2 players are refused
     * beyond 12 blocks. A null position returns false without any message.
     */
    public static boolean requireStationAuthority(ServerPlayer player, BlockPos stationPos) {
        if (stationPos == null) return false;

        if (player.distanceToSqr(stationPos.getX() + 0.5, stationPos.getY() + 0.5, stationPos.getZ() + 0.5) > 12 * 12) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.too_far")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        if (player.hasPermissions(2)) return true;

        // Authority comes from the owner of the city resolved at the station's position. When no
        // city is resolved there, only level-2 players pass.
        UUID officialCityOwner = CityJurisdiction.resolveCityOwnerAt(stationPos);
        if (officialCityOwner != null && officialCityOwner.equals(player.getUUID())) return true;

        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.not_owner")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    public static void sendPanel(ServerPlayer player, BlockPos stationPos) {
        ServerLevel level = player.serverLevel();
        CityCourtManager courtManager = CityCourtManager.get(level);
        CityLawBookManager books = CityLawBookManager.get(level);
        UUID cityOwner = CityJurisdiction.resolveCityOwnerAt(stationPos);
        List<OpenCustodyPanelS2C.CustodyEntry> entries = new ArrayList<>();
        // Tracks defendants already given an entry, so the second loop does not list a detainee
        // twice.
        Set<UUID> included = new HashSet<>();

        // Defendants with more than one pending case of this city are not matched to any of them.
        Map<UUID, CityCourtCase> uniquePending = new HashMap<>();
        Set<UUID> ambiguous = new HashSet<>();
        // For example, if defendant A has two pending cases, the first putIfAbsent stores one and
        // the second returns it, so A is marked ambiguous. A stays in uniquePending but is skipped
        // in both later loops.
        for (CityCourtCase candidate : courtManager.getAwaitingOwnerConfirmationCases()) {
            UUID defendant = candidate.getDefendantUUID();
            if (defendant == null || !belongsToCity(candidate, cityOwner)) continue;
            if (uniquePending.putIfAbsent(defendant, candidate) != null) ambiguous.add(defendant);
        }

        // Detainees without prison data are left out.
        for (UUID detainee : PlayerPrisonHandler.getDetaineesAt(level, stationPos)) {
            PlayerPrisonHandler.PrisonData prisonData = PlayerPrisonHandler.getPrisonData(detainee);
            if (prisonData == null) continue;
            CityCourtCase linkedCase = prisonData.caseId != null
                    ? courtManager.getCase(prisonData.caseId)
                    : null;
            // Prefers the detainee's linked case when it awaits confirmation and belongs to this
            // city. Otherwise it uses the defendant's single pending case, or none if the
            // defendant is ambiguous.
            CityCourtCase pendingCase = linkedCase != null
                    && linkedCase.isAwaitingOwnerConfirmation()
                    && belongsToCity(linkedCase, cityOwner)
                    ? linkedCase
                    : ambiguous.contains(detainee) ? null : uniquePending.get(detainee);
            // Without a pending case, the linked case still supplies labels and ranges, with
            // confirming false.
            CityCourtCase courtCase = pendingCase != null ? pendingCase : linkedCase;
            included.add(detainee);
            // Detainees with no case at all get an entry with no actions and an empty case id.
            if (courtCase == null) {
                entries.add(minimalEntry(level, detainee, prisonData));
                continue;
            }

            CityLawParagraph paragraph = books.resolveForCase(courtCase, cityOwner);
            CityPenalty guiltyPenalty = paragraph != null ? paragraph.penaltyFor(true) : null;
            // When confirming, the day range becomes 0 to the pending prison days. Otherwise it
            // comes from the guilty penalty, or is 1 to 1 when there is none. Remaining time is
            // clamped at zero, so a sentence ending at game time 24000 shows 0 at time 30000.
            boolean confirming = pendingCase != null;
            entries.add(new OpenCustodyPanelS2C.CustodyEntry(
                    detainee.toString(),
                    courtCase.getDefendantName() == null ? detainee.toString().substring(0, 8) : courtCase.getDefendantName(),
                    courtCase.getCaseId().toString(),
                    chargeLabel(courtCase, paragraph),
                    countPriorConvictions(courtManager, detainee, courtCase.getCaseId()),
                    Math.max(0L, prisonData.sentenceEndTime - level.getGameTime()),
                    CustodyAction.TO_TRIAL.isAllowed(paragraph, guiltyPenalty),
                    CustodyAction.IMPRISON_NOW.isAllowed(paragraph, guiltyPenalty),
                    CustodyAction.FINE_NOW.isAllowed(paragraph, guiltyPenalty),
                    CustodyAction.EXECUTE_NOW.isAllowed(paragraph, guiltyPenalty),
                    confirming ? 0 : (guiltyPenalty != null ? guiltyPenalty.effectiveMinPrisonDays() : 1),
                    confirming ? courtCase.getPendingPrisonDays() : (guiltyPenalty != null ? guiltyPenalty.effectiveMaxPrisonDays() : 1),
                    guiltyPenalty != null ? guiltyPenalty.effectiveMinFine() : 0L,
                    guiltyPenalty != null ? guiltyPenalty.effectiveMaxFine() : 0L,
                    guiltyPenalty != null && guiltyPenalty.getMode() == CityPenalty.PenaltyMode.FIXED,
                    confirming, confirming ? verdictLabel(courtCase) : ""));
        }

        // Adds defendants whose pending case belongs to this city but who are not detained at this
        // station. Their entries allow no actions, have a minimum of 0 days, and are always marked
        // as confirming.
        for (Map.Entry<UUID, CityCourtCase> pending : uniquePending.entrySet()) {
            UUID defendant = pending.getKey();
            CityCourtCase courtCase = pending.getValue();
            if (included.contains(defendant) || ambiguous.contains(defendant)) continue;
            CityLawParagraph paragraph = books.resolveForCase(courtCase, cityOwner);
            CityPenalty guiltyPenalty = paragraph != null ? paragraph.penaltyFor(true) : null;
            PlayerPrisonHandler.PrisonData prisonData = PlayerPrisonHandler.getPrisonData(defendant);
            // A defendant with no prison data shows 0 remaining time.
            long remaining = prisonData != null ? Math.max(0L, prisonData.sentenceEndTime - level.getGameTime()) : 0L;
            entries.add(new OpenCustodyPanelS2C.CustodyEntry(
                    defendant.toString(),
                    courtCase.getDefendantName() == null ? defendant.toString().substring(0, 8) : courtCase.getDefendantName(),
                    courtCase.getCaseId().toString(), chargeLabel(courtCase, paragraph),
                    countPriorConvictions(courtManager, defendant, courtCase.getCaseId()), remaining,
                    false, false, false, false, 0,
                    courtCase.getPendingPrisonDays(), guiltyPenalty != null ? guiltyPenalty.effectiveMinFine() : 0L,
                    guiltyPenalty != null ? guiltyPenalty.effectiveMaxFine() : 0L,
                    guiltyPenalty != null && guiltyPenalty.getMode() == CityPenalty.PenaltyMode.FIXED,
                    true, verdictLabel(courtCase)));
            included.add(defendant);
        }

        PacketDistributor.sendToPlayer(player, new OpenCustodyPanelS2C(
                stationPos, resolveCityName(cityOwner, player), entries));
    }

    private static OpenCustodyPanelS2C.CustodyEntry minimalEntry(ServerLevel level, UUID detainee,
                                                                 PlayerPrisonHandler.PrisonData prisonData) {
        // The name comes from the online player's profile. When the player is offline it is the
        // first 8 characters of the UUID string.
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(detainee);
        return new OpenCustodyPanelS2C.CustodyEntry(
                detainee.toString(), online != null ? online.getGameProfile().getName() : detainee.toString().substring(0, 8),
                "", Component.translatable("message.intelligentvillagers.custody.no_case").getString(), 0,
                Math.max(0L, prisonData.sentenceEndTime - level.getGameTime()),
                false, false, false, false, 0, 0, 0L, 0L, false, false, "");
    }

    /**
     * Uses the paragraph's label first, then a non-blank stored charge label, then the crime
     * type's display name, otherwise an empty string.
     */
    private static String chargeLabel(CityCourtCase courtCase, CityLawParagraph paragraph) {
        if (paragraph != null) return paragraph.getFormattedLabel();
        if (courtCase.getChargeLabel() != null && !courtCase.getChargeLabel().isBlank()) return courtCase.getChargeLabel();
        return courtCase.getCrimeType() != null ? courtCase.getCrimeType().getDisplayName() : "";
    }

    /**
     * For example, pending 3 days, a 50 fine and a death sentence give "<verdict> 3d 50$
     * +Todesstrafe". Zero or negative amounts are omitted.
     */
    private static String verdictLabel(CityCourtCase courtCase) {
        StringBuilder value = new StringBuilder(courtCase.getVerdict().getDisplayName());
        if (courtCase.getPendingPrisonDays() > 0) value.append(' ').append(courtCase.getPendingPrisonDays()).append('d');
        if (courtCase.getPendingFine() > 0) value.append(' ').append(courtCase.getPendingFine()).append('$');
        if (courtCase.isPendingDeath()) value.append(" +Todesstrafe");
        return value.toString();
    }

    /**
     * Uses the case's stored city owner. If that is null and a non-zero packed court position
     * exists, the owner is resolved at that position instead. A null cityOwner always yields
     * false, so at a station outside any city no pending case matches.
     */
    private static boolean belongsToCity(CityCourtCase courtCase, UUID cityOwner) {
        if (courtCase == null || cityOwner == null) return false;
        UUID caseOwner = courtCase.getCityOwnerUUID();
        if (caseOwner == null && courtCase.getCourtPos() != 0) {
            caseOwner = CityJurisdiction.resolveCityOwnerAt(BlockPos.of(courtCase.getCourtPos()));
        }
        return cityOwner.equals(caseOwner);
    }

    /**
     * Counts the defendant's GUILTY verdicts, excluding the case currently shown.
     */
    private static int countPriorConvictions(CityCourtManager manager, UUID defendant, UUID currentCase) {
        int count = 0;
        for (CityCourtCase prior : manager.getCasesForDefendant(defendant)) {
            if (!prior.getCaseId().equals(currentCase) && prior.getVerdict() == CityCourtCase.Verdict.GUILTY) count++;
        }
        return count;
    }

    /**
     * Looks up the name of the owner's city through DiplomacyManager. It falls back to the
     * requesting player's name when there is no owner or the owner has no city id.
     */
    private static String resolveCityName(UUID cityOwner, ServerPlayer fallbackPlayer) {
        if (cityOwner != null) {
            UUID cityId = DiplomacyManager.getPlayerCityId(cityOwner);
            if (cityId != null) {
                return DiplomacyManager.getCityName(cityId);
            }
        }
        return fallbackPlayer.getName().getString();
    }
}
