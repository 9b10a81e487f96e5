/*
 * Shows the portal's reachable target worlds from the online backend and a preview of what a
 * transfer would carry, and sends travel or war requests to the server. The screen first resyncs
 * the current world and then loads the world directory asynchronously. Results are applied on the
 * client thread and parsed into WorldRow entries. Clicking a row selects it and asks the server
 * for a preview; the reply comes back through handleTransferPreview and fills TransferRow entries.
 * The layout fields are recomputed before every frame, so drawing and mouse hit-tests share the
 * same geometry.
 */
package com.fenravan.iv.client.crossworld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;
import com.fenravan.iv.net.c2s.crossworld.CrossworldPortalActionC2S;
import com.fenravan.iv.net.c2s.crossworld.CrossworldTransferPreviewC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-GUI fuer das Crossworld-Portal.
 *
 * Zeigt die erreichbaren Zielwelten und eine Vorschau der Follower und Gegenstaende,
 * die beim Transfer mitgenommen werden.
 */
public final class CrossworldPortalScreen extends Screen {
    /**
     * tr prepends this prefix to every suffix, so "status.ready" is looked up as the key K plus
     * "status.ready".
     */
    private static final String K = "iv.crossworld.portal.";
    /**
     * Identifies the portal block; it goes into every packet and is used to match incoming preview
     * replies to this screen.
     */
    private final BlockPos sourcePos;
    private final List<WorldRow> worlds = new ArrayList<>();
    private final List<TransferRow> transferRows = new ArrayList<>();
    /**
     * Index into worlds, with -1 meaning nothing is selected; parseDirectory resets it so an old
     * index never points into a newly loaded list.
     */
    private int selected = -1;
    /**
     * Index of the first visible world row; render and mouseScrolled clamp it to the list size.
     */
    private int scroll = 0;
    private int transferScroll = 0;
    private String status;
    private String transferStatus = tr("status.choose_target");
    /**
     * Set before the asynchronous fetch and cleared in its client-thread callback; refresh returns
     * early while it is true, so fetches never overlap.
     */
    private boolean loading = false;
    /**
     * True from the preview request until the reply arrives; while set, the transfer panel shows a
     * checking hint instead of transferStatus.
     */
    private boolean previewLoading = false;

    /**
     * Written only by layout and read by init, render, renderTransferPanel and the mouse handlers.
     */
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    private int transferX, transferY, transferW, transferH;

    public CrossworldPortalScreen(BlockPos sourcePos, String message) {
        super(Component.translatable("iv.crossworld.portal.title"));
        this.sourcePos = sourcePos;
        // A null or blank opening message falls back to the translated ready text.
        this.status = message == null || message.isBlank() ? tr("status.ready") : message;
    }

    @Override
    protected void init() {
        // Must run before the buttons are built, because their bounds read the panel fields.
        layout();
        addRenderableWidget(Button.builder(Component.translatable("iv.crossworld.portal.btn.back"), b -> onClose())
                .bounds(panelX + 10, panelY + 8, 70, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.crossworld.portal.btn.refresh"), b -> refresh())
                .bounds(panelX + panelW - 88, panelY + 8, 76, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.crossworld.portal.btn.travel_info"), b -> showTravelInfo())
                .bounds(panelX + panelW - 176, panelY + 8, 82, 18).build());

        // The action strings passed here must equal the literals that sendPortalAction checks.
        addRenderableWidget(Button.builder(Component.translatable("iv.crossworld.portal.btn.travel"), b -> sendPortalAction("TRAVEL_PREPARE"))
                .bounds(panelX + 12, panelY + panelH - 56, 82, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("iv.crossworld.portal.btn.war"), b -> sendPortalAction("DECLARE_WAR"))
                .bounds(panelX + 102, panelY + panelH - 56, 82, 20).build());

        // init runs again on every resize, so this guard reloads only when nothing is loaded and
        // no fetch is running; an empty result from a failed load is retried on the next resize.
        if (worlds.isEmpty() && !loading) refresh();
    }

    private void layout() {
        // The margin is width/32 clamped to 10..24, e.g. width 480 gives 15 and width 1000 gives
        // 24.
        int margin = Math.max(10, Math.min(24, width / 32));
        panelX = margin;
        panelY = margin;
        panelW = width - margin * 2;
        panelH = height - margin * 2;
        listX = panelX + 12;
        listY = panelY + 46;

        int contentW = panelW - 24;
        // Leaves 46 pixels above for the header and room below for the action buttons and status
        // line, with 70 as the minimum height.
        int contentH = Math.max(70, panelH - 112);
        // Wide panels put the preview beside the list: for width 952 the margin is 24, panelW is
        // 904, contentW is 880, listW is 545, transferX is 591 and transferW is 325.
        boolean split = contentW >= 640;
        if (split) {
            listW = Math.max(270, contentW * 62 / 100);
            listH = contentH;
            transferX = listX + listW + 10;
            transferY = listY;
            transferW = Math.max(230, panelX + panelW - 12 - transferX);
            transferH = contentH;
        } else {
            // Narrow panels stack the preview below the list: contentH 210 gives transferH 74
            // (210/3 is 70, raised to 74) and listH 128.
            transferH = Math.max(74, contentH / 3);
            listW = contentW;
            listH = Math.max(70, contentH - transferH - 8);
            transferX = listX;
            transferY = listY + listH + 8;
            transferW = contentW;
        }
    }

    private void refresh() {
        if (loading) return;
        SecureOnlineSessionV28 session = ClientOnlineSessionV36.session();
        // Without an active online session nothing is fetched and only the status line changes.
        if (session == null || !ClientOnlineSessionV36.activeSession()) {
            status = tr("status.no_session");
            return;
        }
        loading = true;
        status = tr("status.loading_worlds");
        // A new API client is built on each refresh from the configured backend base URL.
        SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
        String sourceWorld = OnlineModeManager.config().getWorldId();
        String sourceServer = OnlineModeManager.config().getServerId();
        // Vor dem Directory-Abruf wird die aktuelle Welt neu synchronisiert;
        // erst danach wird die Zielliste geladen.
        ClientOnlineSessionV36.syncCrossworldWorldAsync(true)
                .whenComplete((ignored, syncErr) -> api.crossworldDirectoryV11(
                        sourceWorld,
                        sourceServer,
                        session.minecraftUuid(),
                        session.minecraftName(),
                        false,
                        80).whenComplete((body, err) -> Minecraft.getInstance().execute(() -> {
            // Queued onto the client thread with Minecraft.execute because render reads the same
            // fields; loading is cleared before the error check, so a failed fetch still allows
            // another refresh.
            loading = false;
            if (err != null) {
                // The status line shows the innermost cause's message, as found by cleanError.
                status = cleanError(err);
                return;
            }
            parseDirectory(body);
        })));
    }

    private void parseDirectory(String body) {
        // The list, selection and preview are cleared before parsing, so a failed parse never
        // leaves rows from the previous directory.
        worlds.clear();
        selected = -1;
        clearTransferPreview("Waehle eine Zielwelt aus.");
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // A missing or non-array "worlds" member is treated as an empty directory.
            JsonArray arr = root.has("worlds") && root.get("worlds").isJsonArray() ? root.getAsJsonArray("worlds") : new JsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject w = arr.get(i).getAsJsonObject();
                // Missing fields become "" through str, 25565 for the port (the default Minecraft
                // port), and 0 or false for the counts and flags.
                worlds.add(new WorldRow(
                        str(w, "worldId"), str(w, "serverId"), str(w, "worldName"), str(w, "worldType"),
                        str(w, "serverAddress"), num(w, "serverPort", 25565), num(w, "playersOnline", 0), num(w, "maxPlayers", 0),
                        bool(w, "canVisit", false), bool(w, "canDeclareWar", false), bool(w, "warActive", false), str(w, "visitReason")));
            }
            status = worlds.isEmpty() ? tr("status.empty_worlds") : tr("status.loaded_worlds", worlds.size());
        } catch (Throwable t) {
            status = tr("status.parse_error", t.getMessage());
        }
    }

    private void showTravelInfo() {
        // Guards against no selection as well as a stale index.
        if (selected < 0 || selected >= worlds.size()) {
            status = tr("status.select_first");
            return;
        }
        WorldRow w = worlds.get(selected);
        if (!w.canVisit()) {
            status = tr("status.visit_blocked", w.reason());
            return;
        }
        // A visitable world without a server address can't be shown as a direct destination.
        if (w.serverAddress().isBlank()) {
            status = tr("status.no_direct_address");
            return;
        }
        // Reports the target address and port together with the number of preview rows currently
        // loaded.
        status = tr("status.target_info", w.serverAddress(), w.serverPort(), transferRows.size());
    }

    private void sendPortalAction(String action) {
        if (selected < 0 || selected >= worlds.size()) {
            status = tr("status.select_first");
            return;
        }
        WorldRow w = worlds.get(selected);
        // Travel needs canVisit; when war could be declared instead, a different message says so.
        if ("TRAVEL_PREPARE".equals(action) && !w.canVisit()) {
            status = w.canDeclareWar() ? tr("status.travel_blocked_war", w.reason()) : tr("status.travel_blocked", w.reason());
            return;
        }
        // War may be requested when declaring is allowed or a war is already active.
        if ("DECLARE_WAR".equals(action) && !w.canDeclareWar() && !w.warActive()) {
            status = tr("status.war_not_allowed", w.reason());
            return;
        }
        // The packet carries the portal position, the action name and the target's world and
        // server ids.
        PacketDistributor.sendToServer(new CrossworldPortalActionC2S(sourcePos, action, w.worldId(), w.serverId()));
        // The travel message counts the preview rows present at the moment of sending.
        status = "DECLARE_WAR".equals(action) ? tr("status.war_sent") : tr("status.travel_sent", transferRows.size());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Recomputes the geometry each frame so size changes apply before drawing; render and the
        // mouse handlers then use these values.
        layout();
        // Draws a shadow offset by 3 pixels, then the panel, then a 2-pixel accent bar along the
        // top.
        g.fill(panelX + 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 3, 0x77000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xE00B111B);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, 0xFF58D1FF);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, panelY + 12, 0xFFFFD070);

        g.fill(listX, listY, listX + listW, listY + listH, 0x66141A24);
        int rowH = 25;
        // One row per 25 pixels and at least one, e.g. listH 128 shows 5 rows.
        int visible = Math.max(1, listH / rowH);
        int maxScroll = Math.max(0, worlds.size() - visible);
        // Clamping here keeps scroll valid after the list shrinks, for example after a refresh.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        for (int i = 0; i < visible; i++) {
            int idx = scroll + i;
            if (idx >= worlds.size()) break;
            WorldRow w = worlds.get(idx);
            int y = listY + i * rowH;
            boolean hover = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY < y + rowH;
            // Selection wins over hover, and hover wins over the alternating stripes.
            int bg = idx == selected ? 0x5535A9FF : (hover ? 0x2235A9FF : (idx % 2 == 0 ? 0x12FFFFFF : 0x08FFFFFF));
            g.fill(listX + 1, y + 1, listX + listW - 1, y + rowH - 1, bg);
            // Worlds that can't be visited are drawn in a red tint.
            int color = w.canVisit() ? 0xFFE8F6FF : 0xFFFFA0A0;
            g.drawString(font, safeName(w), listX + 8, y + 4, color, false);
            // The meta line shows an active war first, then a possible war, and otherwise the
            // backend's reason text.
            String meta = w.worldType() + " | " + w.playersOnline() + "/" + w.maxPlayers() + " | " + (w.warActive() ? tr("meta.war") : (w.canDeclareWar() ? tr("meta.war_possible") : w.reason()));
            g.drawString(font, fit(meta, listW - 16), listX + 8, y + 15, 0xFF9FB5C6, false);
        }

        renderTransferPanel(g, mouseX, mouseY);
        int sy = panelY + panelH - 30;
        // The status text is yellow while the directory is loading.
        g.drawString(font, status == null ? "" : status, panelX + 12, sy, loading ? 0xFFFFD070 : 0xFFE0E0E0, false);
        g.drawString(font, tr("label.portal", sourcePos.toShortString()), panelX + panelW - 160, sy, 0xFF7FA8C0, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            // The divisor must equal the rowH of 25 in render: with scroll 2, a click 60 pixels
            // below listY gives 2 + 2 = row 4.
            int idx = scroll + (int)((mouseY - listY) / 25.0);
            if (idx >= 0 && idx < worlds.size()) {
                selected = idx;
                WorldRow w = worlds.get(idx);
                status = w.canVisit() ? tr("status.selected", w.worldName()) : tr("status.selected_blocked", w.worldName(), w.reason());
                // Every click on a row asks for a new preview, even when the same row is clicked
                // again.
                requestTransferPreview();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Ueber der Transfer-Vorschau scrollt das Mausrad deren Zeilen, sonst die Weltliste.
        if (mouseX >= transferX && mouseX <= transferX + transferW && mouseY >= transferY && mouseY <= transferY + transferH) {
            // Must match renderTransferPanel's row math: transferH 210 gives (210 - 46) / 30 = 5
            // visible rows.
            int visibleTransfers = Math.max(1, (transferH - 46) / 30);
            int maxTransferScroll = Math.max(0, transferRows.size() - visibleTransfers);
            // signum moves one row per wheel event, and a positive scrollY (wheel up) lowers the
            // offset.
            transferScroll = Math.max(0, Math.min(maxTransferScroll, transferScroll - (int) Math.signum(scrollY)));
            return true;
        }
        int visible = Math.max(1, listH / 25);
        int maxScroll = Math.max(0, worlds.size() - visible);
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY)));
        // The event is consumed anywhere outside the preview, even away from the list.
        return true;
    }

    private void requestTransferPreview() {
        // Clearing first drops rows from an earlier selection, so a late reply is the only thing
        // that can fill the panel again.
        clearTransferPreview(tr("status.transfer_loading"));
        previewLoading = true;
        // The request carries only the portal position, so the preview doesn't depend on which
        // target world is selected.
        PacketDistributor.sendToServer(new CrossworldTransferPreviewC2S(sourcePos));
    }

    /**
     * The reply is applied only when the open screen is a portal screen for the same block
     * position; otherwise it is dropped.
     */
    public static void handleTransferPreview(BlockPos sourcePos, String manifestJson) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CrossworldPortalScreen screen && screen.sourcePos.equals(sourcePos)) {
            screen.acceptTransferPreview(manifestJson);
        }
    }

    private void acceptTransferPreview(String manifestJson) {
        previewLoading = false;
        transferRows.clear();
        transferScroll = 0;
        try {
            JsonArray arr;
            // Das Manifest ist entweder ein reines Entity-Array oder ein Objekt
            // ({entities, carriedStacks}) mit Followern und getragenen Gegenstaenden.
            JsonElement parsed = JsonParser.parseString(manifestJson == null || manifestJson.isBlank() ? "{}" : manifestJson);
            // The plain array form carries entities only, with no carried stacks.
            if (parsed.isJsonArray()) {
                arr = parsed.getAsJsonArray();
            } else {
                JsonObject root = parsed.getAsJsonObject();
                arr = root.has("entities") && root.get("entities").isJsonArray() ? root.getAsJsonArray("entities") : new JsonArray();
                JsonArray stacks = root.has("carriedStacks") && root.get("carriedStacks").isJsonArray() ? root.getAsJsonArray("carriedStacks") : new JsonArray();
                // Stacks are added before entities, so carried items are listed first.
                for (int i = 0; i < stacks.size(); i++) {
                    // Entries that aren't objects are skipped in both loops rather than failing
                    // the whole preview.
                    if (!stacks.get(i).isJsonObject()) continue;
                    JsonObject stack = stacks.get(i).getAsJsonObject();
                    String name = str(stack, "displayName");
                    // An item with no display name is labelled by its sourceId.
                    if (name.isBlank()) name = str(stack, "sourceId");
                    transferRows.add(new TransferRow(stackLabel(str(stack, "slotGroup")), name, str(stack, "sourceId"), stackMeta(stack)));
                }
            }
            for (int i = 0; i < arr.size(); i++) {
                if (!arr.get(i).isJsonObject()) continue;
                JsonObject row = arr.get(i).getAsJsonObject();
                // Missing metadata becomes an empty object, so every later lookup returns its
                // default.
                JsonObject meta = row.has("metadata") && row.get("metadata").isJsonObject() ? row.getAsJsonObject("metadata") : new JsonObject();
                String relation = str(row, "relation");
                String type = str(row, "entityType");
                String name = displayName(row, meta, type);
                String label = relationLabel(relation);
                transferRows.add(new TransferRow(label, name, type, transferMeta(relation, row, meta)));
            }
            transferStatus = transferRows.isEmpty() ? tr("transfer.empty") : tr("transfer.count", transferRows.size());
        } catch (Throwable t) {
            // transferRows isn't cleared here, so rows added before the failure stay visible under
            // the error text.
            transferStatus = tr("transfer.parse_error", cleanError(t));
        }
    }

    private void clearTransferPreview(String message) {
        // Also ends any pending preview state; it is used after a directory load and before each
        // new request.
        previewLoading = false;
        transferRows.clear();
        transferScroll = 0;
        transferStatus = message;
    }

    private void renderTransferPanel(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(transferX, transferY, transferX + transferW, transferY + transferH, 0x77141A24);
        g.fill(transferX, transferY, transferX + transferW, transferY + 1, 0xFF2D79B8);
        g.drawString(font, Component.translatable("iv.crossworld.portal.transfer.title"), transferX + 8, transferY + 7, 0xFFFFD070, false);
        String hint = previewLoading ? tr("transfer.checking") : transferStatus;
        g.drawString(font, fit(hint, transferW - 16), transferX + 8, transferY + 20, previewLoading ? 0xFFFFD070 : 0xFFAEC7DA, false);

        // Rows start 40 pixels below the panel top; the 46 used in the row count also leaves
        // bottom padding.
        int rowsTop = transferY + 40;
        int rowH = 30;
        int visible = Math.max(1, (transferH - 46) / rowH);
        int maxScroll = Math.max(0, transferRows.size() - visible);
        // Clamped again here because the rows can change between scroll events.
        transferScroll = Math.max(0, Math.min(transferScroll, maxScroll));
        for (int i = 0; i < visible; i++) {
            int idx = transferScroll + i;
            if (idx >= transferRows.size()) break;
            TransferRow row = transferRows.get(idx);
            int y = rowsTop + i * rowH;
            boolean hover = mouseX >= transferX && mouseX <= transferX + transferW && mouseY >= y && mouseY < y + rowH;
            g.fill(transferX + 4, y, transferX + transferW - 4, y + rowH - 2, hover ? 0x2635A9FF : (idx % 2 == 0 ? 0x14FFFFFF : 0x0AFFFFFF));
            g.drawString(font, fit(row.label() + ": " + row.name(), transferW - 16), transferX + 8, y + 4, 0xFFEAF7FF, false);
            g.drawString(font, fit(row.meta(), transferW - 16), transferX + 8, y + 15, 0xFF93AEC2, false);
        }
    }

    private String fit(String s, int maxWidth) {
        String v = s == null ? "" : s;
        if (font.width(v) <= maxWidth) return v;
        String e = "...";
        // The text is cut to maxWidth minus the width of "..." and then the ellipsis is appended;
        // the cut is at least 8 pixels wide, so for very small widths the result can exceed
        // maxWidth.
        return font.plainSubstrByWidth(v, Math.max(8, maxWidth - font.width(e))) + e;
    }

    /**
     * The name comes from the metadata soldierName, then the row's name, then the entity type,
     * then the translated unnamed label.
     */
    private static String displayName(JsonObject row, JsonObject meta, String type) {
        String name = str(meta, "soldierName");
        if (name.isBlank()) name = str(row, "name");
        if (name.isBlank()) name = type;
        return name == null || name.isBlank() ? tr("entity.unnamed") : name;
    }

    private static String relationLabel(String relation) {
        // str returns "" for a missing key, which falls through to the default label.
        return switch (relation) {
            case "TAMED_FOLLOWER" -> tr("relation.companion");
            case "SOLDIER_FOLLOWER" -> tr("relation.soldier");
            case "VEHICLE_FOLLOWER" -> tr("relation.vehicle");
            default -> tr("relation.entity");
        };
    }

    private static String stackLabel(String slotGroup) {
        return switch (slotGroup) {
            case "ARMOR" -> tr("slot.armor");
            case "OFFHAND" -> tr("slot.offhand");
            case "HOTBAR" -> tr("slot.hotbar");
            default -> tr("slot.inventory");
        };
    }

    private static String stackMeta(JsonObject stack) {
        String sourceId = str(stack, "sourceId");
        // The quantity is read from "quantity", then "count", then defaults to 1.
        int qty = num(stack, "quantity", num(stack, "count", 1));
        String slotGroup = str(stack, "slotGroup");
        int slot = num(stack, "slot", -1);
        return "x" + qty + " | " + slotLabel(slotGroup, slot) + (sourceId.isBlank() ? "" : " | " + sourceId);
    }

    private static String slotLabel(String slotGroup, int slot) {
        if ("ARMOR".equals(slotGroup)) return tr("slot.armor_slot");
        if ("OFFHAND".equals(slotGroup)) return tr("slot.offhand");
        // Hotbar slots are shown 1-based, so stored slot 0 appears as number 1.
        if ("HOTBAR".equals(slotGroup)) return tr("slot.hotbar_number", slot + 1);
        // Other slots are shown as stored; the default -1 gives the generic inventory label.
        return slot >= 0 ? tr("slot.numbered", slot) : tr("slot.inventory");
    }

    private static String transferMeta(String relation, JsonObject row, JsonObject meta) {
        if ("SOLDIER_FOLLOWER".equals(relation)) {
            String group = str(meta, "groupName");
            String behavior = str(meta, "behavior");
            int level = num(meta, "soldierLevel", 0);
            return tr("stat.level", level) + (group.isBlank() ? "" : " | " + group) + (behavior.isBlank() ? "" : " | " + behavior);
        }
        if ("VEHICLE_FOLLOWER".equals(relation)) {
            String env = str(meta, "environmentType");
            // Vehicle health comes from the metadata vehicleHealth, then the row's health, then 0,
            // rounded to the nearest integer.
            int hp = Math.round(numFloat(meta, "vehicleHealth", numFloat(row, "health", 0f)));
            int max = Math.round(numFloat(meta, "vehicleMaxHealth", 0f));
            // A maximum of 0 omits the "/max" suffix, e.g. hp 12 with no maximum shows just 12.
            return (env.isBlank() ? tr("relation.vehicle") : env) + " | " + tr("stat.hp", hp, max > 0 ? "/" + max : "");
        }
        int hp = Math.round(numFloat(row, "health", 0f));
        // Entities that are neither soldiers nor vehicles show only their rounded health.
        return tr("transfer.follows_you", hp);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    /**
     * Clears the screen directly, returning to the game instead of to any previous screen.
     */
    @Override
    public void onClose() { Minecraft.getInstance().setScreen(null); }

    private static String safeName(WorldRow w) {
        // Falls back to the world id and then to the translated unnamed label.
        String n = w.worldName() == null || w.worldName().isBlank() ? w.worldId() : w.worldName();
        return n == null || n.isBlank() ? tr("world.unnamed") : n;
    }

    /**
     * Missing keys and JSON null both give "", so callers can call isBlank without a null check.
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * Missing keys give the default, and values that can't be read as an int are caught and also
     * give the default.
     */
    private static int num(JsonObject o, String k, int d) { try { return o.has(k) ? o.get(k).getAsInt() : d; } catch (Throwable ignored) { return d; } }
    private static float numFloat(JsonObject o, String k, float d) { try { return o.has(k) ? o.get(k).getAsFloat() : d; } catch (Throwable ignored) { return d; } }
    private static boolean bool(JsonObject o, String k, boolean d) { try { return o.has(k) ? o.get(k).getAsBoolean() : d; } catch (Throwable ignored) { return d; } }
    /**
     * Resolves the key at call time into a plain String in the current language, with args filled
     * into the translation.
     */
    private static String tr(String suffix, Object... args) { return Component.translatable(K + suffix, args).getString(); }

    /**
     * Walks the cause chain to the innermost exception and uses its message, or its toString when
     * the message is null or blank.
     */
    private static String cleanError(Throwable t) { Throwable x = t; while (x.getCause() != null) x = x.getCause(); String msg = x.getMessage(); return msg == null || msg.isBlank() ? x.toString() : msg; }

    /**
     * reason holds the backend's visitReason text shown for blocked or non-war worlds.
     */
    private record WorldRow(String worldId, String serverId, String worldName, String worldType, String serverAddress, int serverPort,
                            int playersOnline, int maxPlayers, boolean canVisit, boolean canDeclareWar, boolean warActive, String reason) {}

    /**
     * entityType holds the entity type for followers and the item sourceId for carried stacks.
     */
    private record TransferRow(String label, String name, String entityType, String meta) {}
}
