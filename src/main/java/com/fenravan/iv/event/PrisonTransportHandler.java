/*
 * Lets a player holding handcuffs or a baton move a handcuffed player by hitting them. When the
 * prisoner reaches the target cell, it hands them into prison custody, and it also drives the
 * periodic release of prisoners. onAttackEntity checks the held item and the handcuff data,
 * cancels the attack and pushes the target. When the target is within 3 blocks of its target cell,
 * deliverPrisonerToCell checks the prison and looks through the active court cases for an
 * enforceable prison sentence. It then queues a transfer with CustodyTransferService. dispatchTick
 * carries no subscriber annotation and runs only when something calls it with a
 * ServerTickEvent.Post.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.prison.HandcuffedPlayerManager;
import com.fenravan.iv.prison.PrisonCellManager;
import com.fenravan.iv.prison.PrisonGeometry;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Обрабатывает удар полицейского (или админа) по уже скованному игроку и
 * периодическое освобождение заключённых.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class PrisonTransportHandler {

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Work is done only on the logical server.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        if (!(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }

        // Проверяем, что атакующий держит наручники или дубинку
        if (attacker.level() instanceof ServerLevel level) {
            // Without handcuffs or a baton in the main hand, the attack goes through untouched as
            // an ordinary hit.
            if (!attacker.getMainHandItem().is((Item) ModItems.HANDCUFFS.get())
                    && !attacker.getMainHandItem().is((Item) ModItems.BATON.get())) {
                return;
            }

            HandcuffedPlayerManager manager = HandcuffedPlayerManager.get(level);
            // Перевести заключённого может только арестовавший или админ.
            HandcuffedPlayerManager.HandcuffData d = manager.getHandcuffData(target.getUUID());
            // With no handcuff data or no recorded arrester, anyone may push the prisoner.
            // Otherwise only the arrester, or a player with permission level 2, gets past this
            // check.
            if (d != null && d.arresterId != null && !d.arresterId.equals(attacker.getUUID())
                    && !attacker.hasPermissions(2)) {
                attacker.displayClientMessage(Component.literal("§cNur der verhaftende Beamte oder ein Admin kann den Gefangenen überstellen."), true);
                return;
            }
            if (manager.canPushPlayer(attacker, target)) {
                // Cancelling the event stops the hit from being handled as a normal attack, so the
                // push replaces the damage.
                event.setCanceled(true);
                manager.pushPlayer(attacker, target);

                // Если игрок достаточно близко к своей цели — передаём его в камеру.
                HandcuffedPlayerManager.HandcuffData data = manager.getHandcuffData(target.getUUID());
                if (data != null && data.targetCellPos != null) {
                    double distance = target.blockPosition().distSqr(data.targetCellPos);
                    // The distance is squared, so 9.0 means strictly under 3 blocks. Example: an
                    // offset of (2,0,2) gives 8 and delivers, while (3,0,0) gives 9 and does not.
                    if (distance < 9.0) { // ~3 блока
                        deliverPrisonerToCell(level, attacker, target, data);
                    }
                }
            }
        }
    }

    /**
     * Ставит передачу заключённого в тюрьму в очередь, если есть действующий приговор.
     */
    private static void deliverPrisonerToCell(ServerLevel level, ServerPlayer police,
                                               ServerPlayer prisoner, HandcuffedPlayerManager.HandcuffData data) {
        PrisonCellManager registry = PrisonCellManager.get(level);
        // Without a target prison id the lookup is skipped, and the next check returns.
        PrisonCellManager.PrisonData p = data.targetPrisonId == null ? null : registry.getPrison(data.targetPrisonId);
        // Returns without any message unless the prison exists in this dimension and is loaded
        // with a PrisonBlockEntity at its position. The prisoner must also be within 16 blocks,
        // since a squared distance above 256 fails.
        if (p == null || !p.dimension.equals(level.dimension())
                || !PrisonGeometry.loaded(level, p.prisonPos)
                || !(level.getBlockEntity(p.prisonPos) instanceof PrisonBlockEntity be)
                || prisoner.blockPosition().distSqr(p.prisonPos) > 16.0 * 16.0) {
            return;
        }

        // Проверяем, есть ли активный приговор
        boolean hasActiveSentence = false;
        // Scans the active cases for this defendant with an unfinished prison sentence. The first
        // case that passes the permission check is used, and the break ends the loop.
        for (CourtCase c : CourtManager.get(level).getActiveCases()) {
            if (prisoner.getUUID().equals(c.getDefendantId())
                    && c.hasSentence()
                    && c.getSentence().hasPrisonSentence()
                    && !c.isSentenceComplete()) {
                Sentence s = c.getSentence();
                // Для иска альянса тюрьма должна принадлежать этому альянсу;
                // для гос-иска — владелец тюрьмы или админ.
                boolean allowed = c.isAllianceCase()
                        ? (p.isAlliancePrison && Objects.equals(p.allianceId, c.getAllianceId()))
                        : (Objects.equals(be.getOwnerUUID(), police.getUUID()) || police.hasPermissions(2));
                // A case the officer may not enforce is skipped. If no case passes, the
                // no-enforceable-sentence message follows.
                if (!allowed) continue;
                hasActiveSentence = true;

                // Рассчитываем оставшееся время
                long remainingTicks;
                // A positive end time means the sentence already has an absolute end, so the ticks
                // left are measured against the current game time. Otherwise the full sentence is
                // counted at 24000 ticks per day, e.g. 3 days gives 72000 ticks.
                if (s.getPrisonEndTime() > 0L) {
                    remainingTicks = s.getRemainingPrisonTicks(level.getGameTime());
                } else {
                    remainingTicks = s.getPrisonDays() * 24000L;
                }

                // The prison position is passed twice. An alliance case sends no owner and the
                // alliance id, while a state case sends the prison owner and no alliance id.
                boolean queued = CustodyTransferService.enqueue(level, c.getCaseId(), prisoner.getUUID(), true,
                        prisoner.getName().getString(), p.prisonPos, p.prisonPos,
                        c.isAllianceCase() ? null : be.getOwnerUUID(),
                        c.isAllianceCase() ? c.getAllianceId() : null,
                        remainingTicks, s.getFormattedDescription(), 100);
                // The reply to the officer depends only on whether the queue accepted the
                // transfer.
                police.sendSystemMessage(Component.literal(queued
                        ? "Übergabe vorgemerkt; Aufnahme und Türverschluss folgen."
                        : "Aufnahme nicht bestätigt."));
                break;
            }
        }

        if (!hasActiveSentence) {
            police.sendSystemMessage(Component.literal("Kein vollstreckbares Hafturteil für diese Übergabe."));
        }
    }

    /**
     * Проверяет тюрьмы во всех измерениях и освобождает заключённых.
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        // Each tick, every loaded level first runs the cell manager's release check and then the
        // player prison release.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            PrisonCellManager cellManager = PrisonCellManager.get(level);
            cellManager.checkAndReleasePrisoners(level);
            PlayerPrisonHandler.checkAndReleasePlayers(level);
        }
    }
}
