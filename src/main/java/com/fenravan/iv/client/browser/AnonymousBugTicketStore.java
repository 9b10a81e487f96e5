package com.fenravan.iv.client.browser;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ticket secrets of bug reports sent without an account, by report id, so the reporter can open
 * the report's thread again later. Kept in {@code config/intelligentvillagers-bugtickets.properties}.
 */
public final class AnonymousBugTicketStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnonymousBugTicketStore.class);
    private static final Path FILE = Path.of("config", "intelligentvillagers-bugtickets.properties");
    /**
     * Loaded lazily on first use. It is touched only inside the synchronized methods, which guard
     * it with the class lock.
     */
    private static Properties tickets;

    private AnonymousBugTicketStore() {}

    public static synchronized void put(String reportId, String ticketSecret) {
        // Blank or null ids and secrets are ignored and never reach the file.
        if (reportId == null || reportId.isBlank() || ticketSecret == null || ticketSecret.isBlank()) return;
        // Memory is updated before the save, so a failed save still lets get() find the secret
        // this session, but it is gone after a restart.
        tickets().setProperty(reportId, ticketSecret);
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                // The whole file is rewritten on every put.
                tickets.store(out, "Bug report tickets");
            }
        } catch (Exception e) {
            LOGGER.warn("[BugTickets] could not save {}: {}", FILE, e.toString());
        }
    }

    /** The ticket secret of a report, or null when this client did not send it anonymously. */
    public static synchronized String get(String reportId) {
        return reportId == null ? null : tickets().getProperty(reportId);
    }

    private static Properties tickets() {
        if (tickets == null) {
            tickets = new Properties();
            if (Files.isRegularFile(FILE)) {
                try (InputStream in = Files.newInputStream(FILE)) {
                    // A failed read leaves the loaded set empty or partial, and the next put
                    // writes only that set back to the file.
                    tickets.load(in);
                } catch (Exception e) {
                    LOGGER.warn("[BugTickets] could not read {}: {}", FILE, e.toString());
                }
            }
        }
        return tickets;
    }
}
