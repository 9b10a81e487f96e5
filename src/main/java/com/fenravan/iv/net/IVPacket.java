package com.fenravan.iv.net;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Base interface for all Intelligent Villagers packets
 */
public interface IVPacket {
    /**
     * Write packet data to buffer
     */
    void write(FriendlyByteBuf buf);

    /**
     * Read packet data from buffer
     */
    void read(FriendlyByteBuf buf);
}
