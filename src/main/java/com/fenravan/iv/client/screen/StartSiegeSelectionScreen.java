/*
 * A client-side dialog where the player picks one of their current war enemies and types a target
 * block position, then asks the server to start a siege there. init loads the enemy UUIDs for the
 * local player from the war manager. render draws every element by hand each frame, and
 * mouseClicked recomputes the same fixed offsets to hit-test them, so any layout change must be
 * made in both places. The click and key handlers change the selected enemy, the three coordinate
 * strings and the active field index. startSiege checks these, sends a StartSiegeC2S packet and
 * returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.WarManager;
import com.fenravan.iv.net.c2s.diplomacy.StartSiegeC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran de sélection pour lancer un siège contre une position cible sur la carte.
 * 
 * Nécessite l'entrée des coordonnées de la zone cible.
 * 
 * Usage: new StartSiegeSelectionScreen(parentScreen)
 */
public class StartSiegeSelectionScreen extends Screen {

    /**
     * The screen that is restored on cancel, Escape, onClose and after a siege request is sent.
     */
    private final Screen parent;
    /**
     * Fetched once when the screen is built; init reads the enemy list from it each time the
     * screen is initialised.
     */
    private final WarManager warManager;

    // Dimensions
    private static final int UI_WIDTH = 400;
    /**
     * The dialog box is centred using these two sizes, both in render and again in mouseClicked.
     */
    private static final int UI_HEIGHT = 300;
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Enemy rows are therefore 25 pixels apart (20 + 5), the same pitch as the coordinate fields.
     */
    private static final int BUTTON_SPACING = 5;

    // Couleurs
    private static final int COLOR_BG = 0xC0101010;
    /**
     * The button fills are ARGB values with a fully opaque alpha byte.
     */
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;

    // État
    private int hoveredButton = -1;
    /**
     * Replaced in init. Only the first three entries are drawn and can be clicked.
     */
    private List<UUID> enemies = new ArrayList<>();
    /**
     * Stays null until an enemy row is clicked, and startSiege refuses to send while it is null.
     */
    private UUID selectedEnemy = null;
    /**
     * The raw X, Y and Z text holds only digits and '-', up to 10 characters each, and is parsed
     * only in startSiege.
     */
    private String xInput = "";
    private String yInput = "";
    private String zInput = "";
    /**
     * This index stays within 0..2, because it is only set by the three-field click loop and by
     * Tab modulo 3. charTyped and keyPressed index arrays with it.
     */
    private int activeInputField = 0; // 0=X, 1=Y, 2=Z

    public StartSiegeSelectionScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.siege.title"));
        this.parent = parent;
        this.warManager = DiplomacyManager.getWarManager();
    }

    @Override
    protected void init() {
        super.init();

        Minecraft mc = Minecraft.getInstance();
        // With no player the list stays empty, so the enemy section shows the no-wars message
        // instead of buttons.
        if (mc.player != null) {
            // Charger la liste des ennemis
            this.enemies = new ArrayList<>(warManager.getEnemies(mc.player.getUUID()));
        }
    }

    // render() draws its own background first; the base render paints none over the dialog.
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fond semi-transparent
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Position de la boîte de dialogue
        int x = (this.width - UI_WIDTH) / 2;
        // For example, a 854-pixel-wide screen gives x = (854 - 400) / 2 = 227, so the box spans
        // 227..627.
        int y = (this.height - UI_HEIGHT) / 2;

        // Fond
        graphics.fill(x, y, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BG);

        // Titre
        String title = "🏰 " + Component.translatable("screen.intelligentvillagers.siege.title").getString();
        // Centres the text by offsetting half its pixel width from the box's horizontal midpoint.
        int titleX = x + UI_WIDTH / 2 - this.font.width(title) / 2;
        graphics.drawString(this.font, title, titleX, y + 10, COLOR_TITLE, true);

        // Info
        String info = Component.translatable("screen.intelligentvillagers.siege.select_info").getString();
        int infoX = x + UI_WIDTH / 2 - this.font.width(info) / 2;
        graphics.drawString(this.font, info, infoX, y + 30, COLOR_TEXT, true);

        // Sélection d'ennemi
        renderEnemySelection(graphics, x + 20, y + 50, mouseX, mouseY);

        // Entrée de coordonnées
        renderPositionInput(graphics, x + 20, y + 150, mouseX, mouseY);

        // Boutons d'action
        renderActionButtons(graphics, x, y + UI_HEIGHT - 40, mouseX, mouseY);

        // Called after the custom drawing, so any renderables held by the base Screen are painted
        // on top of the dialog.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderEnemySelection(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        // Label
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.raid.select_enemy").getString(),
                startX, startY, COLOR_TEXT, true);

        // With no enemies, nothing is clickable here either, because mouseClicked loops over the
        // same empty list.
        if (enemies.isEmpty()) {
            graphics.drawString(this.font, "§7" + Component.translatable("screen.intelligentvillagers.raid.no_wars").getString(),
                    startX + 10, startY + 15, 0x888888, true);
            return;
        }

        // Boutons d'ennemis
        int btnY = startY + 15;
        // The same cap of three is used in mouseClicked. Enemies beyond the third cannot be
        // selected.
        for (int i = 0; i < Math.min(enemies.size(), 3); i++) {
            UUID enemy = enemies.get(i);
            // UUID.toString always yields 36 characters, so taking the first 8 cannot go out of
            // range.
            String enemyName = enemy.toString().substring(0, 8) + "...";

            boolean isSelected = enemy.equals(selectedEnemy);
            boolean isHovered = mouseX >= startX + 10 && mouseX <= startX + 10 + BUTTON_WIDTH &&
                    mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT;

            // The selected colour wins over the hover colour.
            int color = isSelected ? 0xFF00AA00 : (isHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);

            graphics.fill(startX + 10, btnY, startX + 10 + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, color);

            int textX = startX + 10 + BUTTON_WIDTH / 2 - this.font.width(enemyName) / 2;
            graphics.drawString(this.font, enemyName, textX, btnY + 6, COLOR_TEXT, true);

            // With startY = y + 50, the first row sits at y + 65 and its left edge at x + 30,
            // which are the constants mouseClicked uses.
            btnY += BUTTON_HEIGHT + BUTTON_SPACING;
        }
    }

    private void renderPositionInput(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        // Label
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.siege.target_position").getString(),
                startX, startY, COLOR_TEXT, true);

        // Champs de saisie
        String[] labels = {"X:", "Y:", "Z:"};
        // This is a snapshot of the current strings, used only so the loop can read them by index.
        String[] inputs = {xInput, yInput, zInput};

        for (int i = 0; i < 3; i++) {
            // With startY = y + 150, the fields sit at y + 165, y + 190 and y + 215, which matches
            // the y + 165 + i * 25 used in mouseClicked.
            int fieldY = startY + 15 + i * 25;

            // Label
            graphics.drawString(this.font, labels[i], startX + 10, fieldY + 6, COLOR_TEXT, true);

            // Champ de saisie
            int inputX = startX + 40;
            int inputWidth = 100;
            int inputHeight = 20;

            // Fond du champ
            boolean isActive = (activeInputField == i);
            // The active field gets an orange border and the others a grey one.
            int borderColor = isActive ? 0xFFFFAA00 : 0xFF888888;

            // Draws the dark background first, then four 1-pixel strips (top, bottom, left, right)
            // as the border.
            graphics.fill(inputX, fieldY, inputX + inputWidth, fieldY + inputHeight, 0xFF1A1A1A);
            graphics.fill(inputX, fieldY, inputX + inputWidth, fieldY + 1, borderColor);
            graphics.fill(inputX, fieldY + inputHeight - 1, inputX + inputWidth, fieldY + inputHeight, borderColor);
            graphics.fill(inputX, fieldY, inputX + 1, fieldY + inputHeight, borderColor);
            graphics.fill(inputX + inputWidth - 1, fieldY, inputX + inputWidth, fieldY + inputHeight, borderColor);

            // Texte
            String displayText = inputs[i] + (isActive ? "_" : "");
            // The trailing underscore acts as a caret on the active field only.
            graphics.drawString(this.font, displayText, inputX + 5, fieldY + 6, COLOR_TEXT, true);
        }
    }

    /**
     * render passes startY = y + 260, which is the buttonY that mouseClicked recomputes.
     */
    private void renderActionButtons(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        int buttonWidth = 100;
        int buttonHeight = 25;

        // Bouton "Lancer le siège"
        int startBtnX = startX + UI_WIDTH / 2 - buttonWidth - 10;

        boolean hoverStart = mouseX >= startBtnX && mouseX <= startBtnX + buttonWidth &&
                mouseY >= startY && mouseY <= startY + buttonHeight;

        int startColor = hoverStart ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(startBtnX, startY, startBtnX + buttonWidth, startY + buttonHeight, startColor);

        String startText = Component.translatable("screen.intelligentvillagers.siege.start").getString();
        int startTextX = startBtnX + buttonWidth / 2 - this.font.width(startText) / 2;
        graphics.drawString(this.font, startText, startTextX, startY + 8, COLOR_TEXT, true);

        // Bouton "Annuler"
        int cancelBtnX = startX + UI_WIDTH / 2 + 10;

        boolean hoverCancel = mouseX >= cancelBtnX && mouseX <= cancelBtnX + buttonWidth &&
                mouseY >= startY && mouseY <= startY + buttonHeight;

        int cancelColor = hoverCancel ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(cancelBtnX, startY, cancelBtnX + buttonWidth, startY + buttonHeight, cancelColor);

        String cancelText = Component.translatable("screen.intelligentvillagers.common.cancel").getString();
        int cancelTextX = cancelBtnX + buttonWidth / 2 - this.font.width(cancelText) / 2;
        graphics.drawString(this.font, cancelText, cancelTextX, startY + 8, COLOR_TEXT, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. Other buttons go straight to the base class.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int x = (this.width - UI_WIDTH) / 2;
        int y = (this.height - UI_HEIGHT) / 2;

        // Clic sur un ennemi
        int btnY = y + 65;
        // Enemy rows are tested first, then the input fields, then the action buttons. The first
        // hit consumes the click.
        for (int i = 0; i < Math.min(enemies.size(), 3); i++) {
            if (mouseX >= x + 30 && mouseX <= x + 30 + BUTTON_WIDTH &&
                    mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                selectedEnemy = enemies.get(i);
                return true;
            }
            btnY += BUTTON_HEIGHT + BUTTON_SPACING;
        }

        // Clic sur un champ de saisie
        int inputX = x + 60;
        // inputX is x + 60, the field's (x + 20) + 40 offset from renderPositionInput.
        for (int i = 0; i < 3; i++) {
            int fieldY = y + 165 + i * 25;
            if (mouseX >= inputX && mouseX <= inputX + 100 &&
                    mouseY >= fieldY && mouseY <= fieldY + 20) {
                activeInputField = i;
                return true;
            }
        }

        // Clic sur les boutons d'action
        int buttonY = y + UI_HEIGHT - 40;
        int buttonWidth = 100;
        int buttonHeight = 25;

        int startBtnX = x + UI_WIDTH / 2 - buttonWidth - 10;
        if (mouseX >= startBtnX && mouseX <= startBtnX + buttonWidth &&
                mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
            startSiege();
            return true;
        }

        int cancelBtnX = x + UI_WIDTH / 2 + 10;
        if (mouseX >= cancelBtnX && mouseX <= cancelBtnX + buttonWidth &&
                mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
            // Cancel returns to the parent without sending anything.
            this.minecraft.setScreen(parent);
            return true;
        }

        // Clicks outside every hit box fall through to the base class.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // N'accepter que les chiffres et le signe négatif
        if (Character.isDigit(codePoint) || codePoint == '-') {
            String[] inputs = {xInput, yInput, zInput};
            // A field that already holds 10 characters ignores further input, but the character is
            // still consumed below.
            if (inputs[activeInputField].length() < 10) { // Limiter la longueur
                switch (activeInputField) {
                    case 0 -> xInput += codePoint;
                    case 1 -> yInput += codePoint;
                    case 2 -> zInput += codePoint;
                }
            }
            // Returns true even when the field is full, so the accepted character is not passed
            // on.
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace
        if (keyCode == 259) {
            // Uses the GLFW backspace code. It removes the last character of the active field only
            // and does nothing on an empty field.
            String[] inputs = {xInput, yInput, zInput};
            if (!inputs[activeInputField].isEmpty()) {
                switch (activeInputField) {
                    case 0 -> xInput = xInput.substring(0, xInput.length() - 1);
                    case 1 -> yInput = yInput.substring(0, yInput.length() - 1);
                    case 2 -> zInput = zInput.substring(0, zInput.length() - 1);
                }
            }
            return true;
        }

        // Tab - changer de champ
        if (keyCode == 258) {
            // Cycles the active field X → Y → Z → X.
            activeInputField = (activeInputField + 1) % 3;
            return true;
        }

        // Enter - lancer le siège
        if (keyCode == 257 || keyCode == 335) {
            // Covers both the main Enter key and the keypad Enter, and runs the same checks as the
            // start button.
            startSiege();
            return true;
        }

        // Escape
        if (keyCode == 256) {
            // Escape is handled here, before the base class, and returns to the parent.
            this.minecraft.setScreen(parent);
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Lance un siège contre la position spécifiée.
     */
    private void startSiege() {
        // Checks run in order (player, enemy, empty fields, parsing) and each failure prints a red
        // chat message and returns with the screen still open.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return;

        // Vérifier l'ennemi sélectionné
        if (selectedEnemy == null) {
            mc.player.displayClientMessage(
                    Component.literal("§c" + Component.translatable("screen.intelligentvillagers.raid.error_select_enemy").getString()),
                    false);
            return;
        }

        // Vérifier les coordonnées
        if (xInput.isEmpty() || yInput.isEmpty() || zInput.isEmpty()) {
            // A field holding only "-" passes this check and is rejected by the parse below.
            mc.player.displayClientMessage(
                    Component.literal("§c" + Component.translatable("screen.intelligentvillagers.raid.error_coordinates").getString()),
                    false);
            return;
        }

        try {
            // parseInt throws on input such as "-", "1-2" or "9999999999" (above
            // Integer.MAX_VALUE, yet within the 10-character limit). The catch below reports all
            // of these.
            int x = Integer.parseInt(xInput);
            int y = Integer.parseInt(yInput);
            int z = Integer.parseInt(zInput);

            // No range check is applied to the coordinates on this side before they are sent.
            BlockPos targetPos = new BlockPos(x, y, z);

            // Envoyer la demande au serveur
            PacketDistributor.sendToServer(new StartSiegeC2S(selectedEnemy, targetPos));

            mc.player.displayClientMessage(
                    Component.literal("§a" + String.format(Component.translatable("screen.intelligentvillagers.siege.starting").getString(), targetPos.toShortString())),
                    false);

            // The screen closes only after a successful send. On any error it stays open with the
            // inputs kept.
            this.minecraft.setScreen(parent);

        } catch (NumberFormatException e) {
            // parseInt failures are reported here and leave the fields and the selected enemy
            // unchanged.
            mc.player.displayClientMessage(
                    Component.literal("§c" + Component.translatable("screen.intelligentvillagers.raid.error_invalid").getString()),
                    false);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen instead of closing every screen.
        this.minecraft.setScreen(parent);
    }
}
