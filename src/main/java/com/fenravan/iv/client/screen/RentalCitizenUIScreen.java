/*
 * A container screen for a rented citizen, with a normal view and a storage panel that replaces
 * it. On init it finds the citizen entity from the menu's entity id, then builds the chat, follow,
 * town-hall, rental-extension and storage widgets. Chat text goes to the server as a "chat|"
 * action, and replies come back through addChatMessage. Chat history lives in a static per-citizen
 * map, so it outlasts any one screen instance. Opening the storage panel hides the normal widgets
 * and requests a snapshot, which receiveStorageAssignments loads; map and list clicks then send
 * assign or unassign requests.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.client.map.MapOverlay;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.ExtendRentalC2S;
import com.fenravan.iv.net.c2s.RentalCitizenActionC2S;
import com.fenravan.iv.net.c2s.storage.RentalStorageAssignC2S;
import com.fenravan.iv.net.c2s.storage.RentalStorageRequestC2S;
import com.fenravan.iv.net.s2c.storage.RentalStorageAssignmentsS2C;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.inventory.RentalCitizenMenu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * UI for rental citizens with chat functionality integrated into the middle column.
 * 
 * Layout (total width 478px):
 * - Column 1 (X 8-168): Citizen name and inventory
 * - Column 2 (X 174-306): Combined chat history, input, follow button, days left, extend rental
 * - Column 3 (X 308-470): Equipment slots and citizen inventory
 */
public class RentalCitizenUIScreen extends BaseMachineScreen<RentalCitizenMenu> {

    // ═══════════════════════════════════════════════════════════════════════════
    // LAYOUT CONSTANTS
    // ═══════════════════════════════════════════════════════════════════════════

    private static final int PANEL_WIDTH = 478;

    // Player inventory (Column 1)
    private static final int PLAYER_COLUMN_X = 8;

    // Chat/Management (Column 2)
    private static final int CHAT_LEFT    = 174;
    private static final int CHAT_TOP     = 20;
    private static final int RIGHT_COLUMN_X = 308;

    /**
     * The chat box is 132x60 pixels, relative to the panel origin; the input, follow and extend
     * rows below it are placed from CHAT_HEIGHT.
     */
    private static final int CHAT_WIDTH   = 132;
    private static final int CHAT_HEIGHT  = 60;

    private static final int CHAT_PADDING = 2;
    /**
     * Each mouse-wheel notch moves the chat view by three wrapped lines.
     */
    private static final int CHAT_SCROLL_LINES_PER_NOTCH = 3;
    // 50 seconds at 20 TPS.
    private static final int CHAT_RESPONSE_TIMEOUT_TICKS = 1000;
    /**
     * Per-citizen history cap: when a message is appended past 40 entries, the oldest entry is
     * dropped first.
     */
    private static final int MAX_CHAT_MESSAGES_PER_CITIZEN = 40;
    /**
     * Cap on one stored entry, enforced by boundChatMessage before the entry reaches the history
     * map.
     */
    private static final int MAX_CHAT_MESSAGE_CHARS = 2048;

    /**
     * Cap on how many citizens keep history in the static map before the least recently used one
     * is evicted.
     */
    private static final int MAX_CACHED_CITIZENS = 32;

    /**
     * Storage panel geometry, relative to the panel origin: the map fills the left side and the
     * citizen list sits to its right.
     */
    private static final int STORAGE_MAP_X = 8;
    private static final int STORAGE_MAP_Y = 24;
    private static final int STORAGE_MAP_WIDTH = 292;
    private static final int STORAGE_MAP_HEIGHT = 150;
    private static final int STORAGE_LIST_X = 306;
    private static final int STORAGE_LIST_Y = 24;
    private static final int STORAGE_LIST_WIDTH = 164;
    private static final int STORAGE_LIST_HEIGHT = 150;
    /**
     * Each citizen row in the storage list is 12 pixels tall; rows start 50 pixels below the list
     * top, both when drawn and when hit-tested.
     */
    private static final int STORAGE_LIST_ROW_HEIGHT = 12;
    /**
     * Fully opaque, so the storage panel covers the normal view completely.
     */
    private static final int STORAGE_MODAL_BACKGROUND = 0xFF101010;

    // ═══════════════════════════════════════════════════════════════════════════
    // STATIC DATA
    // ═══════════════════════════════════════════════════════════════════════════

    private static final java.util.Map<java.util.UUID, java.util.ArrayDeque<String>> CHAT_HISTORY_BY_CITIZEN =
            new java.util.LinkedHashMap<java.util.UUID, java.util.ArrayDeque<String>>(16, 0.75f, true) {
                // The third constructor argument, true, turns on access order, so get and
                // computeIfAbsent mark a citizen as recently used; eviction then removes the
                // citizen whose history was touched longest ago.
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<java.util.UUID, java.util.ArrayDeque<String>> eldest) {
                    // Becomes true once a 33rd citizen key is inserted, so the least recently
                    // accessed citizen's history is dropped.
                    return size() > MAX_CACHED_CITIZENS;
                }
            };

    // ═══════════════════════════════════════════════════════════════════════════
    // FIELDS
    // ═══════════════════════════════════════════════════════════════════════════

    private RentalCitizenEntity citizen;

    private Button     followButton;
    private Button     buildTownHallHereButton;
    private Button storageButton;

    private EditBox    chatInput;
    private Button     sendButton;
    /**
     * Key into the static history map. It starts as a key derived from the entity id and is
     * replaced by the entity's real UUID once the entity is found.
     */
    private UUID chatHistoryKey;
    /**
     * Immutable copy of this citizen's history, replaced after every append; wrapped lines are
     * rebuilt from it.
     */
    private List<String> chatHistory = List.of();
    /**
     * Every history message wrapped to the chat width, oldest first; rendering and scrolling index
     * into this list.
     */
    private final List<FormattedCharSequence> wrappedChatLines = new ArrayList<>();
    /**
     * Measured in wrapped lines up from the newest line; 0 means the newest lines are in view.
     */
    private int        chatScrollOffset = 0;
    /**
     * While true, sending is blocked; chatResponseTimeoutTicks counts down in containerTick until
     * a reply arrives or it reaches zero.
     */
    private boolean waitingForResponse = false;
    private int chatResponseTimeoutTicks = 0;

    // Extend rental
    private EditBox extendDaysInput;
    private Button extendButton;
    /**
     * Parsed from the days input; 0 marks empty or invalid input and disables the extend button.
     */
    private int extendDays = 7;
    /**
     * Set by the first valid extend click; the second click sends the request, and any edit to the
     * days clears it.
     */
    private boolean extendAwaitingConfirmation = false;

    /**
     * Price of one rental day in getExtendCost; the default 7 days costs 7 × 320 = 2240.
     */
    private static final long COST_PER_DAY = 320L;
    private boolean storagePanelOpen;
    /**
     * True from a storage request until the matching snapshot arrives; while true the list shows
     * only a loading line.
     */
    private boolean storageLoading;
    private MapPanel storageMap;
    private List<RentalStorageAssignmentsS2C.StorageInfo> storageEntries = List.of();
    private List<RentalStorageAssignmentsS2C.CitizenInfo> storageCitizens = List.of();
    /**
     * Position chosen by clicking a map marker; left-clicking a citizen row assigns or unassigns
     * against it.
     */
    private BlockPos selectedStorage;
    /**
     * Index of the first visible citizen row, kept between 0 and maxStorageCitizenScroll.
     */
    private int storageCitizenScroll;

    // ═══════════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═══════════════════════════════════════════════════════════════════════════

    public RentalCitizenUIScreen(RentalCitizenMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The three-column layout needs the wider panel; all column X offsets are measured from
        // leftPos.
        this.imageWidth  = PANEL_WIDTH;  // 478 pixels
        this.imageHeight = 200;          // taller to fit all content
        // This fallback key is used until resolveCitizenAndHistory finds the entity. Its high bits
        // are 0 and its low bits are the unsigned entity id plus one: id 5 gives UUID(0, 6), and
        // id -1 gives UUID(0, 4294967296).
        this.chatHistoryKey = new UUID(0L, Integer.toUnsignedLong(menu.getCitizenEntityId()) + 1L);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // INIT
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    protected void init() {
        // The citizen is resolved before any widget is built, because the follow label, the
        // storage button state and the map centre all read it. init runs again on resize; history
        // survives because it lives in the static map.
        super.init();
        
        resolveCitizenAndHistory();

        // Absolute screen coordinates of the chat box; widgets need absolute positions, unlike
        // text drawn in renderLabels.
        int chatX = leftPos + CHAT_LEFT;
        int chatY = topPos  + CHAT_TOP;

        // ── Chat input ───────────────────────────────────────────────────────────
        chatInput = new EditBox(font, chatX, chatY + CHAT_HEIGHT + CHAT_PADDING, 92, 18, Component.translatable("screen.intelligentvillagers.rental_citizen_ui.chat"));
        // Outgoing chat is limited to 256 characters, well below the 2048 stored-entry cap.
        chatInput.setMaxLength(256);
        chatInput.setHint(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.message_hint"));
        addRenderableWidget(chatInput);

        // The input takes chatX..chatX+92 and the send button sits at chatX+94 (132 - 38), so both
        // fit in the 132-pixel column.
        sendButton = Button.builder(Component.literal("→"), b -> sendChatMessage())
                .bounds(chatX + CHAT_WIDTH - 38, chatY + CHAT_HEIGHT + CHAT_PADDING, 36, 18)
                .build();
        addRenderableWidget(sendButton);

        // ── Follow button ────────────────────────────────────────────────────────
        boolean isFollowing = citizen != null && citizen.isFollowing();
        // The label shows the entity's follow state at init time; toggleFollow flips it before the
        // server replies.
        followButton = Button.builder(
                Component.translatable(isFollowing
                        ? "screen.intelligentvillagers.rental_citizen_ui.stop"
                        : "screen.intelligentvillagers.rental_citizen_ui.follow"),
                b -> toggleFollow()
        )
                .bounds(chatX, chatY + CHAT_HEIGHT + 22, 50, 18)
                .build();
        addRenderableWidget(followButton);

        // ── Build Townhall Here button ────────────────────────────────────────────
        buildTownHallHereButton = Button.builder(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.build_townhall"), b -> onBuildTownHallHere())
                .bounds(chatX + 55, chatY + CHAT_HEIGHT + 22, 60, 18)
                .build();
        addRenderableWidget(buildTownHallHereButton);

        // ── Extend rental controls (with label row) ─────────────────────────────
        int extendY = chatY + CHAT_HEIGHT + 44;

        // Day-count input in the row 44 pixels below the chat box, with the extend button to its
        // right.
        extendDaysInput = new EditBox(font, chatX, extendY, 44, 16, Component.translatable("screen.intelligentvillagers.rental_citizen_ui.days"));
        extendDaysInput.setValue(String.valueOf(extendDays));
        // Allows up to 10 digits; values above Integer.MAX_VALUE fail to parse and become 0 in
        // onExtendDaysChanged.
        extendDaysInput.setMaxLength(10);
        // Only empty text or digits pass, so a minus sign or spaces can never reach the parser.
        extendDaysInput.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        // The responder is attached after setValue, so it fires only on user edits, not for the
        // initial 7.
        extendDaysInput.setResponder(this::onExtendDaysChanged);
        addRenderableWidget(extendDaysInput);

        extendButton = Button.builder(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.extend"), b -> onExtendRental())
                .bounds(chatX + 48, extendY, 84, 16)
                .build();
        addRenderableWidget(extendButton);
        // Runs after extendButton exists, because updateExtendButton returns early while the
        // button is null.
        updateExtendButton();

        storageButton = Button.builder(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage"),
                        button -> setStoragePanelOpen(true))
                .bounds(chatX, topPos + 180, CHAT_WIDTH, 18)
                .build();
        // Disabled when no entity was resolved, since the storage request needs the citizen's id
        // and UUID.
        storageButton.active = citizen != null;
        addRenderableWidget(storageButton);

        // A fixed map with panning and zoom turned off; it is re-centred on the citizen whenever
        // the panel opens or a snapshot arrives.
        storageMap = new MapPanel(UnifiedMapRenderer.RenderMode.DIPLOMACY_TABLE)
                .setBounds(leftPos + STORAGE_MAP_X, topPos + STORAGE_MAP_Y, STORAGE_MAP_WIDTH, STORAGE_MAP_HEIGHT)
                .setPanEnabled(false)
                .setZoomEnabled(false)
                .setShowCompass(false)
                .setShowZoomInfo(false)
                .setShowCoordinates(true)
                .setShowCenterCrosshair(true);
        // The overlay draws the storage markers and turns left-clicks near a marker into
        // selectedStorage.
        storageMap.addOverlay(new StorageMarkerOverlay());
        if (citizen != null) {
            storageMap.centerOn(citizen.blockPosition());
        }

        // Rewraps the history loaded by resolveCitizenAndHistory, then applies any pending wait
        // state to the new widgets.
        rebuildWrappedChatLines();
        updateChatWidgetState();
        setInitialFocus(chatInput);
    }

    /**
     * Switches between the normal view and the storage panel. Focus is cleared in both directions
     * so keystrokes can't reach a hidden edit box. Opening marks the list as loading, resets its
     * scroll, re-centres the map and requests a snapshot. Without a citizen no request is sent and
     * loading is cleared at once. Closing restores the widgets and refocuses the chat input.
     */
    private void setStoragePanelOpen(boolean open) {
        this.storagePanelOpen = open;
        if (chatInput != null) {
            chatInput.setFocused(false);
        }
        setFocused(null);
        setNormalWidgetsVisible(!open);
        if (!open) {
            if (chatInput != null) {
                setInitialFocus(chatInput);
            }
            return;
        }
        storageLoading = true;
        storageCitizenScroll = 0;
        if (citizen != null) {
            if (storageMap != null) {
                storageMap.centerOn(citizen.blockPosition());
            }
            PacketDistributor.sendToServer(new RentalStorageRequestC2S(citizen.getId(), citizen.getUUID()));
        } else {
            storageLoading = false;
        }
    }

    /**
     * Hiding the widgets also stops the default widget handling from treating them as hovered or
     * clicked.
     */
    private void setNormalWidgetsVisible(boolean visible) {
        if (chatInput != null) chatInput.visible = visible;
        if (sendButton != null) sendButton.visible = visible;
        if (followButton != null) followButton.visible = visible;
        if (buildTownHallHereButton != null) buildTownHallHereButton.visible = visible;
        if (extendDaysInput != null) extendDaysInput.visible = visible;
        if (extendButton != null) extendButton.visible = visible;
        if (storageButton != null) storageButton.visible = visible;
    }

    /**
     * Entry point for the server's storage snapshot. A snapshot is dropped unless both its entity
     * id and its UUID match this screen's citizen, so a reply for another citizen can't overwrite
     * the panel.
     */
    public void receiveStorageAssignments(RentalStorageAssignmentsS2C snapshot) {
        if (snapshot == null || snapshot.openedCitizenId() != menu.getCitizenEntityId()
                || citizen == null || !citizen.getUUID().equals(snapshot.openedCitizenUuid())) {
            return;
        }
        storageEntries = snapshot.storages();
        storageCitizens = snapshot.citizens();
        storageLoading = false;
        // Re-clamps the scroll in case the list shrank. With 8 visible rows, going from 20
        // citizens at scroll 12 down to 10 citizens gives a maximum of 2, so the scroll becomes 2.
        storageCitizenScroll = Math.min(storageCitizenScroll, maxStorageCitizenScroll());
        // The current selection is kept if its position is still listed; otherwise one storage is
        // auto-selected when it is the only one, and the selection is cleared in every other case.
        boolean selectedStillExists = selectedStorage != null
                && storageEntries.stream().anyMatch(entry -> entry.pos().equals(selectedStorage));
        if (!selectedStillExists) {
            selectedStorage = storageEntries.size() == 1 ? storageEntries.get(0).pos() : null;
        }
        if (storageMap != null) {
            storageMap.centerOn(citizen.blockPosition());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // EXTEND RENTAL
    // ═══════════════════════════════════════════════════════════════════════════

    private void onExtendDaysChanged(String value) {
        // Any edit cancels a pending confirmation, so the second click always confirms the amount
        // currently shown.
        extendAwaitingConfirmation = false;
        try {
            // Empty text gives 0 and leading zeros parse normally ("0007" → 7); "3000000000"
            // overflows int and also ends as 0.
            int parsed = value.isEmpty() ? 0 : Integer.parseInt(value);
            extendDays = parsed > 0 ? parsed : 0;
        } catch (NumberFormatException e) {
            extendDays = 0;
        }
        updateExtendButton();
    }

    /**
     * Runs through stages on each click: validate the days, check the cached balance, arm the
     * confirmation on the first click, and send on the second. Each early exit clears the armed
     * state.
     */
    private void onExtendRental() {
        long totalCost = getExtendCost();
        // getExtendCost returns -1 for non-positive days or an overflowed product, so both cases
        // show the invalid-days message.
        if (extendDays <= 0 || totalCost < 0L) {
            showClientMessage(Component.translatable("iv.ui.rental_citizen_ui.bitte_eine_gueltige_tageszahl_eingeben").withStyle(ChatFormatting.RED));
            extendAwaitingConfirmation = false;
            updateExtendButton();
            return;
        }

        // With no player the balance check is skipped and the flow goes straight on to
        // confirmation.
        if (minecraft != null && minecraft.player != null) {
            long balance = ClientBalanceCache.getBalance();
            if (balance < totalCost) {
                extendAwaitingConfirmation = false;
                updateExtendButton();
                showClientMessage(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.not_enough_v", OnlineSafeCurrencyV39.format(totalCost))
                        .withStyle(ChatFormatting.RED));
                return;
            }
        }

        // The first valid click only arms the confirmation: the button label switches and a yellow
        // message shows the days and the formatted total.
        if (!extendAwaitingConfirmation) {
            extendAwaitingConfirmation = true;
            updateExtendButton();
            showClientMessage(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.extension_confirmation", extendDays, OnlineSafeCurrencyV39.format(totalCost))
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // The request carries only the entity id and the day count.
        PacketDistributor.sendToServer(new ExtendRentalC2S(menu.getCitizenEntityId(), extendDays));
        extendAwaitingConfirmation = false;
        updateExtendButton();
    }

    /**
     * Returns the total price, or -1 when days are non-positive or the long product overflows; for
     * example, 30 days gives 9600.
     */
    private long getExtendCost() {
        if (extendDays <= 0) return -1L;
        try {
            return Math.multiplyExact((long) extendDays, COST_PER_DAY);
        } catch (ArithmeticException overflow) {
            return -1L;
        }
    }

    private void updateExtendButton() {
        if (extendButton == null) return;

        // The button is active only for a positive day count with a valid cost; while armed, its
        // label reads as a confirm prompt.
        extendButton.active = extendDays > 0 && getExtendCost() >= 0L;
        extendButton.setMessage(extendAwaitingConfirmation
                ? Component.translatable("iv.ui.rental_citizen_ui.bestaetigen")
                : Component.translatable("screen.intelligentvillagers.rental_citizen_ui.extend"));
    }

    /**
     * When this screen is showing, the message goes into the chat box as plain text (getString
     * drops the style). Otherwise it goes to the player's chat. It is appended with false so it
     * never clears a pending reply.
     */
    private void showClientMessage(Component message) {
        if (minecraft != null && minecraft.screen == this) {
            appendChatMessage(message.getString(), false);
        } else if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(message, false);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // CHAT FUNCTIONALITY
    // ═══════════════════════════════════════════════════════════════════════════

    private void sendChatMessage() {
        // Only one message can be in flight at a time; further presses are ignored until the reply
        // or the timeout.
        if (chatInput == null || waitingForResponse) return;

        String message = chatInput.getValue().trim();
        // Whitespace-only input is ignored and the input is left unchanged.
        if (message.isEmpty()) return;

        // The local echo uses § formatting codes, an aqua label and white text, and is stored
        // before the server sees the message.
        String youLabel = Component.translatable("screen.intelligentvillagers.rental_citizen_ui.you").getString();
        // Add user message to chat display
        appendChatMessage("§b" + youLabel + "§f " + message, false);

        // Clear input
        chatInput.setValue("");
        // The wait starts before the "chat|"-prefixed action is sent; it ends through
        // addChatMessage or the containerTick timeout.
        setWaitingForResponse(true);

        // Send to server
        PacketDistributor.sendToServer(new RentalCitizenActionC2S(
                menu.getCitizenEntityId(),
                "chat|" + message
        ));
    }

    /**
     * Entry point for the citizen's replies; unlike local echoes, a reply ends the pending wait.
     */
    public void addChatMessage(String message) {
        appendChatMessage(message, true);
    }

    /**
     * Stores a bounded message in the shared history, rereads the snapshot and rewraps every line.
     * It keeps the view in place: at the bottom the view follows new lines, and when scrolled up
     * the offset grows by the lines just added. For example, an offset of 5 plus a message that
     * wraps to 3 lines gives 8, then clamped.
     */
    private void appendChatMessage(String message, boolean completesPendingResponse) {
        if (message == null || message.isEmpty()) return;
        message = boundChatMessage(message);

        boolean wasAtBottom = chatScrollOffset == 0;
        int previousScrollOffset = chatScrollOffset;
        // Wraps at CHAT_WIDTH - 4, the same 128-pixel width rebuildWrappedChatLines uses, so the
        // line count matches what was added to wrappedChatLines.
        int appendedVisualLines = Math.max(1, font.split(Component.literal(message), Math.max(1, CHAT_WIDTH - 4)).size());
        appendChatHistory(chatHistoryKey, message);
        chatHistory = getChatHistorySnapshot(chatHistoryKey);
        rebuildWrappedChatLines();

        if (wasAtBottom) {
            chatScrollOffset = 0;
        } else {
            chatScrollOffset = clampChatScroll(previousScrollOffset + appendedVisualLines);
        }
        // Only messages that complete a response (replies via addChatMessage) release the wait;
        // echoes and client notices leave it set.
        if (completesPendingResponse && waitingForResponse) {
            setWaitingForResponse(false);
        }
    }

    /**
     * Arms the 1000-tick timer when waiting starts and zeroes it when waiting stops, then syncs
     * the widgets.
     */
    private void setWaitingForResponse(boolean waiting) {
        waitingForResponse = waiting;
        chatResponseTimeoutTicks = waiting ? CHAT_RESPONSE_TIMEOUT_TICKS : 0;
        updateChatWidgetState();
    }

    /**
     * While waiting, the send button is disabled and the input is read-only; typing and sending
     * come back together.
     */
    private void updateChatWidgetState() {
        if (sendButton != null) {
            sendButton.active = !waitingForResponse;
        }
        if (chatInput != null) {
            chatInput.setEditable(!waitingForResponse);
        }
    }

    @Override
    public void containerTick() {
        // Counts down only while a reply is pending. When the counter reaches zero the wait ends
        // and a timeout notice naming the citizen is added to the chat.
        super.containerTick();
        if (!waitingForResponse) {
            return;
        }
        if (chatResponseTimeoutTicks > 0) {
            chatResponseTimeoutTicks--;
        }
        if (chatResponseTimeoutTicks <= 0) {
            setWaitingForResponse(false);
            // Uses the translated fallback name when the entity was never resolved.
            String citizenName = citizen != null
                    ? citizen.getName().getString()
                    : Component.translatable("screen.intelligentvillagers.rental_citizen_ui.citizen_fallback").getString();
            showClientMessage(Component.translatable("message.intelligentvillagers.conversation.timeout", citizenName));
        }
    }

    private static void appendChatHistory(UUID citizenKey, String message) {
        // The map is static, and an access-ordered LinkedHashMap changes its order even on reads,
        // so every access goes through this same lock.
        synchronized (CHAT_HISTORY_BY_CITIZEN) {
            java.util.ArrayDeque<String> history =
                    CHAT_HISTORY_BY_CITIZEN.computeIfAbsent(citizenKey, ignored -> new java.util.ArrayDeque<>());
            // Append, then trim from the front; the 41st message pushes out the oldest one.
            history.addLast(message);
            while (history.size() > MAX_CHAT_MESSAGES_PER_CITIZEN) {
                history.removeFirst();
            }
        }
    }

    /**
     * Bounds a single chat entry before it is stored. Longer text keeps its
     * prefix and marks the omitted suffix with an ellipsis.
     */
    private static String boundChatMessage(String message) {
        // For example, a 3000-character message keeps its first 2045 characters plus "...", 2048
        // in total.
        if (message.length() <= MAX_CHAT_MESSAGE_CHARS) {
            return message;
        }
        int end = MAX_CHAT_MESSAGE_CHARS - 3;
        // If the cut would leave a lone high surrogate, one more character is dropped, so the
        // result is 2047 characters and no code point is split.
        if (end > 0 && Character.isHighSurrogate(message.charAt(end - 1))) {
            end--;
        }
        return message.substring(0, end) + "...";
    }

    /**
     * Looks up the menu's entity id in the client level. If no RentalCitizenEntity is loaded
     * there, citizen stays null and the id-derived history key stays in use.
     */
    private void resolveCitizenAndHistory() {
        if (minecraft == null || minecraft.level == null) return;
        Entity entity = minecraft.level.getEntity(menu.getCitizenEntityId());
        if (entity instanceof RentalCitizenEntity rentalCitizen) {
            citizen = rentalCitizen;
            chatHistoryKey = rentalCitizen.getUUID();
            chatHistory = getChatHistorySnapshot(chatHistoryKey);
        }
    }

    /**
     * Returns an immutable copy made under the lock, so callers can iterate it freely; an unknown
     * citizen gives an empty list.
     */
    private static List<String> getChatHistorySnapshot(UUID citizenKey) {
        synchronized (CHAT_HISTORY_BY_CITIZEN) {
            java.util.ArrayDeque<String> history = CHAT_HISTORY_BY_CITIZEN.get(citizenKey);
            return history == null ? List.of() : List.copyOf(history);
        }
    }

    /**
     * Rewraps every stored message from scratch, then clamps the offset, because the total line
     * count may have changed.
     */
    private void rebuildWrappedChatLines() {
        wrappedChatLines.clear();
        int wrapWidth = Math.max(1, CHAT_WIDTH - 4);
        for (String message : chatHistory) {
            wrappedChatLines.addAll(font.split(Component.literal(message), wrapWidth));
        }
        chatScrollOffset = clampChatScroll(chatScrollOffset);
    }

    /**
     * With a 9-pixel font line height the stride is 11, so (60 - 4) / 11 = 5 lines fit; the result
     * is never below 1.
     */
    private int getMaxVisibleLines() {
        return Math.max(1, (CHAT_HEIGHT - 4) / getChatLineStride());
    }

    private int getChatLineStride() {
        return this.font.lineHeight + 2;
    }

    /**
     * The number of lines hidden above the view, e.g. 12 wrapped lines with 5 visible allows an
     * offset of up to 7.
     */
    private int getMaxChatScroll() {
        return Math.max(0, wrappedChatLines.size() - getMaxVisibleLines());
    }

    /**
     * Keeps any requested offset between 0 and getMaxChatScroll.
     */
    private int clampChatScroll(int requestedOffset) {
        return Math.max(0, Math.min(requestedOffset, getMaxChatScroll()));
    }

    /**
     * Messages are matched by the menu's entity id, not by UUID.
     */
    public boolean acceptsChatMessageFor(int citizenEntityId) {
        return menu.getCitizenEntityId() == citizenEntityId;
    }

    /**
     * Returns the given screen only if it is this screen type and is open for the same citizen id;
     * otherwise null.
     */
    public static RentalCitizenUIScreen findMatchingChatScreen(Screen screen, int citizenEntityId) {
        if (screen instanceof RentalCitizenUIScreen rentalScreen && rentalScreen.acceptsChatMessageFor(citizenEntityId)) {
            return rentalScreen;
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // FOLLOW FUNCTIONALITY
    // ═══════════════════════════════════════════════════════════════════════════

    private void toggleFollow() {
        // Reads the entity's current follow state, flips the button label right away and sends
        // "follow" or "stay"; nothing here reconciles the label with the server's result.
        if (citizen == null) return;

        boolean newFollowState = !citizen.isFollowing();
        followButton.setMessage(Component.translatable(newFollowState
                ? "screen.intelligentvillagers.rental_citizen_ui.stop"
                : "screen.intelligentvillagers.rental_citizen_ui.follow"));

        PacketDistributor.sendToServer(new RentalCitizenActionC2S(
                menu.getCitizenEntityId(),
                newFollowState ? "follow" : "stay"
        ));
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // BUILD TOWN HALL HERE
    // ═══════════════════════════════════════════════════════════════════════════

    private void onBuildTownHallHere() {
        // Opens the blueprint palette with this screen as its parent, passing the citizen id and
        // the "townhall" key.
        int citizenId = menu.getCitizenEntityId();
        if (minecraft != null) {
            minecraft.setScreen(new BlueprintMaterialPaletteScreen(
                    this,
                    citizenId,
                    "townhall",
                    Component.translatable("screen.intelligentvillagers.rental_citizen_ui.build_townhall").getString(),
                    1,
                    true));
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // RENDER
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With the panel open, super.render is skipped entirely, so slots, labels and normal
        // widgets are not drawn.
        if (storagePanelOpen) {
            renderBackground(g, mouseX, mouseY, partialTick);
            renderStoragePanel(g, mouseX, mouseY);
            return;
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * The close button is drawn by hand rather than as a widget; mouseClicked hit-tests the same
     * rectangle at CHAT_LEFT, topPos + 180, so both places must change together.
     */
    private void renderStoragePanel(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, STORAGE_MODAL_BACKGROUND);
        String title = fitText(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage_title").getString(), STORAGE_MAP_WIDTH);
        g.drawString(font, title, leftPos + STORAGE_MAP_X, topPos + 7, 0xFFFFFF, false);

        if (storageMap != null) {
            storageMap.render(g, mouseX, mouseY);
        }
        renderStorageCitizenList(g, mouseX, mouseY);

        int closeX = leftPos + CHAT_LEFT;
        int closeY = topPos + 180;
        g.fill(closeX, closeY, closeX + CHAT_WIDTH, closeY + 18, 0xFF404040);
        // The inner fill brightens while the cursor is over the close rectangle.
        g.fill(closeX + 1, closeY + 1, closeX + CHAT_WIDTH - 1, closeY + 17,
                pointInRect(mouseX, mouseY, closeX, closeY, CHAT_WIDTH, 18) ? 0xFF777777 : 0xFF606060);
        String close = Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage_close").getString();
        g.drawCenteredString(font, fitText(close, CHAT_WIDTH - 6), closeX + CHAT_WIDTH / 2, closeY + 5, 0xFFFFFF);
    }

    /**
     * Draws the header, then one status line (loading, no storages, or pick a storage), then the
     * visible window of citizen rows starting 50 pixels down. While loading, the rows are not
     * drawn at all.
     */
    private void renderStorageCitizenList(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos + STORAGE_LIST_X;
        int y = topPos + STORAGE_LIST_Y;
        g.fill(x, y, x + STORAGE_LIST_WIDTH, y + STORAGE_LIST_HEIGHT, 0xE0181818);
        g.fill(x, y, x + STORAGE_LIST_WIDTH, y + 1, 0xFF777777);
        g.drawString(font, fitText(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage_citizens").getString(),
                STORAGE_LIST_WIDTH - 8), x + 4, y + 4, 0xFFFFFF, false);

        if (storageLoading) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage_loading"),
                    x + 4, y + 20, 0xAAAAAA, false);
            return;
        }
        if (storageEntries.isEmpty()) {
            java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                    font.split(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage_none"),
                            STORAGE_LIST_WIDTH - 8);
            int lineY = y + 20;
            // At most two wrapped lines of the no-storage text fit above the row area.
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.drawString(font, lines.get(i), x + 4, lineY, 0xFFAA55, false);
                lineY += font.lineHeight + 1;
            }
        } else if (selectedStorage == null) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.rental_citizen_ui.storage_select"),
                    x + 4, y + 20, 0xFFDD55, false);
        }

        int firstY = y + 50;
        int rows = visibleStorageCitizenRows();
        // Draws only the rows from storageCitizenScroll up to the visible count or the end of the
        // list.
        for (int i = storageCitizenScroll, end = Math.min(storageCitizens.size(), storageCitizenScroll + rows); i < end; i++) {
            RentalStorageAssignmentsS2C.CitizenInfo info = storageCitizens.get(i);
            int rowY = firstY + (i - storageCitizenScroll) * STORAGE_LIST_ROW_HEIGHT;
            boolean hovered = pointInRect(mouseX, mouseY, x + 2, rowY, STORAGE_LIST_WIDTH - 4, STORAGE_LIST_ROW_HEIGHT);
            if (hovered) {
                g.fill(x + 2, rowY, x + STORAGE_LIST_WIDTH - 2, rowY + STORAGE_LIST_ROW_HEIGHT, 0xFF343434);
            }
            // "[x]" in green means assigned to the selected storage, "[>]" in yellow means
            // assigned elsewhere, and "[ ]" means unassigned.
            boolean assignedHere = selectedStorage != null && selectedStorage.equals(info.assignedStorage());
            String marker = assignedHere ? "[x] " : info.assignedStorage() != null ? "[>] " : "[ ] ";
            int color = assignedHere ? 0x55FF55 : info.assignedStorage() != null ? 0xFFFF55 : 0xDDDDDD;
            g.drawString(font, fitText(marker + info.name(), STORAGE_LIST_WIDTH - 8), x + 4, rowY + 2, color, false);
        }
    }

    private int visibleStorageCitizenRows() {
        // (150 - 50 - 4) / 12 gives 8 visible rows.
        return Math.max(1, (STORAGE_LIST_HEIGHT - 50 - 4) / STORAGE_LIST_ROW_HEIGHT);
    }

    private int maxStorageCitizenScroll() {
        // For example, 20 citizens with 8 visible rows allows a scroll of up to 12.
        return Math.max(0, storageCitizens.size() - visibleStorageCitizenRows());
    }

    /**
     * Map overlay that reads the screen's storage state: it draws a marker for each storage entry
     * and sets selectedStorage from clicks.
     */
    private final class StorageMarkerOverlay implements MapOverlay {
        @Override
        public void render(GuiGraphics graphics, MapPanel panel, int mouseX, int mouseY) {
            for (RentalStorageAssignmentsS2C.StorageInfo storage : storageEntries) {
                int[] point = panel.worldToScreen(storage.pos());
                // A null point is skipped; neither drawing nor hit-testing uses it.
                if (point == null) {
                    continue;
                }
                boolean selected = storage.pos().equals(selectedStorage);
                int color = selected ? 0xFF55FF55 : 0xFFFFAA00;
                // A 9x9 dark border, a 7x7 coloured fill (green when selected, orange otherwise),
                // then an "L" glyph on top.
                graphics.fill(point[0] - 4, point[1] - 4, point[0] + 5, point[1] + 5, 0xE0101010);
                graphics.fill(point[0] - 3, point[1] - 3, point[0] + 4, point[1] + 4, color);
                graphics.drawString(font, "L", point[0] - 2, point[1] - 4, 0xFF101010, false);
            }
        }

        @Override
        public boolean handleClick(MapPanel panel, double mouseX, double mouseY, int button) {
            if (button != 0) {
                return false;
            }
            // Chooses the nearest marker within 7 pixels, comparing squared distances against 49
            // so no square root is needed. A click 5 pixels right and 3 down scores 34 and selects
            // that marker. Returning false when nothing is close enough leaves the click
            // unconsumed.
            RentalStorageAssignmentsS2C.StorageInfo closest = null;
            double best = 7.0 * 7.0;
            for (RentalStorageAssignmentsS2C.StorageInfo storage : storageEntries) {
                int[] point = panel.worldToScreen(storage.pos());
                if (point == null) {
                    continue;
                }
                double dx = mouseX - point[0];
                double dy = mouseY - point[1];
                double distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    closest = storage;
                }
            }
            if (closest == null) {
                return false;
            }
            selectedStorage = closest.pos();
            return true;
        }
    }

    /**
     * Fills the panel, then draws the inventory areas and the translucent chat box; chat text is
     * drawn later, in renderLabels.
     */
    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {

        // Background panel
        g.fill(leftPos, topPos,
                leftPos + imageWidth,
                topPos  + imageHeight,
                0xC0101010);

        // ── PLAYER INVENTORY (Column 1: X 8-168) ─────────────────────────────────
        renderPlayerInventory(g, leftPos + PLAYER_COLUMN_X, topPos + 82);

        // ── EQUIPMENT SLOTS (Column 3, top: X 308-470) ───────────────────────────
        renderEquipmentSlots(g, leftPos + RIGHT_COLUMN_X, topPos + 18);

        // ── CITIZEN INVENTORY (Column 3, bottom: X 308-470) ──────────────────────
        renderCitizenInventory(g, leftPos + RIGHT_COLUMN_X, topPos + 128);

        // ── CHAT (Column 2: X 174-306) ───────────────────────────────────────────
        int chatX = leftPos + CHAT_LEFT;
        int chatY = topPos  + CHAT_TOP;
        g.fill(chatX, chatY, chatX + CHAT_WIDTH, chatY + CHAT_HEIGHT, 0x80202020);
    }

    /**
     * Renders the citizen's inventory grid (3 rows × 9 columns).
     */
    protected void renderCitizenInventory(GuiGraphics g, int x, int y) {
        // A 9x3 grid of 18-pixel cells, each holding a 16-pixel slot fill offset by 1, with the
        // label 10 pixels above the grid.
        final int slotSize = 18;
        int invWidth  = 9 * slotSize;
        int invHeight = 3 * slotSize;

        // Gray inventory panel
        g.fill(x, y, x + invWidth, y + invHeight, 0xC0101010);

        // Slot borders
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slotX = x + 1 + col * slotSize;
                int slotY = y + 1 + row * slotSize;
                g.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF8B8B8B);
            }
        }

        String invLabel = fitText(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.inventory").getString(), invWidth - 8);
        g.drawString(font, invLabel, x + 4, y - 10, 0xFFFFFF, false);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // LABELS
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {

        // Coordinates in this method are relative to leftPos/topPos, which is why constants such
        // as CHAT_LEFT are used without the panel offset.
        String name = citizen != null
                ? citizen.getName().getString()
                : Component.translatable("screen.intelligentvillagers.rental_citizen_ui.citizen_fallback").getString();
        g.drawString(font, fitText(name, 158), 8, 6, 0xFFFFFF, false);

        // Inventory label
        String invLabel = fitText(Component.translatable("screen.intelligentvillagers.rental_citizen_ui.inventory").getString(), 162);
        g.drawString(font, invLabel, 8, 72, 0xAAAAAA, false);

        int chatX = CHAT_LEFT; // 174

        // Days remaining
        if (citizen != null) {
            String daysText = Component.translatable("screen.intelligentvillagers.rental_citizen_ui.days_left",
                    citizen.getRentalDaysLeft()).getString();
            g.drawString(font, fitText(daysText, 126), chatX, 6, 0xFFD700, false);
        }

        // Extend costs
        long extCost = getExtendCost();
        String formattedCost = extCost >= 0L ? OnlineSafeCurrencyV39.format(extCost) : "-";
        String costText = Component.translatable("screen.intelligentvillagers.rental_citizen_ui.cost", formattedCost).getString();

        // The cost line is green only when the cost is valid and the cached balance covers it; an
        // invalid cost shows "-" in red.
        boolean canAfford = extCost >= 0L && ClientBalanceCache.getBalance() >= extCost;
        int costColor = canAfford ? 0x55FF55 : 0xFF5555;
        // 124 matches init's extend row (20 + 60 + 44); the cost text sits 18 pixels lower, under
        // the 16-pixel input row.
        int extendY = 124;
        g.drawString(font, fitText(costText, CHAT_WIDTH),
                chatX, extendY + 18, costColor, false);

        // Chat history
        renderChatHistory(g);
    }

    /**
     * Picks the window of wrapped lines above the scroll offset and draws it clipped to the padded
     * chat box. For example, 12 lines, 5 visible and an offset of 2 give indices 5 to 9. The clip
     * rectangle adds leftPos/topPos while the text positions do not.
     */
    private void renderChatHistory(GuiGraphics g) {
        int chatLeft = CHAT_LEFT;
        int chatTop = CHAT_TOP;
        int chatX = chatLeft + CHAT_PADDING;
        int chatY = chatTop + CHAT_PADDING;
        int maxLines = getMaxVisibleLines();
        int startIndex = Math.max(0, wrappedChatLines.size() - maxLines - chatScrollOffset);
        int endIndex = Math.min(wrappedChatLines.size(), startIndex + maxLines);

        g.enableScissor(
                leftPos + chatLeft + CHAT_PADDING,
                topPos + chatTop + CHAT_PADDING,
                leftPos + chatLeft + CHAT_WIDTH - CHAT_PADDING,
                topPos + chatTop + CHAT_HEIGHT - CHAT_PADDING);
        // The finally block ensures the scissor is disabled even if drawing throws, so later
        // rendering is not clipped.
        try {
            int yOffset = 0;
            for (int i = startIndex; i < endIndex; i++) {
                g.drawString(font,
                        wrappedChatLines.get(i),
                        chatX, chatY + yOffset, 0xFFFFFF, false);
                yOffset += getChatLineStride();
            }
        } finally {
            g.disableScissor();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With the panel open, every scroll is consumed; over the list, each event moves one row,
        // and scrolling down (negative scrollY) moves toward later citizens.
        if (storagePanelOpen) {
            int x = leftPos + STORAGE_LIST_X;
            int y = topPos + STORAGE_LIST_Y;
            if (pointInRect(mouseX, mouseY, x, y, STORAGE_LIST_WIDTH, STORAGE_LIST_HEIGHT) && scrollY != 0.0) {
                storageCitizenScroll = Math.max(0, Math.min(maxStorageCitizenScroll(),
                        storageCitizenScroll + (scrollY < 0.0 ? 1 : -1)));
            }
            return true;
        }
        int chatLeft = leftPos + CHAT_LEFT;
        int chatTop = topPos + CHAT_TOP;
        if (pointInRect(mouseX, mouseY, chatLeft, chatTop, CHAT_WIDTH, CHAT_HEIGHT)) {
            if (scrollY != 0.0) {
                // Scrolling up raises the offset to show older lines. Fractional amounts round up
                // to whole notches, so 1.5 becomes 2 notches, or 6 lines.
                int direction = scrollY > 0.0 ? 1 : -1;
                int notches = Math.max(1, (int) Math.ceil(Math.abs(scrollY)));
                chatScrollOffset = clampChatScroll(chatScrollOffset + direction * notches * CHAT_SCROLL_LINES_PER_NOTCH);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // With the panel open, every click is consumed. The close button is checked first, then
        // the map overlay, then the citizen rows.
        if (!storagePanelOpen) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int closeX = leftPos + CHAT_LEFT;
        int closeY = topPos + 180;
        if (button == 0 && pointInRect(mouseX, mouseY, closeX, closeY, CHAT_WIDTH, 18)) {
            setStoragePanelOpen(false);
            return true;
        }
        if (storageMap != null && storageMap.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 || button == 1) {
            int listX = leftPos + STORAGE_LIST_X;
            int firstY = topPos + STORAGE_LIST_Y + 50;
            if (pointInRect(mouseX, mouseY, listX + 2, firstY, STORAGE_LIST_WIDTH - 4,
                    visibleStorageCitizenRows() * STORAGE_LIST_ROW_HEIGHT)) {
                // For example, a click 30 pixels below the first row lands on row 2, and the
                // scroll offset is added to get the list index.
                int row = (int) (mouseY - firstY) / STORAGE_LIST_ROW_HEIGHT;
                int index = storageCitizenScroll + row;
                if (index >= 0 && index < storageCitizens.size() && citizen != null) {
                    RentalStorageAssignmentsS2C.CitizenInfo target = storageCitizens.get(index);
                    BlockPos requestedStorage;
                    boolean assign;
                    // A right-click unassigns the citizen from its current storage and does
                    // nothing if it has none. A left-click with a selection toggles: it assigns
                    // when the citizen isn't on the selected storage and unassigns when it is.
                    if (button == 1) {
                        if (target.assignedStorage() == null) {
                            return true;
                        }
                        requestedStorage = target.assignedStorage();
                        assign = false;
                    } else {
                        if (selectedStorage == null) {
                            return true;
                        }
                        requestedStorage = selectedStorage;
                        assign = !selectedStorage.equals(target.assignedStorage());
                    }
                    // The list shows loading until the server's next snapshot arrives through
                    // receiveStorageAssignments.
                    storageLoading = true;
                    PacketDistributor.sendToServer(new RentalStorageAssignC2S(
                            citizen.getId(), citizen.getUUID(), target.entityId(), target.uuid(), requestedStorage, assign));
                }
            }
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // KEYBOARD/MOUSE
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // With the panel open, every key is swallowed, and Escape closes the panel instead of the
        // whole screen.
        if (storagePanelOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                setStoragePanelOpen(false);
            }
            return true;
        }
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            // Enter in the chat box sends; Escape only drops focus from the edit box rather than
            // closing the screen.
            if (focusedInput == this.chatInput && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
                sendChatMessage();
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                focusedInput.setFocused(false);
                return true;
            }

            // Keys the edit box ignores are still consumed, so the inventory key can't close the
            // screen while typing.
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go only to whichever of the two edit boxes has focus.
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Text that fits is returned as is. Otherwise it is cut to the width left after "..." and the
     * ellipsis is appended, and if even "..." doesn't fit, the text is hard-cut with no ellipsis.
     * Null text or a non-positive width gives an empty string.
     */
    private String fitText(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        if (ellipsisWidth >= maxWidth) {
            return font.plainSubstrByWidth(text, maxWidth);
        }
        return font.plainSubstrByWidth(text, maxWidth - ellipsisWidth) + ellipsis;
    }

    /**
     * Only the two edit boxes count, and the chat input is checked first.
     */
    private EditBox getFocusedEditBox() {
        if (chatInput != null && chatInput.isFocused()) {
            return chatInput;
        }
        if (extendDaysInput != null && extendDaysInput.isFocused()) {
            return extendDaysInput;
        }
        return null;
    }
}
