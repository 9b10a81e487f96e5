/*
 * Shows a two-column client screen for picking a war or peace target and sending the matching
 * request to the server. buildTargets combines every alliance from the AllianceManager with each
 * player in the client level who is in no alliance and is not the local player; render, scroll,
 * click and confirm each rebuild that list. A click stores both the row index and the WarTarget,
 * and each later rebuild finds that target again to update the index. The right column shows the
 * selection's members or a player panel, and a completed confirm sends DeclareWarC2S or
 * RequestPeaceC2S packets according to the constructor's WarType, then returns to the previous
 * screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.util.RenderSanitizer;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.net.c2s.diplomacy.RequestPeaceC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Krieg-Management-Panel
 * Allianz- bzw. Spieler-Auswahl → Mitgliederliste → Krieg erklären / Frieden anbieten
 */
public class AllianceWarScreen extends Screen {

    /**
     * The constant passed to the constructor decides the title text, the confirm button label and
     * which packet the confirm button sends; getDisplayName resolves the key through
     * UITranslationHelper on every call, so render looks the title up again each frame.
     */
    public enum WarType {
        DECLARE_WAR("screen.intelligentvillagers.alliance_war.declare_war"),
        REQUEST_PEACE("screen.intelligentvillagers.alliance_war.request_peace");

        private final String translationKey;

        WarType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            return UITranslationHelper.getScreenText(translationKey);
        }
    }

    /** A potential war/peace target: a whole alliance OR a single player. */
    public static final class WarTarget {
        /**
         * The alliance constructor leaves both player fields null and the player constructor
         * leaves alliance null; isAlliance tests only the alliance field, so callers must check it
         * before reading either kind of field.
         */
        public final AllianceManager.Alliance alliance; // null if a single player
        public final UUID playerId;                     // null if an alliance
        public final String playerName;                 // nullable

        public WarTarget(AllianceManager.Alliance alliance) {
            this.alliance = alliance;
            this.playerId = null;
            this.playerName = null;
        }

        public WarTarget(UUID playerId, String playerName) {
            this.alliance = null;
            this.playerId = playerId;
            this.playerName = playerName;
        }

        public boolean isAlliance() {
            return alliance != null;
        }

        /**
         * Player targets fall back to "?" when no name was given, so callers can draw the result
         * without their own null check.
         */
        public String displayName() {
            if (isAlliance()) return alliance.getName();
            return playerName != null ? playerName : "?";
        }
    }

    /**
     * Screen restored by onClose, which cancel, escape and a completed confirm all reach.
     */
    private final Screen previousScreen;
    private final WarType warType;

    // UI Layout
    private int screenX = 0;
    /**
     * Like screenX, these layout values are recomputed in init from the window size, so the
     * starting numbers here are replaced before render or input use them.
     */
    private int screenY = 0;
    private int uiW = 0;
    private int uiH = 0;
    private int leftPanelX = 0;
    private int leftPanelY = 0;
    private int leftPanelW = 350;
    private int leftPanelH = 650;
    private int rightPanelX = 350;
    private int rightPanelY = 0;
    private int rightPanelW = 650;
    private int rightPanelH = 650;

    // Selected target (alliance or single player)
    private int selectedAllianceLeft = -1; // Index of currently selected target (-1 = nothing)
    private WarTarget selectedTarget = null; // Target captured when its row was clicked
    private int selectedMemberRight = -1;
    /**
     * Index of the first visible row in the left list; mouseScrolled keeps it between 0 and the
     * target count minus the visible rows.
     */
    private int leftScrollOffset = 0;
    /**
     * Same for the member list; a click on a new target resets it to 0 so its members start at the
     * top.
     */
    private int rightScrollOffset = 0;

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL_BG = 0xFF1A1A1A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_BUTTON_ACTION = 0xFFAA0000; // Rot für Krieg
    private static final int COLOR_BUTTON_ACTION_HOVER = 0xFFDD0000; // Hellrot
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SELECTED = 0xFF00AA00;
    private static final int COLOR_HIGHLIGHT = 0xFF555500;
    private static final int COLOR_ENEMY = 0xFFCC0000;
    private static final int COLOR_ALLY = 0xFF00CC00;

    public AllianceWarScreen(Screen previousScreen, WarType warType) {
        super(Component.translatable("screen.intelligentvillagers.alliance_war.title"));
        this.previousScreen = previousScreen;
        this.warType = warType;
    }

    @Override
    protected void init() {
        super.init();

        // Dynamische UI-Größe basierend auf Bildschirmgröße
        this.uiW = Math.min(width - 10, 1000);
        this.uiH = Math.min(height - 10, 700);
        this.screenX = (width - uiW) / 2;
        this.screenY = (height - uiH) / 2;

        // With uiW 844 the left column gets (int) 295.4 = 295 pixels and the right column the
        // remaining 549, so the two columns together fill uiW exactly.
        this.leftPanelW = (int)(uiW * 0.35);
        this.rightPanelW = uiW - leftPanelW;

        // 30 pixels above the panels hold the title, and the panels end at screenY + uiH - 20,
        // which overlaps the button band starting at screenY + uiH - 40; the row limits in the
        // list methods keep rows above that band.
        this.leftPanelH = uiH - 50;
        this.rightPanelH = uiH - 50;

        this.leftPanelX = screenX;
        this.leftPanelY = screenY + 30;
        this.rightPanelX = screenX + leftPanelW;
        this.rightPanelY = screenY + 30;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Sanfter dunkler Hintergrund
        graphics.fill(0, 0, width, height, 0x80000000);

        // Haupt-Hintergrund mit Transparenz
        graphics.fill(screenX, screenY, screenX + uiW, screenY + uiH, COLOR_BG);

        // Titel
        int titleX = screenX + (uiW / 2) - (font.width(warType.getDisplayName()) / 2);
        graphics.drawString(font, warType.getDisplayName(), titleX, screenY + 8, COLOR_TITLE, true);

        // Linke Spalte: Allianz-/Spieler-Liste
        renderAllianceList(graphics, mouseX, mouseY);

        // Rechte Spalte: Mitglieder-Liste der ausgewählten Allianz (bzw. des Angriffsziels)
        renderMemberList(graphics, mouseX, mouseY);

        // Action-Buttons unten
        renderActionButtons(graphics, mouseX, mouseY);
    }

    /**
     * Builds the unified list of war/peace targets:
     * 1) every player alliance, then
     * 2) every other online player who is NOT in an alliance and not the local player.
     */
    private List<WarTarget> buildTargets() {
        // Alliances take the first indices and solo players follow, so a given index points at a
        // different target whenever the alliance count or the player set changes; this is why the
        // selected WarTarget is matched again at the end.
        List<WarTarget> targets = new ArrayList<>();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();

        // Alliances first.
        Collection<AllianceManager.Alliance> allAlliances = allianceManager.getAllAlliances();
        for (AllianceManager.Alliance a : allAlliances) {
            targets.add(new WarTarget(a));
        }

        // Players that are NOT in any alliance.
        Set<UUID> playersInAlliances = new HashSet<>();
        for (AllianceManager.Alliance a : allAlliances) {
            playersInAlliances.addAll(a.getMembers());
        }

        Minecraft mc = Minecraft.getInstance();
        // With no local player selfId stays null and nobody is skipped as self.
        UUID selfId = mc.player != null ? mc.player.getUUID() : null;
        // Only players loaded in the client level become solo targets; without a level the list
        // holds alliances only.
        if (mc.level != null) {
            for (AbstractClientPlayer p : mc.level.players()) {
                UUID id = p.getUUID();
                if (selfId != null && id.equals(selfId)) continue;        // skip self
                if (playersInAlliances.contains(id)) continue;            // alliance members are covered above
                targets.add(new WarTarget(id, p.getGameProfile().getName()));
            }
        }
        // The selection follows the clicked target, so rows shifting in the rebuilt list keep it;
        // a target that is gone leaves nothing selected.
        if (selectedTarget != null) {
            // The loop has no break, so the last matching row wins. An alliance row matches only
            // an alliance selection with the same id, and a player row compares playerId, which is
            // null for an alliance selection and so never equals a real id. Because this method
            // writes selectedAllianceLeft, every caller that builds the list also refreshes the
            // selection index.
            selectedAllianceLeft = -1;
            for (int i = 0; i < targets.size(); i++) {
                WarTarget t = targets.get(i);
                if (t.isAlliance() ? selectedTarget.isAlliance() && t.alliance.getId().equals(selectedTarget.alliance.getId())
                        : t.playerId.equals(selectedTarget.playerId)) selectedAllianceLeft = i;
            }
        }
        return targets;
    }

    /**
     * Linke Spalte: Allianz-/Spieler-Liste
     */
    private void renderAllianceList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hintergrund
        graphics.fill(leftPanelX, leftPanelY, leftPanelX + leftPanelW, leftPanelY + leftPanelH, COLOR_PANEL_BG);
        // The inner fill is inset by one pixel, leaving a 1 pixel border in COLOR_PANEL_BG.
        graphics.fill(leftPanelX + 1, leftPanelY + 1, leftPanelX + leftPanelW - 1, leftPanelY + leftPanelH - 1, COLOR_BG);

        // Titel
        graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.alliances"), leftPanelX + 10, leftPanelY + 10, COLOR_TITLE, true);
        // One pixel high divider under the column title, at leftPanelY + 23.
        graphics.fill(leftPanelX + 5, leftPanelY + 23, leftPanelX + leftPanelW - 5, leftPanelY + 24, COLOR_BUTTON);

        // Liste der war/peace targets (Allianzen, dann Solo-Spieler)
        List<WarTarget> list = buildTargets();
        // Rows start below the divider, 30 pixels from the panel top.
        int itemY = leftPanelY + 30;
        int itemHeight = 60;
        // 70 pixels are reserved for header and footer; a 420 pixel panel fits (420 - 70) / 60 = 5
        // rows, ending at leftPanelY + 330, above the scroll hint and the buttons.
        int maxVisible = (leftPanelH - 70) / itemHeight;

        // Local player UUID for the enemy/ally color hint.
        Minecraft mc = Minecraft.getInstance();
        UUID playerUUID = mc.player != null ? mc.player.getUUID() : null;

        // Draws rows from leftScrollOffset up to maxVisible further but stops at the list end, so
        // an offset past a shrunken list just draws fewer rows.
        for (int i = leftScrollOffset; i < Math.min(leftScrollOffset + maxVisible, list.size()); i++) {
            WarTarget target = list.get(i);
            int displayIdx = i - leftScrollOffset;
            int y = itemY + (displayIdx * itemHeight);

            boolean isSelected = i == selectedAllianceLeft;
            // This is the same rectangle mouseClicked tests, so the highlighted row is the one a
            // click selects; each row is 55 pixels tall with a 5 pixel gap, and the selected
            // colour wins over hover.
            boolean isHovered = isMouseOver(leftPanelX + 5, y, leftPanelW - 10, itemHeight - 5, mouseX, mouseY);

            // Hintergrund je nach Status
            int bgColor = isSelected ? COLOR_SELECTED :
                    isHovered ? COLOR_HIGHLIGHT : 0xFF2A2A2A;
            graphics.fill(leftPanelX + 5, y, leftPanelX + leftPanelW - 5, y + itemHeight - 5, bgColor);

            if (target.isAlliance()) {
                AllianceManager.Alliance alliance = target.alliance;
                // Green side bar when the local player belongs to the alliance, red otherwise,
                // including when there is no local player.
                boolean isPlayerAlliance = playerUUID != null && alliance.isMember(playerUUID);
                int statusColor = isPlayerAlliance ? COLOR_ALLY : COLOR_ENEMY;
                graphics.fill(leftPanelX + 10, y + 10, leftPanelX + 15, y + 50, statusColor);

                // The § prefix is a Minecraft formatting code; the alliance name goes through
                // RenderSanitizer.clean before it is appended.
                graphics.drawString(font, "§a" + RenderSanitizer.clean(alliance.getName()), leftPanelX + 25, y + 5, COLOR_TEXT, false);
                String leaderName = DiplomacyManager.getPlayerName(alliance.getLeader());
                graphics.drawString(font, "§7" + UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.leader") + ": §f" + leaderName, leftPanelX + 25, y + 18, 0xAAAAAA, false);
                graphics.drawString(font, "§7" + UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.members") + ": §f" + alliance.getMembers().size(), leftPanelX + 25, y + 31, 0xAAAAAA, false);
            } else {
                // Player without alliance — always an enemy by default.
                graphics.fill(leftPanelX + 10, y + 10, leftPanelX + 15, y + 50, COLOR_ENEMY);
                graphics.drawString(font, "§e[Spieler] §f" + target.displayName(), leftPanelX + 25, y + 5, COLOR_TEXT, false);
                graphics.drawString(font, "§7Keine Allianz", leftPanelX + 25, y + 18, 0xAAAAAA, false);
                graphics.drawString(font, "§7Einzel-Ziel", leftPanelX + 25, y + 31, 0xAAAAAA, false);
            }
        }

        // Scroll-Hinweis
        if (list.size() > maxVisible) {
            String scrollHint = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.scroll_hint");
            graphics.drawString(font, scrollHint, leftPanelX + 10, leftPanelY + leftPanelH - 15, 0x888888, true);
        }
    }

    /**
     * Rechte Spalte: Mitglieder-Liste der ausgewählten Allianz
     */
    private void renderMemberList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hintergrund
        graphics.fill(rightPanelX, rightPanelY, rightPanelX + rightPanelW, rightPanelY + rightPanelH, COLOR_PANEL_BG);
        graphics.fill(rightPanelX + 1, rightPanelY + 1, rightPanelX + rightPanelW - 1, rightPanelY + rightPanelH - 1, COLOR_BG);

        // Rebuilding here also refreshes selectedAllianceLeft, so the right column follows the
        // clicked target even when rows above it appear or vanish.
        List<WarTarget> targets = buildTargets();

        // No target selected prompt.
        if (selectedAllianceLeft < 0 || selectedAllianceLeft >= targets.size()) {
            graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.select_alliance"), rightPanelX + 10, rightPanelY + 10, COLOR_TITLE, true);
            graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.to_see_members"), rightPanelX + 10, rightPanelY + 40, 0xAAAAAA, false);
            return;
        }

        WarTarget sel = targets.get(selectedAllianceLeft);

        if (sel.isAlliance()) {
            // --- Alliance selected: list members with ranks. ---
            AllianceManager.Alliance selected = sel.alliance;

            graphics.drawString(font, "§e" + UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.members_of") + ": §a" + selected.getName(), rightPanelX + 10, rightPanelY + 10, COLOR_TITLE, true);

            int itemY = rightPanelY + 30;
            int itemHeight = 40;
            // Member rows are 40 pixels tall with the same 70 pixel reserve, so a 420 pixel panel
            // shows (420 - 70) / 40 = 8 members.
            int maxVisible = (rightPanelH - 70) / itemHeight;

            // Liste aller Mitglieder mit Rang-Prefix
            List<UUID> memberList = new ArrayList<>(selected.getMembers());
            for (int i = rightScrollOffset; i < Math.min(rightScrollOffset + maxVisible, memberList.size()); i++) {
                UUID memberUUID = memberList.get(i);
                int displayIdx = i - rightScrollOffset;
                int y = itemY + (displayIdx * itemHeight);

                String memberName = DiplomacyManager.getPlayerName(memberUUID);
                // Rank emoji and display name both come from the member's rank on the selected
                // alliance.
                String rankStr = selected.getMemberRank(memberUUID).getEmoji() + " " + selected.getMemberRank(memberUUID).getDisplayName();

                boolean isHovered = isMouseOver(rightPanelX + 5, y, rightPanelW - 10, itemHeight - 5, mouseX, mouseY);

                graphics.fill(rightPanelX + 5, y, rightPanelX + rightPanelW - 5, y + itemHeight - 5, isHovered ? COLOR_HIGHLIGHT : 0xFF2A2A2A);
                graphics.drawString(font, "§f" + RenderSanitizer.clean(memberName), rightPanelX + 15, y + 5, COLOR_TEXT, false);
                graphics.drawString(font, rankStr, rightPanelX + 15, y + 18, 0xCCCCCC, false);
            }

            // Shown only when the alliance has more members than fit, e.g. 10 members with 8
            // visible.
            if (memberList.size() > maxVisible) {
                String scrollHint = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.scroll_hint");
                graphics.drawString(font, scrollHint, rightPanelX + 10, rightPanelY + rightPanelH - 15, 0x888888, true);
            }
        } else {
            // --- Single-player target: show a small "player" info panel. ---
            graphics.drawString(font, "§e[Spieler]", rightPanelX + 10, rightPanelY + 10, COLOR_TITLE, true);
            graphics.drawString(font, "§f" + RenderSanitizer.clean(sel.displayName()), rightPanelX + 10, rightPanelY + 30, COLOR_TEXT, false);
            graphics.drawString(font, "§7UUID: §8" + sel.playerId, rightPanelX + 10, rightPanelY + 46, 0xAAAAAA, false);
            graphics.drawString(font, "§7Klick auf §cKrieg erklären§7 unten, um diesen Spieler einzeln anzugreifen.", rightPanelX + 10, rightPanelY + 66, 0xAAAAAA, false);
        }
    }

    /**
     * Action-Buttons (Unten): Krieg erklären / Frieden anbieten + Abbrechen
     */
    private void renderActionButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // The buttons are 25 pixels tall and start 40 pixels above the bottom of the UI area.
        int buttonAreaY = screenY + uiH - 40;

        // Bestätigen-Button (je nach Typ: Krieg/Frieden)
        int confirmX = screenX + (uiW / 2) - 130;
        int confirmY = buttonAreaY;
        boolean confirmHovered = isMouseOver(confirmX, confirmY, 120, 25, mouseX, mouseY);

        graphics.fill(confirmX, confirmY, confirmX + 120, confirmY + 25, confirmHovered ? COLOR_BUTTON_ACTION_HOVER : COLOR_BUTTON_ACTION);
        // Only the label follows warType; the fill uses the same action colours for war and peace.
        String confirmText = warType == WarType.DECLARE_WAR ?
                UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.btn_war") :
                UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.btn_peace");
        // Centres the label on the button midpoint at +60 by subtracting half the text width.
        graphics.drawString(font, confirmText, confirmX + 60 - font.width(confirmText) / 2, confirmY + 7, COLOR_TEXT, true);

        // Abbrechen-Button
        int cancelX = screenX + (uiW / 2) + 10;
        int cancelY = buttonAreaY;
        boolean cancelHovered = isMouseOver(cancelX, cancelY, 120, 25, mouseX, mouseY);

        graphics.fill(cancelX, cancelY, cancelX + 120, cancelY + 25, cancelHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        String cancelText = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_war.btn_cancel");
        graphics.drawString(font, cancelText, cancelX + 60 - font.width(cancelText) / 2, cancelY + 7, COLOR_TEXT, true);
    }

    private boolean isMouseOver(int x, int y, int width, int height, int mouseX, int mouseY) {
        // Left and top edges count as inside, right and bottom edges as outside, so x 10 with
        // width 120 covers pixels 10 to 129 and neighbouring boxes never both report a hit.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll in linker Spalte (Allianzen/Ziele)
        if (mouseX >= leftPanelX && mouseX <= leftPanelX + leftPanelW) {
            int targetCount = buildTargets().size(); // Gesamte Anzahl Allianzen + Solo-Spieler
            int maxVisible = (leftPanelH - 70) / 60;
            // Positive scrollY lowers the offset, which is clamped to 0 through targetCount -
            // maxVisible, e.g. 12 targets and 5 visible rows allow 0 to 7. The int cast truncates,
            // so deltas between -1 and 1 leave the offset unchanged.
            leftScrollOffset = Math.max(0, Math.min(Math.max(0, targetCount - maxVisible), leftScrollOffset - (int) scrollY));
            return true;
        }

        // Scroll in rechter Spalte (Mitglieder der ausgewählten Allianz)
        if (mouseX >= rightPanelX && mouseX <= rightPanelX + rightPanelW && selectedAllianceLeft >= 0) {
            List<WarTarget> targets = buildTargets();
            if (selectedAllianceLeft < targets.size()) {
                WarTarget sel = targets.get(selectedAllianceLeft);
                // Player targets have no member list, so a count of 0 pins the offset at 0.
                int memberCount = sel.isAlliance() ? sel.alliance.getMembers().size() : 0;
                int maxVisible = (rightPanelH - 70) / 40;
                rightScrollOffset = Math.max(0, Math.min(Math.max(0, memberCount - maxVisible), rightScrollOffset - (int) scrollY));
            }
            // Consumes the event even when the rebuilt list no longer holds the selection.
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Klick in linker Spalte (Allianz/Ziel auswählen)
        if (mouseX >= leftPanelX && mouseX <= leftPanelX + leftPanelW) {
            int itemY = leftPanelY + 30;
            int itemHeight = 60;
            int maxVisible = (leftPanelH - 70) / itemHeight;

            List<WarTarget> targets = buildTargets();
            // Walks the same visible rows and boxes renderAllianceList draws, so both must keep
            // the 60 pixel row height and 30 pixel top offset in step.
            for (int i = leftScrollOffset; i < Math.min(leftScrollOffset + maxVisible, targets.size()); i++) {
                int displayIdx = i - leftScrollOffset;
                int y = itemY + (displayIdx * itemHeight);

                if (isMouseOver(leftPanelX + 5, y, leftPanelW - 10, itemHeight - 5, (int) mouseX, (int) mouseY)) {
                    selectedAllianceLeft = i;
                    // Keeping the target object lets later rebuilds find its row again after the
                    // list shifts.
                    selectedTarget = targets.get(i);
                    rightScrollOffset = 0;
                    return true;
                }
            }
        }

        // Bestätigen-Button (Unten)
        int confirmX = screenX + (uiW / 2) - 130;
        int confirmY = screenY + uiH - 40;
        if (isMouseOver(confirmX, confirmY, 120, 25, (int) mouseX, (int) mouseY)) {
            handleConfirmAction();
            return true;
        }

        // Abbrechen-Button
        int cancelX = screenX + (uiW / 2) + 10;
        int cancelY = screenY + uiH - 40;
        if (isMouseOver(cancelX, cancelY, 120, 25, (int) mouseX, (int) mouseY)) {
            onClose();
            return true;
        }

        // Clicks outside every handled area go to the base Screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Handhabt Krieg-Erklärung oder Friedens-Angebot.
     */
    private void handleConfirmAction() {
        // Nothing is sent without a local player, which is needed for the self check and the chat
        // feedback.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Tests the index left by the last rebuild; when nothing is selected the player gets an
        // error message and the screen stays open.
        if (selectedAllianceLeft < 0) {
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.alliance_war.select_alliance_error"), false);
            return;
        }

        // The target list is rebuilt from live alliance and player data on every call; the rebuild
        // moves the index to the clicked target's row, and if that target is gone the screen just
        // closes without sending anything.
        List<WarTarget> targets = buildTargets();
        if (selectedAllianceLeft < 0 || selectedAllianceLeft >= targets.size()) {
            onClose();
            return;
        }

        WarTarget sel = targets.get(selectedAllianceLeft);

        if (sel.isAlliance()) {
            // --- Alliance target. ---
            AllianceManager.Alliance selectedAlliance = sel.alliance;
            // Read up front but used only by the peace branch.
            UUID allianceLeader = selectedAlliance.getLeader();

            if (warType == WarType.DECLARE_WAR) {
                // Sende Krieg-Erklärung an alle Mitglieder der Allianz
                for (UUID memberUUID : selectedAlliance.getMembers()) {
                    if (!memberUUID.equals(mc.player.getUUID())) { // Nicht an sich selbst senden
                        PacketDistributor.sendToServer(new DeclareWarC2S(memberUUID));
                    }
                }
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.alliance_war.war_declared", selectedAlliance.getName()), false);
            } else {
                // Sende Friedens-Angebot an den Allianz-Leiter
                PacketDistributor.sendToServer(new RequestPeaceC2S(allianceLeader));
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.alliance_war.peace_requested", selectedAlliance.getName()), false);
            }
        } else {
            // --- Single-player target. ---
            if (warType == WarType.DECLARE_WAR) {
                // A solo target gets exactly one packet addressed by playerId; the chat lines in
                // this branch are literal strings, not translation keys.
                PacketDistributor.sendToServer(new DeclareWarC2S(sel.playerId));
                mc.player.displayClientMessage(Component.literal("§cKrieg gegen §f" + sel.displayName() + "§c erklärt."), false);
            } else {
                PacketDistributor.sendToServer(new RequestPeaceC2S(sel.playerId));
                mc.player.displayClientMessage(Component.literal("§aFriedensangebot an §f" + sel.displayName() + "§a gesendet."), false);
            }
        }

        // Gui schließen
        onClose();
    }

    @Override
    public void onClose() {
        // Hands control back to the screen given at construction.
        minecraft.setScreen(previousScreen);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while this screen is open.
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's escape key code; handling it before super routes escape through onClose to
        // previousScreen.
        if (keyCode == 256) { // ESC-Taste
            onClose();
            return true;
        }
        // All other keys go to the base Screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
