/*
 * Runs a chat dialog in which a player asks a citizen mob to build something, turning the typed
 * request into a block list and then into a build job. Each player message goes through
 * processPlayerMessage, which dispatches on the single SessionState field; each handler sends chat
 * text and moves that field forward, while tick() cancels the session after 60 seconds without
 * activity unless a model request is pending. The name and design go to an Ollama model in one
 * prompt, and the reply is parsed by regex into BuildBlockEntry items offset from the anchor and
 * shown to the client as a preview packet. After confirmation the session reports material counts
 * from the player's inventory, nearby chests or a gather list, and on "fertig" copies the blocks
 * into a BuildBlueprint for a BuildPlanner. If the request fails or the reply yields no blocks,
 * the client switches to the next model in a fixed chain of four.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.citizen.BuildCommandHandler;
import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.net.s2c.ShowBuildPreviewS2C;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.util.BlockNameResolver;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a multi-step dialog for building blueprints.
 * Flow: ask position → ask name/size/design → generate blueprint → preview → confirm → resources → build.
 */
public class BlueprintBuildSession {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintBuildSession.class);

    /**
     * Set once in the constructor; the citizen's id is the key under which BuildCommandHandler
     * holds this session, and player receives every chat line and preview packet the dialog
     * produces.
     */
    private final PathfinderMob citizen;
    private final ServerPlayer player;
    private final ServerLevel level;
    /**
     * Created per session in the constructor; retryOrFail changes its model with setModel, so the
     * model used by each request depends on how many attempts have already failed.
     */
    private final OllamaClient ollamaClient;

    /**
     * SHOWING_PREVIEW, CHECKING_RESOURCES and READY_TO_BUILD are set and replaced within one
     * method call, so between two player messages the session is in an input state,
     * GENERATING_COORDINATES, BUILDING or a terminal state.
     */
    public enum SessionState {
        ASKING_POSITION,
        ASKING_ALL_DETAILS,      // Frage name/größe/design in einer Nachricht
        GENERATING_COORDINATES,  // Sende alles in einem Prompt
        SHOWING_PREVIEW,         // Vorschau anzeigen
        WAITING_CONFIRMATION,    // Warte auf ja/nein
        CHECKING_RESOURCES,      // zeige benötigte Materialien
        ASKING_RESOURCE_SOURCE,  // frage ob chest/spieler inventar
        WAITING_RESOURCES,       // warte bis der spieler fertig meldet
        READY_TO_BUILD,          // Bereit zum Bauen
        BUILDING,
        COMPLETE,
        CANCELLED
    }

    /**
     * Overwritten by startSession before any input arrives; the default only matters if messages
     * reach the session without startSession being called.
     */
    private SessionState state = SessionState.ASKING_POSITION;
    /**
     * Origin that every parsed relative offset is added to; stays null until startSession or
     * handlePositionInput sets it, and generateCoordinatesOnce cancels the session when it is
     * still null.
     */
    private BlockPos anchor;
    private String structureName;
    private String buildingSize;
    private String designDetails;
    /**
     * When non-null this takes precedence over structureName as the name given to the blueprint
     * and shown in the start message.
     */
    private String blueprintName;
    /**
     * Final list that is cleared and refilled on each successful parse, so the preview, resource
     * counts and blueprint all read the same entries.
     */
    private final List<BuildBlockEntry> parsedBlocks = new ArrayList<>();
    /**
     * Only ever incremented, never reset, so if the dialog returns to the details step after an
     * empty reply, the next failure continues the model chain where it stopped.
     */
    private int retryCount = 0;
    private static final int MAX_RETRIES = 3;

    /** Session timeout: Wenn Spieler 1 Minute nicht antwortet, wird Session abgebrochen */
    private static final long INACTIVITY_TIMEOUT_MS = 60_000; // 1 Minute
    /**
     * Starts at construction time, so a session the player never answers expires about 60 seconds
     * after it is created.
     */
    private long lastActivityTime = System.currentTimeMillis();
    
    /** Track model changes for logging */
    private String initialModel = null;
    /**
     * Compared against a fallback model name in retryOrFail and reset to null on every counted
     * model switch.
     */
    private String lastAttemptedModel = null;

    public BlueprintBuildSession(PathfinderMob citizen, ServerPlayer player, ServerLevel level, String blueprintName) {
        this.citizen = citizen;
        this.player = player;
        this.level = level;
        this.blueprintName = blueprintName;
        this.ollamaClient = new OllamaClient();
        
        LOGGER.info("=== BLUEPRINT MODEL SELECTION ===");
        LOGGER.info("Checking for glm-5.3-flash:cloud (blueprint model)...");
        // Sets the first model synchronously; the availability check it starts runs in the
        // background and cannot delay or change the first request.
        selectInitialModel();
    }
    
    /**
     * Select the initial blueprint model: glm-5.3-flash:cloud, with fallback to other models on failure.
     */
    private void selectInitialModel() {
        // Initialize with glm-5.3-flash:cloud as the blueprint model.
        // Cloud models still need a valid model name plus Ollama cloud login.
        initialModel = "glm-5.3-flash:cloud";
        // The model is assigned before the availability check starts, so the first request uses it
        // whatever that check later reports.
        ollamaClient.setModel(initialModel);
        
        LOGGER.info("=== BLUEPRINT MODEL INITIALIZATION ===");
        LOGGER.info("Initial model set to: {}", initialModel);
        LOGGER.info("Retry chain: glm-5.3-flash:cloud → deepseek-v4-flash:cloud → gpt-oss:120b-cloud → llama3.1:8b");
        
        // Check if glm-5.3-flash:cloud is available (for logging)
        ollamaClient.isModelAvailable().thenAccept(isAvailable -> {
            if (isAvailable) {
                LOGGER.info("✓ {} is registered in Ollama; cloud inference still requires a valid model and login", initialModel);
            } else {
                LOGGER.warn("⚠ {} is not registered in Ollama; choose a current model in AI settings", initialModel);
            }
        }).exceptionally(ex -> {
            LOGGER.warn("Note: Could not pre-check {} availability: {}", initialModel, ex.getMessage());
            return null;
        });
    }

    /**
     * A non-null anchor skips the position question and goes straight to the combined
     * name/size/design prompt; the prompt text is sent before the state is set, which is fine
     * because both steps run in the same call.
     */
    public void startSession(BlockPos anchor) {
        // If position is known, skip the position question
        if (anchor != null) {
            this.anchor = anchor;
            askForAllDesignDetails();
            state = SessionState.ASKING_ALL_DETAILS;
        } else {
            askForBuildPosition();
            state = SessionState.ASKING_POSITION;
        }
    }

    /**
     * Get the current session state
     */
    public SessionState getState() {
        return state;
    }

    /**
     * Check for session timeout.
     * If no activity for 60 seconds during active dialog phases, cancel and clean up.
     *
     * IMPORTANT: Does NOT set lastActivityTime - only monitors it!
     * lastActivityTime should ONLY be updated when:
     *   - Player sends a message (processPlayerMessage)
     *   - Generation completes (onOllamaResponse)
     * Otherwise the timeout would never trigger!
     */
    public void tick() {
        // Don't check timeout for completed, cancelled sessions, or while generating
        if (state == SessionState.CANCELLED || state == SessionState.COMPLETE) {
            // Terminal sessions are left alone so a late tick cannot send the timeout message a
            // second time.
            return;
        }

        // While a model request is pending the player has nothing to answer, so a slow reply must
        // not expire the session; onOllamaResponse restarts the timer when the answer arrives.
        if (state == SessionState.GENERATING_COORDINATES) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long inactiveTime = currentTime - lastActivityTime;

        // Strictly greater than: with the last activity at 0 ms, a tick at 60 000 ms keeps the
        // session and one at 60 001 ms cancels it.
        if (inactiveTime > INACTIVITY_TIMEOUT_MS) {
            LOGGER.warn("=== SESSION TIMEOUT ===");
            LOGGER.warn("Session inactive for {} ms (limit: {} ms)", inactiveTime, INACTIVITY_TIMEOUT_MS);
            LOGGER.warn("Cancelling build session due to inactivity");

            // The preview is cleared first so the client stops showing the proposed blocks once
            // the session is gone.
            clearPreview();
            state = SessionState.CANCELLED;
            sendTranslated("build.session.timeout");
            sendTranslated("build.session.timeout_tip");

            // Removes the session from the handler's registry by citizen id so later messages no
            // longer reach this object.
            if (citizen != null) {
                BuildCommandHandler.getInstance().removeSession(citizen.getId());
            }
        }
    }

    public void processPlayerMessage(String message) {
        // Cancelled or complete sessions ignore input and do not refresh the timer.
        if (state == SessionState.CANCELLED || state == SessionState.COMPLETE) return;

        // Any message refreshes the timer, including ones the current state ignores, such as text
        // sent during GENERATING_COORDINATES.
        lastActivityTime = System.currentTimeMillis();

        // A null message becomes an empty string, so every handler can call toLowerCase and
        // contains without null checks.
        String msg = message == null ? "" : message.trim();

        switch (state) {
            case ASKING_POSITION:
                handlePositionInput(msg);
                break;
            case ASKING_ALL_DETAILS:
                handleAllDetailsInput(msg);
                break;
            case WAITING_CONFIRMATION:
                handleConfirmationInput(msg);
                break;
            case ASKING_RESOURCE_SOURCE:
                handleResourceSourceInput(msg);
                break;
            case WAITING_RESOURCES:
                handleResourceWaiting(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Send message to player with automatic umlaut normalization.
     */
    private void send(String text) {
        if (player != null) {
            // Outgoing text is also normalized, so a line such as "Blöcke: 12" reaches the player
            // as "Bloecke: 12".
            String normalizedText = normalizeUmlauts(text);
            player.displayClientMessage(Component.literal(normalizedText), false);
        }
    }

    /**
     * Send a translated message to the player.
     * Falls back to a "key missing" message if the translation fails.
     */
    private void sendTranslated(String translationKey, Object... args) {
        if (player == null) {
            return;
        }

        try {
            // String.format runs only when arguments are given, so a translation containing a bare
            // percent sign is sent unchanged when there are no arguments; a failed lookup and a
            // failed format both end in the fallback line below.
            String translatedText = UITranslationHelper.getScreenText(translationKey);
            if (args.length > 0) {
                translatedText = String.format(translatedText, args);
            }
            send(translatedText);
        } catch (Exception e) {
            LOGGER.warn("Translation key not found: {}", translationKey);
            send("§cTranslation key missing: " + translationKey);
        }
    }

    private void askForBuildPosition() {
        sendTranslated("build.session.position_question");
    }

    // ===== STEP 1: Alle Details in einer Nachricht vom Spieler =====
    private void askForAllDesignDetails() {
        // Display localized prompt for player input
        send("§e╔════════════════════════════════════════╗");
        sendTranslated("build.session.design_title");
        sendTranslated("build.session.design_disabled");
        send("§e╚════════════════════════════════════════╝");
        send("");
        sendTranslated("build.session.design_name_required");
        sendTranslated("build.session.design_name_label");
        sendTranslated("build.session.design_size_label");
        sendTranslated("build.session.design_design_label");
        send("");
        sendTranslated("build.session.design_examples");
        sendTranslated("build.session.design_example_1");
        sendTranslated("build.session.design_example_2");
        sendTranslated("build.session.design_example_3");
        send("");
        sendTranslated("build.session.design_note");
    }

    private void handlePositionInput(String msg) {
        // ===== PHASE 1: ERKENNE BAU-POSITION =====
        LOGGER.info("=== POSITION INPUT ===");
        LOGGER.info("Input: '{}'", msg);
        LOGGER.info("Current State: {}", state);

        // Entferne Citizen-Namen aus Input
        String cleanMsg = msg.toLowerCase().trim();
        if (citizen instanceof CitizenEntity citizenEntity) {
            String citizenName = citizenEntity.getCitizenName();
            if (citizenName != null && !citizenName.isEmpty()) {
                cleanMsg = cleanMsg.replace(citizenName.toLowerCase(), "").trim();
                LOGGER.info("Cleaned message (removed citizen name): '{}'", cleanMsg);
            }
        }

        // The second test looks at the raw message, so any text containing the substring "hier",
        // for example "bau es hier bitte", selects the current position. The anchor comes from the
        // player, else the citizen, else the world origin.
        if (cleanMsg.equalsIgnoreCase("hier") || msg.toLowerCase().contains("hier")) {
            anchor = player != null
                ? player.blockPosition()
                : (citizen != null ? citizen.blockPosition() : BlockPos.ZERO);
            LOGGER.info("✓ 'hier' erkannt - Position: {}", anchor);

            // Uses getScreenText directly, so this line does not get sendTranslated's missing-key
            // fallback.
            send("§a✓ " + UITranslationHelper.getScreenText("build.session.position_set") + " §f" +
                anchor.getX() + " " + anchor.getY() + " " + anchor.getZ());

            // ===== ÜBERGIB MIT ASKING_ALL_DETAILS =====
            askForAllDesignDetails();
            state = SessionState.ASKING_ALL_DETAILS;
            return;
        }

        // Verwende Koordinaten-Parser
        BlockPos coords = parseCoordinates(msg);
        LOGGER.info("Parsed Coordinates: {}", coords);

        if (coords != null) {
            anchor = coords;
            LOGGER.info("✓ Koordinaten erkannt: {}", coords);

            send("§a✓ " + UITranslationHelper.getScreenText("build.session.position_set") + " §f" +
                coords.getX() + " " + coords.getY() + " " + coords.getZ());

            // ===== ÜBERGIB MIT ASKING_ALL_DETAILS =====
            askForAllDesignDetails();
            state = SessionState.ASKING_ALL_DETAILS;
            return;
        }

        // Ungültige Eingabe
        LOGGER.warn("✗ Koordinaten NICHT erkannt!");
        // The state stays ASKING_POSITION, so the player's next message is parsed again after this
        // list of accepted formats.
        sendTranslated("build.session.coordinates_invalid");
        sendTranslated("build.session.coordinates_accepted_formats");
        send("§a  • " + UITranslationHelper.getScreenText("build.session.coordinates_format_here"));
        send("§a  • " + UITranslationHelper.getScreenText("build.session.coordinates_format_xyz"));
        send("§a  • " + UITranslationHelper.getScreenText("build.session.coordinates_format_xyz_comma"));
        send("§a  • " + UITranslationHelper.getScreenText("build.session.coordinates_format_xyz_dot"));
        send("§a  • " + UITranslationHelper.getScreenText("build.session.coordinates_format_key_equals"));
        send("§a  • " + UITranslationHelper.getScreenText("build.session.coordinates_format_key_colon"));
    }

    private BlockPos parseCoordinates(String input) {
        if (input == null || input.trim().isEmpty()) {
            return null;
        }

        String text = input.trim();

        // ===== ANSATZ 1: Extrahiere genau drei Zahlen =====
        List<Integer> numbers = new ArrayList<>();
        // Pulls every signed integer in order: "100 64 -20" and "100, 64, -20" both give [100, 64,
        // -20].
        Pattern numberPattern = Pattern.compile("-?\\d+");
        Matcher matcher = numberPattern.matcher(text);

        while (matcher.find()) {
            try {
                // A digit run too large for an int, such as "99999999999", throws and is skipped,
                // so it does not count toward the three numbers.
                numbers.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException e) {
                // Ignoriere ungültige Zahlen
            }
        }

        // Wenn genau 3 Zahlen gefunden wurden
        if (numbers.size() == 3) {
            return new BlockPos(numbers.get(0), numbers.get(1), numbers.get(2));
        }

        // ===== ANSATZ 2: Suche nach x/y/z Keys =====
        Integer x = extractCoordValue(text, "x");
        Integer y = extractCoordValue(text, "y");
        Integer z = extractCoordValue(text, "z");

        if (x != null && y != null && z != null) {
            return new BlockPos(x, y, z);
        }

        return null;
    }

    private Integer extractCoordValue(String text, String axis) {
        // The separator is optional and the match is case-insensitive, so "x=10", "X: 10" and
        // "x10" all yield 10; only the first match of the axis letter followed by a number counts.
        Pattern pattern = Pattern.compile(
            axis + "\\s*[=:]?\\s*(-?\\d+)",
            Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ===== STEP 2: Alle Details auf einmal vom Spieler empfangen =====
    private void handleAllDetailsInput(String msg) {
        String cleanMsg = msg;

        // ===== ENTFERNE CITIZEN-NAME AUS INPUT =====
        if (citizen instanceof CitizenEntity citizenEntity) {
            String citizenName = citizenEntity.getCitizenName();
            if (citizenName != null && !citizenName.isEmpty()) {
                // Pattern.quote makes characters in the citizen name match literally, and
                // replaceFirst removes only its first case-insensitive occurrence, so "Anna
                // name=Turm" becomes "name=Turm".
                cleanMsg = cleanMsg.replaceFirst("(?i)" + Pattern.quote(citizenName), "").trim();
                LOGGER.info("Removed citizen name from message: '{}' -> '{}'", msg, cleanMsg);
            }
        }

        // ===== NORMALISIERE UMLAUTE IM INPUT =====
        cleanMsg = normalizeUmlauts(cleanMsg);
        String lower = cleanMsg.toLowerCase(Locale.ROOT);

        // ===== EXTRAHIERE PARAMETER DIREKT AUS DER EINEN NACHRICHT =====
        String name = extractLabeledValue(lower, "name");
        String design = extractDesignValue(cleanMsg);
        String size = extractSizeValue(lower);

        // Validate: Name ist ZWINGEND erforderlich!
        if (name == null) {
            send("§c✗ " + UITranslationHelper.getScreenText("build.session.error_name_missing"));
            sendTranslated("build.session.error_name_example_1");
            sendTranslated("build.session.error_name_example_2");
            sendTranslated("build.session.error_name_example_3");
            return;
        }

        // Store extracted parameters
        structureName = name;
        // Missing values get defaults here; the chat lines below still show whether the player
        // supplied a size.
        buildingSize = size != null ? size : "standard";
        designDetails = design != null ? design : "einfaches Design";

        // ===== ZEIGE KONFIRMATION =====
        sendTranslated("build.session.details_collected");
        send("§7  • " + UITranslationHelper.getScreenText("build.session.details_name") + " §f" + name);
        if (size != null) {
            send("§7 • " + UITranslationHelper.getScreenText("build.session.details_size") + " §f" + size);
        }
        send("§7  • " + UITranslationHelper.getScreenText("build.session.details_design") + " §f" +
            (design != null ? design : UITranslationHelper.getScreenText("build.session.details_standard")));
        send("");

        sendTranslated("build.session.sending_to_ollama");
        sendTranslated("build.session.ollama_single_request");

        // Generiere Koordinaten mit einem Ollama-Call
        generateCoordinatesOnce();
    }

    /**
     * NORMALISIERE UMLAUTE
     * Ersetze ä→ae, ö→oe, ü→ue, Ä→Ae, Ö→Oe, Ü→Ue, ß→ss
     */
    private String normalizeUmlauts(String text) {
        if (text == null) return null;
        // The replacements do not interact, because no replacement text contains an umlaut or ß,
        // so their order does not change the result; null passes through as null.
        return text.replace("ä", "ae")
                   .replace("ö", "oe")
                   .replace("ü", "ue")
                   .replace("Ä", "Ae")
                   .replace("Ö", "Oe")
                   .replace("Ü", "Ue")
                   .replace("ß", "ss");
    }

    /**
     * EXTRAHIERE DESIGN-WERT - UNTERSTÜTZT MEHRERE FORMATE
     * Format 1: "mit folgendem Design: Beschreibung"
     * Format 2: "design=Beschreibung"
     * Format 3: Nach "name=XXX," → alles danach bis zum Ende
     */
    private String extractDesignValue(String text) {
        if (text == null) return null;

        // Format 1: Suche "mit folgendem Design:" (case-insensitive)
        String lower = text.toLowerCase();
        // Method 1 takes everything after the phrase to the end: "Turm mit folgendem Design: Rote
        // Ziegel, zwei Fenster" yields "Rote Ziegel, zwei Fenster", commas included.
        int designIndex = lower.indexOf("mit folgendem design:");
        if (designIndex >= 0) {
            String afterDesign = text.substring(designIndex + "mit folgendem design:".length()).trim();
            LOGGER.info("Extracted design (method 1 - 'mit folgendem design:'): '{}'", afterDesign);
            return afterDesign;
        }

        // Format 2: Suche "design=" (labeled format)
        String design = extractLabeledValue(lower, "design");
        if (design != null) {
            LOGGER.info("Extracted design (method 2 - 'design='): '{}'", design);
            return design;
        }

        // Format 3: Nach "name=XXX," → nimm alles danach
        // Matches: name=AAA,beliebiger Beschreibungstext (case-insensitive)
        Pattern namePattern = Pattern.compile(
            "name\\s*=\\s*([^,]+)\\s*,\\s*(.+)",
            Pattern.CASE_INSENSITIVE
        );
        Matcher nameMatcher = namePattern.matcher(text);
        if (nameMatcher.find()) {
            String afterName = nameMatcher.group(2).trim();
            // Filter: Entferne nur "groesse=" wenn es explizit danach kommt
            // Aber IGNORIERE "size" in Beschreibungen
            String cleanedDesign = afterName.replaceAll("(?i)groesse\\s*=\\s*[^,]+,?\\s*", "").trim();
            if (!cleanedDesign.isEmpty()) {
                LOGGER.info("Extracted design (method 3 - after 'name=XXX,'): '{}'", cleanedDesign);
                return cleanedDesign;
            }
        }

        return null;
    }

    private void handleConfirmationInput(String msg) {
        String l = msg.toLowerCase(Locale.ROOT);

        // Checks run in this order, so a message containing both "ok" and "cancel" confirms;
        // substring tests also mean "jaaa" confirms while "nein" contains none of the confirm
        // words.
        if (l.contains("ja") || l.contains("ok") || l.contains("start")) {
            // The preview is removed before startBuild so the client stops drawing proposed blocks
            // while the resource question runs.
            clearPreview();
            // startBuild moves on to the resource question; the session stays for the reply.
            startBuild();
        } else if (l.contains("nein") || l.contains("abbruch") || l.contains("cancel")) {
            clearPreview();
            state = SessionState.CANCELLED;
            sendTranslated("build.session.cancelled");
            // Clean up session immediately
            if (citizen != null) {
                // The session is removed from the handler at once instead of waiting for a
                // timeout.
                BuildCommandHandler.getInstance().removeSession(citizen.getId());
            }
        } else {
            // The state stays WAITING_CONFIRMATION and, because the message already refreshed the
            // timer, the player gets a fresh 60 seconds to answer.
            sendTranslated("build.session.confirmation_prompt");
        }
    }

    private void generateCoordinatesOnce() {
        // The anchor supplies the origin for every parsed block, so without it no request is sent
        // and the session ends.
        if (anchor == null) {
            sendTranslated("build.session.error_internal");
            state = SessionState.CANCELLED;
            return;
        }

        // Set state to prevent timeout during generation
        state = SessionState.GENERATING_COORDINATES;

        // NO DELAY - generate coordinates immediately!

        // Create fresh chat context and send immediately (no delay)
        String normalizedDesign = normalizeUmlauts(designDetails);
        String normalizedName = normalizeUmlauts(structureName);

        // ===== BLUEPRINT-KONSTRUKTION PROMPT =====
        // Fordert eine Blockliste im ROW/Block-Format an, relativ zu den Koordinaten 0 0 0

        String ollamaPrompt = String.format(
            "Du bist ein Spieler in Minecraft und sollst eine Blueprint fuer einen Struktur-Wunsch des Spielers entwerfen, " +
            "mit folgenden Variablen fuer Reihe = row, block = blockname und x, y, z fuer die jeweiligen Koordinaten " +
            "Gib KEINE airbloecke an.\n\n" +
            "Erstelle ein '%s' mit folgendem Design: '%s'.\n\n" +
            "Gehe bei der Blueprint-Konstruktion so vor, dass du von den Koordinaten 0 0 0 baust.\n\n" +
            "Erstelle nun eine vollstaendige Liste mit allen Bloecken und allen Koordinaten und " +
            "beruecksichtige alle raumliche dimensionen / 3D - gelegentlich innen leer. " +
            "Mit exakt folgendem Format ohne weitere zusaetzliche Worte, ausser dass hinter dem Block der entsprechende Blockname noch beigefuegt wird:\n\n" +
            "ROW 1\n\n" +
            "Block blockname: x : y : z\n" +
            "Block blockname: x : y : z\n" +
            "Block blockname: x : y : z\n" +
            "...\n\n" +
            "ROW 2\n\n" +
            "Block blockname: x : y : z\n" +
            "Block blockname: x : y : z\n" +
            "Block blockname: x : y : z\n" +
            "...\n\n" +
            "ROW 3\n\n" +
            "Block blockname: x : y : z\n" +
            "Block blockname: x : y : z\n" +
            "Block blockname: x : y : z\n" +
            "...\n\n" +
            "WICHTIG:\n" +
            "- Jede Zeile muss das Format 'Block blockname: x : y : z' haben\n" +
            "- Beginne bei Koordinaten 0 0 0\n" +
            "- Gib KEINE AIR-Bloecke an\n" +
            "- Verwende nur gueltige Minecraft-Blocknamen (z.B. oak_planks, stone, glass, oak_door)",
            normalizedName,
            normalizedDesign
        );

        LOGGER.info("=== OLLAMA KOORDINATEN-ANFRAGE (FRISCHER CHAT, KEINE HISTORY) ===");
        LOGGER.info("Struktur (Original): {}", structureName);
        LOGGER.info("Struktur (Normalisiert): {}", normalizedName);
        LOGGER.info("Größe: {}", buildingSize);
        LOGGER.info("Design (Original): {}", designDetails);
        LOGGER.info("Design (Normalisiert): {}", normalizedDesign);
        LOGGER.info("Aktuelles Modell: {}", ollamaClient.getModel());
        LOGGER.info("Versuch {}/{}", retryCount + 1, MAX_RETRIES + 1);
        LOGGER.info("========== VOLLSTÄNDIGER PROMPT START ==========");

        // Log prompt in chunks to not overwhelm logs
        int chunkSize = 500;
        // Splits the prompt into 500-character pieces for logging: a 1 234-character prompt is
        // logged as chunks 1 to 3, covering 0–500, 500–1000 and 1000–1234.
        for (int i = 0; i < ollamaPrompt.length(); i += chunkSize) {
            int end = Math.min(i + chunkSize, ollamaPrompt.length());
            LOGGER.info("PROMPT CHUNK {}: {}", i / chunkSize + 1, ollamaPrompt.substring(i, end));
        }

        LOGGER.info("========== VOLLSTÄNDIGER PROMPT ENDE ==========");

        sendTranslated("build.session.ollama_sending", ollamaClient.getModel());

        LOGGER.info("Sending request to Ollama immediately (attempt {}/{})...", retryCount + 1, MAX_RETRIES + 1);

        // Create empty conversation history - fresh chat, no memory
        List<OllamaClient.ConversationMessage> emptyHistory = new ArrayList<>();

        // On failure, switch to the next model via retryOrFail()
        CompletableFuture<String> fut = ollamaClient.chatSimple(ollamaPrompt, emptyHistory, null);
        // exceptionally is attached to the stage returned by thenAccept, so it handles both a
        // failed request and an exception thrown inside onOllamaResponse, and either one moves the
        // chain to the next model.
        fut.thenAccept(this::onOllamaResponse)
           .exceptionally(ex -> {
               LOGGER.error("Ollama call failed: {}", ex.getMessage());
               LOGGER.info("Switching to next model immediately (no delay)...");
               retryOrFail();
               return null;
           });
    }

    private void onOllamaResponse(String ollamaResponse) {
        LOGGER.info("=== OLLAMA ANTWORT ERHALTEN ===");
        LOGGER.info("Antwort-Länge: {} Zeichen", ollamaResponse != null ? ollamaResponse.length() : 0);

        // ===== Timer-Start DIREKT nach Antwort-Empfang =====
        lastActivityTime = System.currentTimeMillis();
        LOGGER.info("✓ lastActivityTime aktualisiert - 1-Minute-Timer startet JETZT!");

        // Bei leerer Response kein Retry, nur Hinweis an den Spieler
        if (ollamaResponse == null || ollamaResponse.trim().isEmpty()) {
            LOGGER.warn("⚠ OLLAMA RETURNED NULL/EMPTY RESPONSE - BUT THIS IS NOT AN ERROR!");
            LOGGER.warn("Modell: {}", ollamaClient.getModel());
            LOGGER.warn("Mögliche Ursachen:");
            LOGGER.warn("  • Ollama verarbeitet noch die Anfrage");
            LOGGER.warn("  • Netzwerk-Latenz ist hoch");
            LOGGER.warn("  • Modell lädt gerade");
            LOGGER.warn("WICHTIG: Wir NICHT sofort retrien - das war kein echter Fehler!");

            sendTranslated("build.session.phase_waiting");

            // HIER: Kein retryOrFail()! Zurück zur Detail-Eingabe, damit Timeout und neue Eingabe wieder greifen
            state = SessionState.ASKING_ALL_DETAILS;
            return;
        }

        // ===== NORMALISIERE UMLAUTE IN OLLAMA-ANTWORT =====
        // KI kann Umlaute wie ä, ö, ü liefern - normalisiere zu ae, oe, ue
        String normalizedResponse = normalizeUmlauts(ollamaResponse);
        LOGGER.info("✓ Umlaute normalisiert (ä→ae, ö→oe, ü→ue, ß→ss)");

        // Log die Antwort VOLLSTÄNDIG für Debugging
        LOGGER.info("========== VOLLSTÄNDIGE OLLAMA-ANTWORT START ==========");
        int chunkSize = 1000;
        // Same chunked logging as the prompt, in 1 000-character pieces, over the normalized
        // reply.
        for (int i = 0; i < normalizedResponse.length(); i += chunkSize) {
            int end = Math.min(i + chunkSize, normalizedResponse.length());
            LOGGER.info("CHUNK {}: {}", i / chunkSize + 1, normalizedResponse.substring(i, end));
        }
        LOGGER.info("========== VOLLSTÄNDIGE OLLAMA-ANTWORT ENDE ==========");

        // VERSUCHE KOORDINATEN ZU PARSEN
        List<BuildBlockEntry> blocks = parseRowFormatToBlocks(normalizedResponse, anchor);
        LOGGER.info("Geparste Blöcke: {}", blocks.size());

        // ===== NUR WENN WIR WIRKLICH KEINE GÜLTIGEN KOORDINATEN HABEN, RETRIEN =====
        if (blocks.isEmpty()) {
            LOGGER.warn("✗ PARSED 0 BLOCKS FROM OLLAMA RESPONSE!");
            LOGGER.warn("Response length: {} chars", normalizedResponse.length());
            LOGGER.info("Response content: {}", normalizedResponse.substring(0, Math.min(200, normalizedResponse.length())));

            send("§c✗ Ollama hat keine gültigen Koordinaten geliefert.");
            send("§7Das Format stimmt nicht überein (erwartetes Format: 'Block blockname: x : y : z')");
            send("§7Retry " + (retryCount + 1) + "/" + (MAX_RETRIES + 1) + "...");
            retryOrFail();
            return;
        }

        // ===== ERFOLGREICH GEPARST - SETZE DATA UND ZEIGE PREVIEW =====
        parsedBlocks.clear();
        parsedBlocks.addAll(blocks);

        send("§a✓ Koordinaten erfolgreich generiert!");
        send("§7  • Blöcke: §f" + blocks.size());
        send("");
        send("§e⚙ Zeige Vorschau...");

        // Zeige Preview
        ShowBuildPreviewS2C packet = ShowBuildPreviewS2C.fromBuildBlocks(parsedBlocks);
        player.connection.send(new ClientboundCustomPayloadPacket(packet));

        // SHOWING_PREVIEW lasts only until the lines below are sent; the session then waits for
        // ja/nein in WAITING_CONFIRMATION.
        state = SessionState.SHOWING_PREVIEW;
        send("");
        send("§e╔════════════════════════════════════════╗");
        send("§e║  §6VORSCHAU WIRD ANGEZEIGT           §e║");
        send("§e╚════════════════════════════════════════╝");
        send("§eBestätigen? §a(ja) §c(nein)");
        send("§7Du hast §e1 Minute§7 Zeit zum Bestätigen.");
        state = SessionState.WAITING_CONFIRMATION;
        LOGGER.info("✓ State = WAITING_CONFIRMATION - 1-Minute-Timer läuft ab JETZT!");
    }

    private void clearPreview() {
        try {
            // An empty block list tells the client to drop the preview; any exception while
            // sending is caught and only logged at debug level, so clearing never interrupts a
            // cancel or confirm path.
            ShowBuildPreviewS2C empty = ShowBuildPreviewS2C.fromBuildBlocks(Collections.emptyList());
            player.connection.send(new ClientboundCustomPayloadPacket(empty));
        } catch (Exception e) {
            LOGGER.debug("Failed to clear build preview: {}", e.getMessage());
        }
    }

    /**
     * Retry Ollama call mit SOFORTIGEM MODELL-WECHSEL
     * 
     * - Versuch 1 (initial): glm-5.3-flash:cloud
     * - Versuch 2 (retry 1): deepseek-v4-flash:cloud
     * - Versuch 3 (retry 2): gpt-oss:120b-cloud
     * - Versuch 4 (retry 3): llama3.1:8b
     * 
     * Beim Fehler wird SOFORT das nächste Modell versucht (KEINE Wartezeit zwischen Versuchen!)
     */
    private void retryOrFail() {
        // Prüfe ob ein Cloud-Fallback für das aktuelle Modell existiert
        String currentModel = ollamaClient.getModel();
        String cloudFallback = getCloudFallbackModel(currentModel);
        
        // Versuche lokales Modell mit Cloud-Fallback
        if (cloudFallback != null && !cloudFallback.equalsIgnoreCase(lastAttemptedModel)) {
            LOGGER.info("=== CLOUD FALLBACK FOR LOCAL MODEL ===");
            LOGGER.info("Local model failed: {}", currentModel);
            LOGGER.info("Attempting cloud fallback: {}", cloudFallback);
            
            lastAttemptedModel = currentModel;
            ollamaClient.setModel(cloudFallback);
            
            send("§c⚠ Lokales Modell fehlgeschlagen!");
            send("§e⬆ Versuche Cloud-Fallback: §6" + cloudFallback);
            send("§7(gleicher Versuch, Cloud-Variante)");
            
            LOGGER.info("Retrying with cloud fallback immediately (no retry count increment)...");
            generateCoordinatesOnce();
            return;
        }
        
        // With MAX_RETRIES = 3 there are four attempts in all: failures move retryCount from 0 to
        // 1, 2 and 3 and select models 1, 2 and 3 of the chain, and a failure at retryCount 3
        // reaches the else branch.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            String nextModel = getModelForAttempt(retryCount);
            
            LOGGER.info("=== RETRY {}/{} - SWITCHING TO NEXT MODEL ===", retryCount, MAX_RETRIES);
            LOGGER.info("Previous model: {}", currentModel);
            LOGGER.info("Next model: {}", nextModel);
            
            // WICHTIG: Setze das NÄCHSTE Modell bevor Retry startet!
            lastAttemptedModel = null; // Reset für neuen Modell-Wechsel
            ollamaClient.setModel(nextModel);
            
            send("§c⚠ Vorheriger Versuch fehlgeschlagen!");
            send("§eWechsle SOFORT zu neuem Modell: §6" + nextModel);
            send("§7Versuch " + (retryCount + 1) + "/" + (MAX_RETRIES + 1));
            
            // SOFORTIGER RETRY - KEINE WARTEZEIT!
            LOGGER.info("Retrying immediately with new model (no delay)...");
            generateCoordinatesOnce();
        } else {
            // Cancels after the last attempt and lists the four models by calling
            // getModelForAttempt with indexes 0 to 3, so the list matches the chain the retries
            // used.
            state = SessionState.CANCELLED;
            send("§c✗ Alle Versuche fehlgeschlagen!");
            send("§7Getestete Modelle (in dieser Reihenfolge):");
            send("§7  1. §6" + getModelForAttempt(0) + " §7(GLM Cloud)");
            send("§7  2. §6" + getModelForAttempt(1) + " §7(DeepSeek Cloud)");
            send("§7  3. §6" + getModelForAttempt(2) + " §7(GPT-OSS Cloud)");
            send("§7  4. §6" + getModelForAttempt(3) + " §7(Llama Fallback)");
            send("");
            send("§7Installation der empfohlenen Modelle:");
            send("§e  ollama pull glm-5.3-flash:cloud");
            send("§e  ollama pull deepseek-v4-flash:cloud");
            send("§e  ollama pull gpt-oss:120b-cloud");
            send("§e  ollama pull llama3.1:8b");
        }
    }
    
    /**
     * Gibt an, welches Modell für welchen Versuch zu verwenden ist.
     * glm-5.3-flash:cloud ist das bevorzugte Modell; danach folgt die feste Fallback-Kette.
     */
    private String getModelForAttempt(int attemptIndex) {
        // Index 0 returns the model chosen in selectInitialModel, or the same default when that is
        // still null; indexes above 3 repeat the last model of the chain.
        switch (attemptIndex) {
            case 0:
                // Versuch 0 (erster): initiales Modell, sonst glm-5.3-flash:cloud
                return initialModel != null ? initialModel : "glm-5.3-flash:cloud";
                
            case 1:
                // Versuch 1 (retry 1): deepseek-v4-flash:cloud
                return "deepseek-v4-flash:cloud";
                
            case 2:
                // Versuch 2 (retry 2): gpt-oss:120b-cloud
                return "gpt-oss:120b-cloud";
                
            case 3:
                // Versuch 3 (retry 3): llama3.1:8b als lokaler Fallback
                return "llama3.1:8b";
                
            default:
                return "llama3.1:8b";
        }
    }
    
    /**
     * Gibt ein Cloud-Fallback-Modell für ein fehlgeschlagenes Modell zurück.
     * Derzeit gibt es keine Fallbacks; die Retry-Kette übernimmt den Modellwechsel.
     * 
     * @param localModel Das Modell, das fehlgeschlagen ist
     * @return immer null
     */
    private String getCloudFallbackModel(String localModel) {
        return null;
    }

    private void startBuild() {
        // Guards against a confirmation arriving with no parsed blocks; in that case the session
        // ends instead of asking about resources.
        if (parsedBlocks.isEmpty()) {
            send("§cKeine Blöcke vorhanden.");
            state = SessionState.CANCELLED;
            return;
        }

        // Name precedence is blueprintName, then structureName, then the literal "Blueprint";
        // actuallyStartBuild and createBlueprint use the same order.
        String name = blueprintName != null ? blueprintName
            : (structureName != null ? structureName : "Blueprint");

        BuildBlueprint blueprint = new BuildBlueprint(name, anchor, "single-prompt");
        // Each entry is copied with its position, state, priority and category into the blueprint.
        for (BuildBlockEntry e : parsedBlocks) {
            blueprint.addBlock(e.getPosition(), e.getBlockState(), e.getPriority(), e.getCategory());
        }

        // Confirm/lock design before start
        blueprint.confirmDesign();

        // ===== RESSOURCEN-ABFRAGE =====
        send("§e╔════════════════════════════════════════╗");
        send("§e║  §6RESSOURCEN-CHECK                  §e║");
        send("§e╚════════════════════════════════════════╝");
        send("§7Prüfe benötigte Materialien...");

        // CHECKING_RESOURCES is replaced by ASKING_RESOURCE_SOURCE inside startResourceCheck
        // before this call returns.
        state = SessionState.CHECKING_RESOURCES;

        // Prüfe Ressourcen
        startResourceCheck(blueprint);
    }

    private void startResourceCheck(BuildBlueprint blueprint) {
        // Zähle benötigte Ressourcen
        Map<String, Integer> requiredResources = new HashMap<>();

        // Counts are keyed by the block's display name, one per entry: twelve oak plank entries
        // show as "12x" plus that name, and two blocks sharing a display name would be summed
        // together. HashMap iteration means the listed order is not fixed.
        for (BuildBlockEntry entry : parsedBlocks) {
            String blockName = entry.getBlockState().getBlock().getName().getString();
            requiredResources.merge(blockName, 1, Integer::sum);
        }

        // Zeige benötigte Ressourcen
        send("§6Benötigte Materialien:");
        for (Map.Entry<String, Integer> entry : requiredResources.entrySet()) {
            send("§7- §f" + entry.getValue() + "x §e" + entry.getKey());
        }
        send("");
        send("§eWo sollen die Materialien herkommen?");
        send("§a1) §7Aus meinem Inventar");
        send("§a2) §7Aus Truhen in der Nähe");
        send("§a3) §7Ich sammle sie selbst");

        state = SessionState.ASKING_RESOURCE_SOURCE;
    }

    private void handleResourceSourceInput(String msg) {
        String lower = msg.toLowerCase(Locale.ROOT);

        // The numeric options are matched as substrings and tested in this order, so "12" selects
        // option 1; each option only reports and then waits in WAITING_RESOURCES for the player to
        // say they are ready.
        if (lower.contains("1") || lower.contains("inventar") || lower.contains("inventory")) {
            send("§aOkay, ich nehme die Materialien aus deinem Inventar!");
            checkPlayerInventory();
            state = SessionState.WAITING_RESOURCES;
        } else if (lower.contains("2") || lower.contains("truhe") || lower.contains("chest")) {
            send("§aOkay, ich suche in Truhen in der Nähe!");
            send("§7Suche Truhen...");
            searchNearbyChests();
            state = SessionState.WAITING_RESOURCES;
        } else if (lower.contains("3") || lower.contains("sammle") || lower.contains("gather")) {
            send("§aOkay, ich sammle die Materialien selbst!");
            send("§7Das kann eine Weile dauern...");
            startResourceGathering();
            state = SessionState.WAITING_RESOURCES;
        } else {
            // Unrecognized input keeps ASKING_RESOURCE_SOURCE so the choice is asked again on the
            // next message.
            send("§cBitte wähle 1, 2 oder 3!");
        }
    }

    private void handleResourceWaiting(String msg) {
        String lower = msg.toLowerCase(Locale.ROOT);

        // "start" also counts as ready here; none of the source options check that materials are
        // actually present before this step.
        if (lower.contains("fertig") || lower.contains("ready") || lower.contains("start")) {
            // Spieler sagt: Material ist bereit!
            send("§aPerfekt! Alle Materialien vorhanden!");
            send("§6Starte jetzt den Bau...");
            state = SessionState.READY_TO_BUILD;
            // READY_TO_BUILD is replaced inside actuallyStartBuild by BUILDING, or by CANCELLED if
            // no blocks remain.
            actuallyStartBuild();
        } else if (lower.contains("abbruch") || lower.contains("cancel")) {
            send("§cBau abgebrochen.");
            state = SessionState.CANCELLED;
            clearPreview();
        } else {
            send("§7Warte auf Materialien... Schreibe 'fertig' wenn alles bereit ist.");
        }
    }

    private void actuallyStartBuild() {
        if (parsedBlocks.isEmpty()) {
            send("§cKeine Blöcke vorhanden.");
            state = SessionState.CANCELLED;
            return;
        }

        String name = blueprintName != null ? blueprintName
            : (structureName != null ? structureName : "Blueprint");

        // The blueprint is rebuilt from parsedBlocks here rather than reused from startBuild, so
        // the build uses the block list exactly as it stands at this point.
        BuildBlueprint blueprint = new BuildBlueprint(name, anchor, "single-prompt");
        for (BuildBlockEntry e : parsedBlocks) {
            blueprint.addBlock(e.getPosition(), e.getBlockState(), e.getPriority(), e.getCategory());
        }

        blueprint.confirmDesign();

        // A citizen builds with the planner its own tick drives.
        BuildPlanner planner = citizen instanceof CitizenEntity c ? c.getBuildPlanner() : new BuildPlanner(citizen, level);
        planner.startBuildFromBlueprint(blueprint);

        send("§aStarte Bau von §f" + name + "§a (" + parsedBlocks.size() + " Blöcke)");
        send("§7Blueprint bestätigt und gesperrt.");
        state = SessionState.BUILDING;

        // Schedule session cleanup 100 ticks later
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.tell(new TickTask(
                server.getTickCount() + 100,
                () -> BuildCommandHandler.getInstance().removeSession(citizen.getId())
            ));
        }
    }
    /**
     * Matches lines like "Block oak_planks: 1 : 0 : 2" anywhere in the text, case-insensitively;
     * the name allows only letters, digits and underscores, so a namespaced name such as
     * minecraft:stone does not match as written.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(
        "(?i)\\bBlock\\s+([a-z0-9_]+)\\s*:\\s*(-?\\d+)\\s*:\\s*(-?\\d+)\\s*:\\s*(-?\\d+)"
    );

    private List<BuildBlockEntry> parseRowFormatToBlocks(String text, BlockPos origin) {
        List<BuildBlockEntry> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;

        Matcher m = LINE_PATTERN.matcher(text);
        // find scans the whole reply, so ROW headers and any extra prose are skipped; duplicate
        // coordinates are kept as separate entries.
        while (m.find()) {
            String blockName = m.group(1);
            int rx = Integer.parseInt(m.group(2));
            int ry = Integer.parseInt(m.group(3));
            int rz = Integer.parseInt(m.group(4));

            // Skip air blocks
            if ("air".equalsIgnoreCase(blockName)) {
                continue;
            }

            // Names the resolver cannot map to a block state are skipped one by one, so the rest
            // of the reply can still be used.
            var state = BlockNameResolver.resolve(blockName);
            if (state == null) {
                LOGGER.debug("Could not resolve block name: {}", blockName);
                continue;
            }

            // Offsets are added to the origin: "Block stone: 1 : 0 : 2" with an anchor of (100,
            // 64, -20) gives (101, 64, -18).
            var pos = origin.offset(rx, ry, rz);
            out.add(new BuildBlockEntry(pos, state));
            LOGGER.debug("Parsed block: {} at ({},{},{})", blockName, rx, ry, rz);
        }

        return out;
    }

    private String extractLabeledValue(String lower, String label) {
        // Uses the first occurrence of "label=" and takes the text up to the next comma:
        // "name=turm, groesse=5x5x10" with label "name" gives "turm"; an empty value returns null.
        int idx = lower.indexOf(label + "=");
        if (idx < 0) return null;

        String part = lower.substring(idx + label.length() + 1).trim();
        int comma = part.indexOf(',');
        String val = (comma >= 0) ? part.substring(0, comma).trim() : part.trim();

        return val.isEmpty() ? null : val;
    }

    private String extractSizeValue(String lower) {
        // Suche nach Größe mit verschiedenen Labels
        String s = extractLabeledValue(lower, "größe");
        if (s == null) s = extractLabeledValue(lower, "groesse");
        if (s == null) s = extractLabeledValue(lower, "size");

        if (s != null) {
            // Entferne Leerzeichen und prüfe auf das erwartete Format
            String n = s.replace(" ", "");
            // Sehr einfache Validierung: muss "<zahl>x<zahl>x<zahl>" sein
            if (n.matches("-?\\d+x-?\\d+x-?\\d+")) {
                return n;
            }
        }
        return null;
    }

    /**
     * Builds a blueprint from the current parse using the same name order as the build path, but
     * without calling confirmDesign; returns null when nothing is parsed or no anchor is set.
     */
    public BuildBlueprint createBlueprint() {
        if (parsedBlocks.isEmpty() || anchor == null) return null;
        String name = blueprintName != null ? blueprintName
            : (structureName != null ? structureName : "Blueprint");
        BuildBlueprint bp = new BuildBlueprint(name, anchor, "single-prompt");
        for (BuildBlockEntry e : parsedBlocks) {
            bp.addBlock(e.getPosition(), e.getBlockState(), e.getPriority(), e.getCategory());
        }
        return bp;
    }

    /**
     * Prüfe Spieler-Inventar auf Ressourcen
     */
    private void checkPlayerInventory() {
        if (player == null) return;

        Inventory playerInv = player.getInventory();
        StringBuilder report = new StringBuilder();
        int found = 0;
        int needed = 0;

        // Zähle benötigte Blöcke nach Typ
        Map<Block, Integer> blockCounts = new HashMap<>();
        // Counts needed blocks by Block object, one per parsed entry, so repeated positions of the
        // same block add up.
        for (BuildBlockEntry entry : parsedBlocks) {
            Block block = entry.getBlockState().getBlock();
            blockCounts.put(block, blockCounts.getOrDefault(block, 0) + 1);
        }

        // Prüfe jeden Inventar-Slot
        for (Block block : blockCounts.keySet()) {
            int count = 0;
            for (int i = 0; i < playerInv.getContainerSize(); i++) {
                ItemStack stack = playerInv.getItem(i);
                if (!stack.isEmpty() && stack.getItem() instanceof BlockItem) {
                    BlockItem blockItem = (BlockItem) stack.getItem();
                    if (blockItem.getBlock() == block) {
                        count += stack.getCount();
                    }
                }
            }

            int needed_count = blockCounts.get(block);
            // Surplus is capped at the need: with 10 stone needed and 64 held, have is 10; with 3
            // glass needed and 1 held, have is 1, giving found 11 of 13 and a report of 2 missing.
            int have = Math.min(count, needed_count);
            found += have;
            needed += needed_count;

            if (have < needed_count) {
                report.append("§c").append(block.getName().getString()).append(": ")
                    .append(have).append("/").append(needed_count).append("\n");
            } else {
                report.append("§a").append(block.getName().getString()).append(": ")
                    .append(have).append("/").append(needed_count).append("\n");
            }
        }

        // The whole report goes out as one chat message with embedded newlines, red lines for
        // short blocks and green for complete ones.
        send("§6Inventar-Bericht:\n" + report.toString());

        if (found == needed) {
            send("§aAlle Materialien im Inventar vorhanden!");
        } else {
            send("§cFehlend: " + (needed - found) + " Blöcke");
        }
    }

    /**
     * Durchsuche nahe gelegene Truhen nach Ressourcen
     */
    private void searchNearbyChests() {
        if (player == null) return;

        BlockPos playerPos = player.blockPosition();
        // The scan covers a cube of 65 × 65 × 65 = 274 625 positions around the player, reading
        // each block state, every time option 2 is chosen.
        int searchRadius = 32; // 32 Blöcke

        StringBuilder found = new StringBuilder();
        Map<Block, Integer> blockCounts = new HashMap<>();

        // Zähle benötigte Blöcke
        for (BuildBlockEntry entry : parsedBlocks) {
            Block block = entry.getBlockState().getBlock();
            blockCounts.put(block, blockCounts.getOrDefault(block, 0) + 1);
        }

        // Durchsuche Truhen
        for (int x = playerPos.getX() - searchRadius; x <= playerPos.getX() + searchRadius; x++) {
            for (int y = playerPos.getY() - searchRadius; y <= playerPos.getY() + searchRadius; y++) {
                for (int z = playerPos.getZ() - searchRadius; z <= playerPos.getZ() + searchRadius; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    BlockState blockState = level.getBlockState(checkPos);

                    // Prüfe, ob es eine Truhe ist
                    if (blockState.getBlock() instanceof ChestBlock) {
                        BlockEntity blockEntity = level.getBlockEntity(checkPos);
                        if (blockEntity instanceof ChestBlockEntity) {
                            ChestBlockEntity chest = (ChestBlockEntity) blockEntity;

                            // Zähle Blöcke in Truhe
                            for (Block neededBlock : blockCounts.keySet()) {
                                for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                                    ItemStack stack = chest.getItem(slot);
                                    if (!stack.isEmpty() && stack.getItem() instanceof BlockItem) {
                                        BlockItem blockItem = (BlockItem) stack.getItem();
                                        if (blockItem.getBlock() == neededBlock) {
                                            found.append("§a").append(neededBlock.getName().getString())
                                                .append(": ").append(stack.getCount()).append(" (")
                                                .append(checkPos.getX()).append(", ")
                                                .append(checkPos.getY()).append(", ")
                                                .append(checkPos.getZ()).append(")\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reports only what was found; nothing is moved out of the chests, and the player is told
        // to take the items themselves.
        if (found.length() > 0) {
            send("§6Gefundene Materialien:\n" + found.toString());
            send("§7Nimm die Blöcke aus den Truhen und lagere sie ein!");
        } else {
            send("§cKeine Materialien in nahegelegenen Truhen gefunden.");
        }
    }

    /**
     * Listet die Materialien auf, die der Citizen sammeln soll
     */
    private void startResourceGathering() {
        if (player == null) return;

        // Only lists the counts per block in chat; the state change to WAITING_RESOURCES is made
        // by the caller.
        Map<Block, Integer> blockCounts = new HashMap<>();
        for (BuildBlockEntry entry : parsedBlocks) {
            Block block = entry.getBlockState().getBlock();
            blockCounts.put(block, blockCounts.getOrDefault(block, 0) + 1);
        }

        send("§6Sammlung gestartet!");
        send("§7Der Citizen wird folgende Materialien sammeln:");
        for (Map.Entry<Block, Integer> entry : blockCounts.entrySet()) {
            Block block = entry.getKey();
            int count = entry.getValue();
            send("  §a- " + count + "x " + block.getName().getString());
        }
        send("§7Dies kann eine Weile dauern...");
    }
}
