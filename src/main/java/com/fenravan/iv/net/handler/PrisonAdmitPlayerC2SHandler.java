/*
 * Queues an online player for admission to a prison block, at the request of a player standing
 * near it. Checks run in a fixed order on the server thread: a valid prison block within 12
 * blocks, a free cell, a target found by name, and either a warrant or an open prison sentence.
 * After that come the sender's authority, the target being within 16 blocks in the same level, and
 * an actual sentence whose venue dimension and jurisdiction match the prison. On success,
 * CustodyTransferService queues the transfer, and the sentence does not begin here. The sender's
 * warrant list is then synced.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.city.CityResidencyUtil;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtVenue;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.prison.PlayerWarrantListSyncS2C;
import com.fenravan.iv.net.c2s.prison.PrisonAdmitPlayerC2S;
import com.fenravan.iv.prison.CustodyRules;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler: Queues an online player for admission into the prison.
 */
public class PrisonAdmitPlayerC2SHandler {
	
	/**
	 * Used as the number of ticks in one sentence day. 24000 ticks is one full Minecraft day.
	 */
	private static final int TICKS_PER_THREAT = 24000;

	public static void handlePacket(PrisonAdmitPlayerC2S packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (!(contextPlayer instanceof ServerPlayer sender)) {
				return;
			}
			Level currentLevel = sender.level();
			if (!(currentLevel instanceof ServerLevel serverLevel)) {
				return;
			}

			BlockPos pos = packet.prisonPos();
			BlockEntity blockEntity = serverLevel.getBlockEntity(pos);

			if (!(blockEntity instanceof PrisonBlockEntity prison)) {
				sender.sendSystemMessage(Component.literal("§c[Gefängnis] Kein gültiger Kontrollblock."));
				return;
			}
			// 144.0 is 12 squared, so the sender must stand within 12 blocks of the centre of the
			// prison block.
			if (sender.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 144.0) {
				sender.sendSystemMessage(Component.literal("§c[Gefängnis] Du musst nahe am Gefängnis stehen."));
				return;
			}
			if (!prison.hasSpace()) {
				sender.sendSystemMessage(Component.literal("§c[Gefängnis] Keine freien Zellen verfügbar."));
				return;
			}

			// The lookup searches every online player on the server, not just this level. That is
			// why the target's level is checked again further down.
			ServerPlayer target = serverLevel.getServer().getPlayerList().getPlayerByName(packet.playerName());
			if (target == null) {
				sender.sendSystemMessage(Component.literal("§c[Gefängnis] Spieler \"" + packet.playerName() + "\" nicht gefunden oder offline."));
				return;
			}

			CrimeManager crimeManager = CrimeManager.get(serverLevel);
			target.getId();
			CourtManager courtManager = CourtManager.get(serverLevel);
			CourtCase sentenceCase = findOpenPrisonSentence(courtManager, target.getUUID());
			CrimeManager.PlayerWarrant playerWarrant = crimeManager.getPlayerWarrant(target.getUUID());

			// Either a warrant or an open sentence passes this check. A target with only a warrant
			// gets the later "warrant alone is not a sentence" reply, but only after the authority
			// and presence checks.
			if (!crimeManager.hasArrestWarrantByUUID(target.getUUID()) && sentenceCase == null) {
				sender.sendSystemMessage(Component.literal("§c[Gefängnis] " + target.getName().getString() + " hat keinen aktiven Haftbefehl."));
				return;
			}
			if (!canAdmitPlayer(sender, target, sentenceCase, playerWarrant, prison, serverLevel)) {
				sender.sendSystemMessage(Component.literal("§c[Gefängnis] Du hast keine Berechtigung, diesen Spieler einzuweisen."));
				return;
			}

			// Player must be NEARBY to be admitted (safety check)
			if (target.serverLevel() != serverLevel || target.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 256.0) {
				sender.sendSystemMessage(Component.literal("Der Spieler muss zur Aufnahme im selben Gefängnis anwesend sein."));
				return;
			}

			// The sender's authority and the target's presence are checked first, so this reply
			// only goes to a sender who could otherwise admit the target.
			if (sentenceCase == null) {
				sender.sendSystemMessage(Component.literal("Ein Haftbefehl allein ist kein Hafturteil. Gewahrsam und Stadturteil über das Polizeipult bearbeiten."));
				return;
			}

			Sentence sentence = sentenceCase.getSentence();
			CourtVenue venue = sentenceCase.getVenue();
			// The venue's dimension string must equal this level's dimension id. A sentence handed
			// down in another dimension cannot be served here.
			if (venue == null || !venue.dimension().equals(serverLevel.dimension().location().toString())) {
				sender.sendSystemMessage(Component.literal("Das Urteil gehört zu einer anderen Dimension oder hat keinen Gerichtsort."));
				return;
			}
			// Alliance cases have no city owner. City cases use the owner that CourtAccess finds
			// at the venue position.
			UUID caseOwner = sentenceCase.isAllianceCase() ? null : CourtAccess.cityOwner(serverLevel, BlockPos.of(venue.position()));
			// A prison counts as an alliance facility when its facility kind is "alliance_prison".
			// The case's alliance or city owner must match the prison's alliance or owner.
			if (!CustodyRules.sameJurisdiction("alliance_prison".equals(prison.getFacilityKind()),
					prison.getFacilityAlliance(), prison.getOwnerUUID(),
					sentenceCase.isAllianceCase() ? sentenceCase.getAllianceId() : null, caseOwner)) {
				sender.sendSystemMessage(Component.literal("Dieses Gefängnis gehört nicht zur zuständigen Allianz."));
				return;
			}
			// A sentence that already has an end time uses the ticks left at the current game
			// time. Otherwise it is days times 24000; for example, 3 days gives 72000. The long
			// cast prevents int overflow on long sentences.
			long ticks = sentence.getPrisonEndTime() > 0
					? sentence.getRemainingPrisonTicks(serverLevel.getGameTime())
					: sentence.getPrisonDays() * (long) TICKS_PER_THREAT;
			boolean queued = CustodyTransferService.enqueue(serverLevel, sentenceCase.getCaseId(), target.getUUID(), true,
					target.getName().getString(), pos, pos, caseOwner,
					sentenceCase.isAllianceCase() ? sentenceCase.getAllianceId() : null, ticks,
					sentence.getFormattedDescription(), 100);
			// A false result from enqueue only produces the short failure text, with no reason
			// given.
			sender.sendSystemMessage(Component.literal(queued
					? "Aufnahme vorgemerkt. Erst nach Zellprüfung und Übergabe beginnt die Haft."
					: "Aufnahme nicht vorgemerkt."));
			// The warrant list is synced to the sender whether or not the queueing succeeded.
			PlayerWarrantListSyncS2C.sendTo(sender, serverLevel);
		});
	}

	/**
	 * Returns the first active case in getActiveCases order where the player is the defendant and
	 * the case has a prison sentence that is PENDING or ACTIVE. If none match it returns null.
	 */
	private static CourtCase findOpenPrisonSentence(CourtManager courtManager, UUID defendantId) {
		for (CourtCase courtCase : courtManager.getActiveCases()) {
			if (!defendantId.equals(courtCase.getDefendantId()) || !courtCase.hasSentence()) continue;
			Sentence sentence = courtCase.getSentence();
			if (sentence == null || !sentence.hasPrisonSentence()) continue;
			Sentence.SentenceStatus status = sentence.getStatus();
			if (status == Sentence.SentenceStatus.PENDING || status == Sentence.SentenceStatus.ACTIVE) {
				return courtCase;
			}
		}
		return null;
	}

	private static boolean canAdmitPlayer(ServerPlayer sender, ServerPlayer target, CourtCase sentenceCase,
			CrimeManager.PlayerWarrant playerWarrant, PrisonBlockEntity prison, ServerLevel level) {
		// Permission level 2 or higher bypasses both the alliance and the city checks. The
		// alliance path is tried before the city path.
		if (sender.hasPermissions(2)) {
			return true;
		}
		if (hasAllianceAdmissionAuthority(sender, target, sentenceCase, playerWarrant)) {
			return true;
		}
		return hasCityAdmissionAuthority(sender, target, sentenceCase, playerWarrant, prison, level);
	}

	/**
	 * The sender needs an alliance and a law-enforcement rank in it. For an alliance case, only
	 * that alliance may admit. Otherwise the sender's alliance must be the warrant issuer's
	 * alliance or the target's alliance.
	 */
	private static boolean hasAllianceAdmissionAuthority(ServerPlayer sender, ServerPlayer target,
			CourtCase sentenceCase, CrimeManager.PlayerWarrant playerWarrant) {
		AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
		AllianceManager.Alliance senderAlliance = allianceManager.getAlliance(sender.getUUID());
		if (senderAlliance == null) {
			return false;
		}

		AllianceRank rank = senderAlliance.getMemberRank(sender.getUUID());
		if (!isLawEnforcement(rank)) {
			return false;
		}

		UUID senderAllianceId = senderAlliance.getId();
		if (sentenceCase != null && sentenceCase.isAllianceCase()) {
			return senderAllianceId.equals(sentenceCase.getAllianceId());
		}

		if (playerWarrant != null && playerWarrant.issuerUuid() != null) {
			UUID issuerAllianceId = allianceManager.getAllianceId(playerWarrant.issuerUuid());
			if (senderAllianceId.equals(issuerAllianceId)) {
				return true;
			}
		}

		UUID targetAllianceId = allianceManager.getAllianceId(target.getUUID());
		return senderAllianceId.equals(targetAllianceId);
	}

	/**
	 * Alliance cases are never handled through city authority. The sender must match the prison's
	 * town owner when one is known, and the target must pass CityResidencyUtil.isResidentOf
	 * against the sender. The warrant must have no issuer or have been issued by the sender.
	 */
	private static boolean hasCityAdmissionAuthority(ServerPlayer sender, ServerPlayer target,
			CourtCase sentenceCase, CrimeManager.PlayerWarrant playerWarrant, PrisonBlockEntity prison, ServerLevel level) {
		if (sentenceCase != null && sentenceCase.isAllianceCase()) {
			return false; // Not our case, can't touch it
		}

		UUID linkedTownOwner = getLinkedTownOwner(level, prison);
		if (linkedTownOwner != null && !linkedTownOwner.equals(sender.getUUID())) {
			return false;
		}

		if (!CityResidencyUtil.isResidentOf(target.getUUID(), sender.getUUID())) {
			return false;
		}

		return playerWarrant == null || playerWarrant.issuerUuid() == null || playerWarrant.issuerUuid().equals(sender.getUUID());
	}


	/**
	 * Only these four ranks count as law enforcement; every other rank is refused.
	 */
	private static boolean isLawEnforcement(AllianceRank rank) {
		return rank == AllianceRank.KING || rank == AllianceRank.LANDSHERR || rank == AllianceRank.POLICE || rank == AllianceRank.JUDGE;
	}

	/**
	 * The prison's own owner UUID takes priority. If it has none, the owner of the chunk holding a
	 * linked town hall is used. Null means no owner restriction applies in the caller.
	 */
	private static UUID getLinkedTownOwner(ServerLevel level, PrisonBlockEntity prison) {
		if (prison.getOwnerUUID() != null) {
			return prison.getOwnerUUID();
		}

		BlockPos townHallPos = prison.getLinkedTownHallPos();
		if (townHallPos == null) {
			return null;
		}

		// A linked position that no longer holds a town hall gives no owner, instead of the owner
		// of whatever chunk is there now.
		if (!(level.getBlockEntity(townHallPos) instanceof TownHallBlockEntity)) {
			return null;
		}

		return ChunkOwnership.getChunkOwner(new ChunkPos(townHallPos));
	}
}
