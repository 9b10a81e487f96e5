/*
 * Assigns integer IDs to IVPacket classes and keeps two maps: ID to constructor for decoding, and
 * class to ID for encoding. IVPacketWrapper uses it to turn an ID read off the wire back into an
 * empty packet.
 */
package com.fenravan.iv.net;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for mapping packet IDs to packet constructors.
 */
public class IVPacketRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(IVPacketRegistry.class);

    private static final Map<Integer, Supplier<IVPacket>> PACKET_CONSTRUCTORS = new HashMap<>();
    private static final Map<Class<? extends IVPacket>, Integer> PACKET_IDS = new HashMap<>();

    /**
     * IDs start at 0 and follow registration order. Sender and receiver must therefore register
     * the same types in the same order for an ID to mean the same class on both ends.
     */
    private static final AtomicInteger nextId = new AtomicInteger(0);

    /**
     * Register a packet type with a constructor supplier
     */
    public static <T extends IVPacket> int register(Class<T> packetClass, Supplier<T> constructor) {
        int id = nextId.getAndIncrement();
        PACKET_CONSTRUCTORS.put(id, () -> constructor.get());
        // Registering a class again gives it a new ID. The old ID still builds packets, but
        // getPacketId returns the newest one.
        PACKET_IDS.put(packetClass, id);

        LOGGER.info("Registered packet type: {} with ID: {}", packetClass.getSimpleName(), id);
        return id;
    }

    /**
     * Create a packet instance from ID
     */
    public static IVPacket createPacket(int id) {
        Supplier<IVPacket> constructor = PACKET_CONSTRUCTORS.get(id);
        if (constructor == null) {
            LOGGER.error("Unknown packet type ID: {}", id);
            return null;
        }
        return constructor.get();
    }

    /**
     * Get packet ID from packet class
     */
    public static int getPacketId(Class<? extends IVPacket> packetClass) {
        Integer id = PACKET_IDS.get(packetClass);
        if (id == null) {
            LOGGER.error("Packet class not registered: {}", packetClass.getSimpleName());
            // register never hands out -1, so this value signals an unregistered class.
            return -1;
        }
        return id;
    }

    /**
     * Get packet ID from packet instance
     */
    public static int getPacketId(IVPacket packet) {
        return getPacketId(packet.getClass());
    }
}
