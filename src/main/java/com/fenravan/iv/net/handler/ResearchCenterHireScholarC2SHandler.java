package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import net.minecraft.network.chat.Component;

/**
 * Server handler for
 * {@link com.fenravan.iv.net.c2s.researchcenter.ResearchCenterHireScholarC2S}.
 * Hires a new Scholar (scientist) for the research center, gated by the
 * center's researcher capacity. Delegates the actual hire to
 * {@link WorkerRecruitmentHelper#hireWorker}.
 *
 * Validation pipeline:
 *   - inRange: research center within 512 blocks of the player.
 *   - blockEntity: present and instanceof {@link ResearchCenterBlockEntity}.
 */
public class ResearchCenterHireScholarC2SHandler extends PacketHandlerBase<com.fenravan.iv.net.c2s.researchcenter.ResearchCenterHireScholarC2S> {

    @Override
    protected String getHandlerName() { return "ResearchCenterHireScholarC2S"; }

    @Override
    protected boolean validate(com.fenravan.iv.net.c2s.researchcenter.ResearchCenterHireScholarC2S msg) {
        return new com.fenravan.iv.validation.ValidationPipeline(player)
                .requireInRange(msg.researchCenterPos(), 512)
                .requireBlockEntity(msg.researchCenterPos(), com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(com.fenravan.iv.net.c2s.researchcenter.ResearchCenterHireScholarC2S msg) throws Exception {
        ResearchCenterBlockEntity researchCenter =
                (ResearchCenterBlockEntity) level.getBlockEntity(msg.researchCenterPos());
        // Guards against the block entity being removed after the pipeline's check.
        if (researchCenter == null) {
            MessageUtil.sendBlockNotFound(player);
            return;
        }

        int currentCount = researchCenter.getResearcherCount();
        int capacity = researchCenter.getResearcherCapacity();
        // Capacity is checked here, but the count itself is not raised here; any change to it is
        // left to hireWorker.
        if (currentCount >= capacity) {
            player.displayClientMessage(
                    Component.literal("§cMaximale Anzahl an Forschern erreicht! (" + capacity + ")"),
                    false
            );
            return;
        }

        // The null last argument is passed straight to hireWorker; its meaning is defined there.
        WorkerRecruitmentHelper.hireWorker(
                player,
                level,
                "scholar",
                msg.researchCenterPos(),
                null
        );
    }
}
