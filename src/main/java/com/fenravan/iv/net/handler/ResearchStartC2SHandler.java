/*
 * Checks a client's request to start a research at a research center, and on success charges its
 * costs and starts it. validate only requires the center to be within 512 blocks and to be a
 * ResearchCenterBlockEntity. execute then runs its checks in a fixed order: known id, not already
 * done, startable, researchers present, knowledge points, emeralds, chest items. Each failed check
 * sends one chat message and returns before anything is spent. Only a request that passes every
 * check pays its costs, starts the research and gets the completed-research sync.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Server handler for
 * {@link com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S}.
 * Starts a research at the given center, deducting knowledge points + emeralds
 * and verifying required items in the center's chest. Sends a
 * {@link com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C}
 * back to just this player.
 *
 * Validation pipeline:
 *   - inRange: research center within 512 blocks of the player.
 *   - blockEntity: present and instanceof {@link ResearchCenterBlockEntity}.
 */
public class ResearchStartC2SHandler extends PacketHandlerBase<com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S> {

    @Override
    protected String getHandlerName() { return "ResearchStartC2S"; }

    @Override
    protected boolean validate(com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S msg) {
        return new com.fenravan.iv.validation.ValidationPipeline(player)
                .requireInRange(msg.researchCenterPos(), 512)
                .requireBlockEntity(msg.researchCenterPos(), com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S msg) throws Exception {
        ResearchCenterBlockEntity researchCenter =
                (ResearchCenterBlockEntity) level.getBlockEntity(msg.researchCenterPos());
        // A missing block entity at execute time ends the request with the block-not-found message
        // and no further checks.
        if (researchCenter == null) {
            MessageUtil.sendBlockNotFound(player);
            return;
        }

        String researchId = msg.researchId();
        // The id comes from the client, so ids outside the known list are rejected before any cost
        // or prerequisite lookup.
        if (!com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.getAllResearchIds().contains(researchId)) {
            player.displayClientMessage(Component.translatable("message.intelligentvillagers.research.unknown", researchId), false);
            return;
        }
        if (researchCenter.isResearchCompleted(researchId)) {
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.already_completed"), false);
            return;
        }
        // When a prerequisite is defined, its message is shown whatever else blocked the start.
        // Otherwise the busy message appears only if a research is already running. In any other
        // case the request returns without a message.
        if (!researchCenter.canStartResearch(researchId)) {
            String prerequisite = com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.getResearchPrerequisite(researchId);
            if (prerequisite != null) {
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.prerequisite_missing", prerequisite), false);
            } else if (!researchCenter.getCurrentResearch().isEmpty()) {
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.already_researching"), false);
            }
            return;
        }
        // At least one researcher is needed. A count of zero or below blocks the start even when
        // every cost could be paid.
        if (researchCenter.getResearcherCount() <= 0) {
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.no_researchers"), false);
            return;
        }

        int kpCost = com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.getResearchCost(researchId);
        // A cost of 0 or less skips the check. For example, a cost of 50 with 30 points sends the
        // message with 50 and 30.
        if (kpCost > 0 && researchCenter.getKnowledgePoints() < kpCost) {
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.not_enough_kp", kpCost, researchCenter.getKnowledgePoints()), false);
            return;
        }

        int emeraldCost = com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.getResearchEmeraldCost(researchId);
        if (emeraldCost > 0 && !com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.hasEnoughEmeralds(player, researchId)) {
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.not_enough_emeralds", emeraldCost), false);
            return;
        }

        List<net.minecraft.world.item.ItemStack> requiredItems =
                com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.getRequiredResearchItems(researchId);
        // The message lists every required item, not only the missing ones. For example, two
        // stacks give "4x A, 2x B".
        if (!requiredItems.isEmpty() && !researchCenter.hasRequiredItemsInChest(researchId)) {
            StringBuilder missing = new StringBuilder();
            for (net.minecraft.world.item.ItemStack item : requiredItems) {
                if (!missing.isEmpty()) missing.append(", ");
                missing.append(item.getCount()).append("x ").append(item.getHoverName().getString());
            }
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.missing_items", missing.toString()), false);
            return;
        }

        // Deductions come only after all checks, so a rejected request costs nothing. Knowledge
        // points go first, then emeralds, then the research starts.
        if (kpCost > 0) researchCenter.spendKnowledgePoints(kpCost);
        if (emeraldCost > 0) {
            com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.deductEmeralds(player, researchId);
        }
        researchCenter.startResearch(researchId);

        // The display name is looked up through a translation key built by appending the research
        // id.
        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.research.start",
                Component.translatable("screen.intelligentvillagers.research." + researchId).getString()), false);

        // The sync carries the full completed-research list and goes only to the requesting
        // player.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C(researchCenter.getCompletedResearch())
        );
    }
}
