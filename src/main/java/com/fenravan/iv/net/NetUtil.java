package com.fenravan.iv.net;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Small Netty/Buffer helpers that stay out of the business packet classes.
 */
public final class NetUtil {
    private NetUtil() {
    }

    /**
     * Copy the readable bytes of a {@link FriendlyByteBuf} into a byte array
     * without moving its reader index.
     * Returns an empty array for null buffers.
     */
    public static byte[] toArray(FriendlyByteBuf buf) {
        if (buf == null) {
            return new byte[0];
        }
        // The copy uses absolute getBytes, so the reader index is unchanged and the buffer can
        // still be read afterwards.
        int len = buf.readableBytes();
        byte[] out = new byte[len];
        int idx = buf.readerIndex();
        buf.getBytes(idx, out);
        return out;
    }
}
