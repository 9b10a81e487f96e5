package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.miner.MinerCycleLadderFaceC2S;
import com.fenravan.iv.net.c2s.miner.MinerPacketGuard;
import com.fenravan.iv.world.entity.MinerEntity;

/**
 * Drives the "Toggle Ladder Side" button. Cycles the miner's selected ladder
 * face and syncs the miner back to the player.
 */
public class MinerCycleLadderFaceC2SHandler extends PacketHandlerBase<MinerCycleLadderFaceC2S> {

    @Override
    protected String getHandlerName() {
        return "MinerCycleLadderFaceC2S";
    }

    /**
     * Only accepts the packet if the miner is near the sending player.
     */
    @Override
    protected boolean validate(MinerCycleLadderFaceC2S msg) {
        // Rejects the packet unless the miner with this id is near the sender.
        MinerEntity miner = MinerPacketGuard.getNearbyMiner(player, msg.id());
        return miner != null;
    }

    @Override
    protected void execute(MinerCycleLadderFaceC2S msg) {
        // Looked up again because the miner can move away or vanish between validate and execute.
        // In that case nothing changes.
        MinerEntity miner = MinerPacketGuard.getNearbyMiner(player, msg.id());
        if (miner == null) {
            return;
        }
        miner.cycleLadderFace();

        // Immediate re-sync so the player sees the new ladder side.
        MinerPacketGuard.sendSync(player, miner);
    }
}
