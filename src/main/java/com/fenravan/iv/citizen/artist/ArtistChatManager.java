package com.fenravan.iv.citizen.artist;

import com.fenravan.iv.world.entity.ArtistEntity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player dialog state for commissioning paintings from an artist.
 *
 * <p>The flow is:
 *
 * <ol>
 *   <li>{@link #beginDialog} opens the dialog; the state becomes
 *       {@code ASKING_CHOICE} and the artist lists the options in chat.</li>
 *   <li>The player picks:
 *       <ul>
 *       <li>"neues bild &lt;Beschreibung&gt;" (or "malen ..." / "neues ...")
 *           → {@link ArtistEntity#setJobGenerate}.</li>
 *       <li>"aus meiner sammlung &lt;id&gt;" (or "sammlung ...")
 *           → {@link ArtistEntity#setJobFromLibrary}.</li>
 *       <li>"abbrechen" / "cancel" / "stop" → the job and dialog are cleared.</li>
 *       </ul></li>
 * </ol>
 */
public final class ArtistChatManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtistChatManager.class);

    /**
     * One shared instance holds the dialog and cooldown state for every player, so both maps are
     * concurrent maps.
     */
    private static final ArtistChatManager INSTANCE = new ArtistChatManager();

    public enum DialogState {
        IDLE,
        /** Dialog open; artist is asking what kind of picture the player wants. */
        ASKING_CHOICE
    }

    /**
     * The artist is held weakly, so an open dialog never keeps an entity alive. A slot whose
     * artist is gone is dropped on the player's next message.
     */
    private static final class Slot {
        DialogState state;
        final WeakReference<ArtistEntity> artistRef;
        Slot(DialogState s, ArtistEntity a) {
            this.state = s;
            this.artistRef = new WeakReference<>(a);
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one open dialog; opening a new one replaces
     * the previous artist.
     */
    private final Map<UUID, Slot> slots = new ConcurrentHashMap<>();

    /**
     * Per-player cooldown for commission picks. Tracked separately from
     * the dialog state so the cooldown survives dialog teardown / re-open
     * cycles.
     */
    private final Map<UUID, Long> lastCommissionAt = new ConcurrentHashMap<>();
    /** 15-second cooldown between accepted commissions per player. */
    private static final long MIN_COMMISSION_INTERVAL_MS = 15_000L;

    private ArtistChatManager() {}

    public static ArtistChatManager getInstance() { return INSTANCE; }

    /** Cap on prompts and library selectors accepted from the player. */
    private static final int MAX_PROMPT_LEN = 500;

    /**
     * Open the dialog and have the artist list the available options.
     */
    public void beginDialog(ServerPlayer player, ArtistEntity artist) {
        if (player == null || artist == null) return;
        UUID playerId = player.getUUID();
        // Re-opening replaces the slot but leaves lastCommissionAt untouched, so re-opening does
        // not reset the cooldown.
        slots.put(playerId, new Slot(DialogState.ASKING_CHOICE, artist));
        // Three options; the player picks by sending a sentence that
        // starts with one of these forms.
        artist.sendChat(player, "Sag mir was ich malen soll:");
        artist.sendChat(player,
                "§8  • §f'neues bild <Beschreibung>' §7— ich generiere frisch");
        artist.sendChat(player,
                "§8  • §f'aus meiner sammlung <id>' §7— ich male eins deiner Bilder");
        artist.sendChat(player,
                "§8  • §f'abbrechen' §7— vergiss es");
    }

    /**
     * Process the player's reply during an open dialog. Returns true
     * when the chat manager consumed the message.
     */
    public boolean processChatMessage(ServerPlayer player, String message) {
        if (player == null || message == null) return false;
        UUID playerId = player.getUUID();
        Slot slot = slots.get(playerId);
        if (slot == null || slot.state == DialogState.IDLE) return false;
        ArtistEntity artist = slot.artistRef.get();
        // If the artist was collected or died, the slot is removed and false is returned, so the
        // message falls through to normal chat handling.
        if (artist == null || !artist.isAlive()) {
            slots.remove(playerId);
            return false;
        }

        String raw = message.trim();
        String lower = raw.toLowerCase();

        // Cancel is checked before the state, so it works in any open state. It clears the
        // artist's job but keeps the commission cooldown.
        if (lower.equals("abbrechen") || lower.equals("cancel") || lower.equals("stop")) {
            artist.clearJob();
            slots.remove(playerId);
            artist.sendChat(player, "Wie du willst. Sag Bescheid wenn du doch etwas "
                    + "möchtest.");
            return true;
        }

        // Any state other than IDLE and ASKING_CHOICE leaves the message unconsumed.
        if (slot.state == DialogState.ASKING_CHOICE) {
            return handleChoice(player, artist, raw, lower, playerId);
        }
        return false;
    }

    /**
     * Parses the player's pick: a fresh generation or a painting from
     * the player's saved library. The player has to use one of the
     * prefixes the artist listed.
     */
    private boolean handleChoice(ServerPlayer player, ArtistEntity artist,
                                 String raw, String lower, UUID playerId) {
        // 1. "neues bild <prompt>" — fresh generation.
        String prompt = null;
        // "neues bild " must be tested before "neues ", or the word "bild" would become part of
        // the prompt. The input is already trimmed, so a bare "neues bild" has no trailing space,
        // matches neither prefix and gets the "not understood" reply.
        if (lower.startsWith("neues bild ")) {
            // The prefix is cut from raw, not lower, so the prompt keeps the player's original
            // casing.
            prompt = raw.substring("neues bild ".length()).trim();
        } else if (lower.startsWith("malen ")) {
            prompt = raw.substring("malen ".length()).trim();
        } else if (lower.startsWith("neues ")) {
            prompt = raw.substring("neues ".length()).trim();
        }
        if (prompt != null) {
            // An empty prompt is rejected before the rate-limit check, so the mistake costs no
            // cooldown.
            if (prompt.isEmpty()) {
                artist.sendChat(player,
                        "Du hast vergessen zu beschreiben was ich malen soll!");
                return true;
            }
            // The cooldown timestamp is written only after a job is accepted, so rejected or
            // throttled attempts never extend the wait.
            if (!checkCommissionRateLimit(player, artist, playerId)) return true;
            // The prompt is capped at 500 characters after the rate check and before it reaches
            // the artist and the log length.
            if (prompt.length() > MAX_PROMPT_LEN) {
                prompt = prompt.substring(0, MAX_PROMPT_LEN);
            }
            artist.setJobGenerate(prompt);
            lastCommissionAt.put(playerId, System.currentTimeMillis());
            // A successful pick closes the dialog; another commission needs a fresh beginDialog.
            slots.remove(playerId);
            artist.sendChat(player, "§aPerfekt! §fIch werde malen: §e"
                    + truncate(prompt, 120));
            artist.sendChat(player, "§7Bring mir einen leeren §fPortrait-Rahmen§7 und "
                    + "leg ihn auf eine §fStaffelei§7 in meiner Nähe.");
            LOGGER.info("[Artist] {} set GENERATE_FRESH job for {} (prompt length {})",
                    artist.getArtistName(), player.getName().getString(), prompt.length());
            return true;
        }

        // 2. "aus meiner sammlung <id>" — pull from saved art.
        if (lower.startsWith("aus meiner sammlung") || lower.startsWith("sammlung")) {
            // "aus meiner sammlung" is tested first because it is the longer prefix. With no
            // separator, "sammlungabc" yields the selector "abc".
            String id = lower.startsWith("aus meiner sammlung")
                    ? raw.substring(Math.min(raw.length(), "aus meiner sammlung".length())).trim()
                    : raw.substring(Math.min(raw.length(), "sammlung".length())).trim();
            // An empty selector explains how to enable a picture for the library and does not
            // start the cooldown.
            if (id.isEmpty()) {
                artist.sendChat(player,
                        "§7Öffne dein Profil → §fBild-Studio§7, aktiviere ein Bild für "
                        + "die §fServer-Bibliothek§7 und sag mir dann "
                        + "§f'aus meiner sammlung 1'§7 (oder ein Stichwort aus dem Prompt).");
                return true;
            }
            if (!checkCommissionRateLimit(player, artist, playerId)) return true;
            // The selector gets the same 500-character cap as prompts.
            if (id.length() > MAX_PROMPT_LEN) id = id.substring(0, MAX_PROMPT_LEN);
            artist.setJobFromLibrary(id);
            lastCommissionAt.put(playerId, System.currentTimeMillis());
            slots.remove(playerId);
            artist.sendChat(player,
                    "§aVerstanden! §fIch male §e" + truncate(id, 60) + "§f aus deiner Sammlung.");
            artist.sendChat(player, "§7Bring mir einen leeren §fPortrait-Rahmen§7 und "
                    + "leg ihn auf eine §fStaffelei§7 in meiner Nähe.");
            LOGGER.info("[Artist] {} set FROM_LIBRARY job for {} (selector='{}')",
                    artist.getArtistName(), player.getName().getString(), id);
            return true;
        }

        // 3. Anything else — re-prompt and consume the message.
        artist.sendChat(player, "§7Ich habe dich nicht verstanden. Sag "
                + "§f'neues bild <Beschreibung>'§7 oder §f'abbrechen'§7.");
        return true;
    }

    /**
     * Unlike cancel, this also forgets the cooldown, so the player can commission again at once.
     */
    public void clearDialog(UUID playerId) {
        slots.remove(playerId);
        lastCommissionAt.remove(playerId);
    }

    /**
     * Drops every dialog and cooldown for all players.
     */
    public void reset() {
        slots.clear();
        lastCommissionAt.clear();
        LOGGER.info("[Artist] chat manager state reset.");
    }

    /**
     * Per-player cooldown for commission picks. Returns {@code false}
     * when the player's last accepted commission is too recent and tells
     * them, in the artist's voice, how many seconds are left.
     */
    private boolean checkCommissionRateLimit(ServerPlayer player,
                                             ArtistEntity artist, UUID playerId) {
        // A player with no recorded commission always passes.
        Long last = lastCommissionAt.get(playerId);
        long now = System.currentTimeMillis();
        if (last != null && now - last < MIN_COMMISSION_INTERVAL_MS) {
            // Rounds the remaining wait up to whole seconds. For example, 4,500 ms after the last
            // commission, 10,500 ms remain, and (10500 + 999) / 1000 = 11 s is shown.
            long waitSec = (MIN_COMMISSION_INTERVAL_MS - (now - last) + 999) / 1000L;
            artist.sendChat(player, "§7Einen Moment noch — die Farbe muss erst trocknen. "
                    + "§f(" + waitSec + " s)");
            return false;
        }
        return true;
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The ellipsis is added beyond max, so the shown text can be max + 1 characters long.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
