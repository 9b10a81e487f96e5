package com.fenravan.iv.net.exception;

/**
 * Exception für Packet-spezifische Netzwerk-Fehler.
 *
 * - Diagnostische Informationen (packetType, readableBytes, expectedBytes)
 * - Spezifische Exception für Packet-Encode/Decode-Fehler
 *
 * Wird verwendet für:
 * - Ungültige oder korrupte Packet-Daten
 * - Encode/Decode-Fehler
 *
 * @see NetworkException
 */
public class NetworkPacketException extends NetworkException {

    /**
     * Caller-given packet name, also embedded in the message as "[type]".
     */
    private final String packetType;
    private final int readableBytes;
    private final int expectedBytes;

    /**
     * Erstellt eine neue NetworkPacketException.
     *
     * @param packetType Der Packet-Typ (z.B. "BuyItemC2S")
     * @param message Die Fehlermeldung
     */
    public NetworkPacketException(String packetType, String message) {
        super("Packet error [" + packetType + "]: " + message);
        this.packetType = packetType;
        // -1 marks both byte counts as unknown. Only the four-argument constructor stores real
        // values.
        this.readableBytes = -1;
        this.expectedBytes = -1;
    }

    /**
     * Erstellt eine NetworkPacketException mit Byte-Mengen-Informationen.
     *
     * @param packetType Der Packet-Typ
     * @param message Die Fehlermeldung
     * @param readableBytes Verfügbare Bytes
     * @param expectedBytes Erwartete Bytes
     */
    public NetworkPacketException(String packetType, String message, int readableBytes, int expectedBytes) {
        // Example: ("BuyItemC2S", "short read", 3, 8) gives "Packet error [BuyItemC2S]: short read
        // (readable: 3, expected: 8)".
        super("Packet error [" + packetType + "]: " + message +
              " (readable: " + readableBytes + ", expected: " + expectedBytes + ")");
        this.packetType = packetType;
        this.readableBytes = readableBytes;
        this.expectedBytes = expectedBytes;
    }

    /**
     * Erstellt eine NetworkPacketException mit Cause.
     *
     * @param packetType Der Packet-Typ
     * @param message Die Fehlermeldung
     * @param cause Die zugrundeliegende Exception
     */
    public NetworkPacketException(String packetType, String message, Throwable cause) {
        // Keeps the cause for the stack trace. The byte counts stay -1.
        super("Packet error [" + packetType + "]: " + message, cause);
        this.packetType = packetType;
        this.readableBytes = -1;
        this.expectedBytes = -1;
    }

    /**
     * Gibt den Packet-Typ zurück.
     */
    public String getPacketType() {
        return packetType;
    }

    /**
     * Gibt die verfügbaren Bytes zurück (-1 wenn nicht verfügbar).
     */
    public int getReadableBytes() {
        return readableBytes;
    }

    /**
     * Gibt die erwarteten Bytes zurück (-1 wenn nicht verfügbar).
     */
    public int getExpectedBytes() {
        return expectedBytes;
    }
}
