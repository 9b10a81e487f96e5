/*
 * Lets the player pick one of their war enemies and type a block position, then asks the server to
 * start a raid there. init copies the enemy list from the war manager's getEnemies for the local
 * player. render lays out three sections (enemy buttons, X/Y/Z fields, Start/Cancel) at fixed
 * offsets from the centred panel, and mouseClicked repeats those offsets by hand to hit-test the
 * same rectangles. Typed digits and minus signs go to the field chosen by activeInputField.
 * startRaid validates the selection and fields, parses them into a BlockPos, sends a StartRaidC2S
 * and returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.WarManager;
import com.fenravan.iv.net.c2s.diplomacy.StartRaidC2S;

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
 * Odabir enemy-a i chest pozicije za raid.
 */
public class StartRaidSelectionScreen extends Screen {
    
    /**
     * Screen shown again on Cancel, Escape, onClose and after a raid request is sent.
     */
    private final Screen parent;
    /**
     * Fetched once in the constructor and queried in init each time the screen is set up.
     */
    private final WarManager warManager;
    
    // UI dimenzije
    private static final int UI_WIDTH = 400;
    private static final int UI_HEIGHT = 300;
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Gap between enemy buttons, giving a 25 px step (20 + 5) in both drawing and click tests.
     */
    private static final int BUTTON_SPACING = 5;
    
    // Boje
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    
    // Podaci
    private int hoveredButton = -1;
    
    private List<UUID> enemies = new ArrayList<>();
    /**
     * Kept as a UUID rather than an index, so the choice is matched by equality after init
     * rebuilds the list.
     */
    private UUID selectedEnemy = null;
    
    // Text input za chest pozicije
    private String xInput = "";
    /**
     * Raw text of the three coordinate fields; charTyped only appends digits and '-', at most 10
     * characters each, and the text is parsed only when a raid is started.
     */
    private String yInput = "";
    private String zInput = "";
    /**
     * Chooses which string charTyped and backspace edit; Tab cycles it and clicking a field sets
     * it, so it stays in 0..2 and indexes the three-element arrays.
     */
    private int activeInputField = 0; // 0=x, 1=y, 2=z
    
    public StartRaidSelectionScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.raid.title"));
        this.parent = parent;
        this.warManager = DiplomacyManager.getWarManager();
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Dohvati neprijatelje
        Minecraft mc = Minecraft.getInstance();
        // init runs when the screen is opened and again on resize, so the enemy list is re-read
        // each time; with no local player the existing list is kept.
        if (mc.player != null) {
            UUID playerUUID = mc.player.getUUID();
            enemies = new ArrayList<>(warManager.getEnemies(playerUUID));
        }
    }
    
    // render() draws its own background first; the base render paints none over the panel.
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Zatamnjeni background
        graphics.fill(0, 0, width, height, 0xC0000000);
        
        // Centar ekrana
        int x = (width - UI_WIDTH) / 2;
        int y = (height - UI_HEIGHT) / 2;
        
        // Background
        graphics.fill(x, y, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BG);
        
        // Naslov
        String title = "💰 " + Component.translatable("screen.intelligentvillagers.raid.title").getString();
        int titleX = x + UI_WIDTH / 2 - font.width(title) / 2;
        graphics.drawString(font, title, titleX, y + 10, COLOR_TITLE, true);
        
        // Info
        String info = Component.translatable("screen.intelligentvillagers.raid.select_info").getString();
        int infoX = x + UI_WIDTH / 2 - font.width(info) / 2;
        graphics.drawString(font, info, infoX, y + 30, COLOR_TEXT, true);
        
        // Cooldown info
        String cooldownInfo = "§7" + Component.translatable("screen.intelligentvillagers.raid.cooldown").getString();
        int cooldownX = x + UI_WIDTH / 2 - font.width(cooldownInfo) / 2;
        graphics.drawString(font, cooldownInfo, cooldownX, y + 42, 0x888888, true);
        
        // Neprijatelji
        int enemyStartY = y + 60;
        // Section tops are fixed offsets from the panel top (60, 160, UI_HEIGHT - 40);
        // mouseClicked adds the same offsets plus each section's 15 px header, so a layout change
        // here must be repeated there.
        renderEnemySelection(graphics, x + 20, enemyStartY, mouseX, mouseY);
        
        // Chest Position (X, Y, Z inputi)
        int chestStartY = y + 160;
        renderPositionInput(graphics, x + 20, chestStartY, mouseX, mouseY);
        
        // Bottom buttons
        int buttonsStartY = y + UI_HEIGHT - 40;
        renderActionButtons(graphics, x, buttonsStartY, mouseX, mouseY);
        
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draws at most the first three enemies as 150 px buttons 25 px apart below the header,
     * labelled with the first eight UUID characters plus "..."; selected is green, hovered
     * lighter. With no enemies it shows the no-wars text and draws no buttons.
     */
    private void renderEnemySelection(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        graphics.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.raid.select_enemy").getString(), startX, startY, COLOR_TEXT, true);
        
        if (enemies.isEmpty()) {
            graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.raid.no_wars").getString(), startX + 10, startY + 15, 0x888888, true);
            return;
        }
        
        int btnY = startY + 15;
        for (int i = 0; i < Math.min(enemies.size(), 3); i++) { // Max 3 enemies vidljivo
            UUID enemy = enemies.get(i);
            String enemyName = enemy.toString().substring(0, 8) + "...";
            
            // Highlight ako je selektovan
            boolean isSelected = enemy.equals(selectedEnemy);
            boolean isHovered = (mouseX >= startX + 10 && mouseX <= startX + 10 + BUTTON_WIDTH && 
                        mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT);
            int color = isSelected ? 0xFF00AA00 : (isHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
            
            graphics.fill(startX + 10, btnY, startX + 10 + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, color);
            int textX = startX + 10 + BUTTON_WIDTH / 2 - font.width(enemyName) / 2;
            graphics.drawString(font, enemyName, textX, btnY + 6, COLOR_TEXT, true);
            
            btnY += BUTTON_HEIGHT + BUTTON_SPACING;
        }
    }
    
    /**
     * Draws three 100 x 20 fields 25 px apart, each with a 1 px border that is orange for the
     * active field and grey otherwise; the active field also shows a trailing underscore as its
     * cursor.
     */
    private void renderPositionInput(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        graphics.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.raid.chest_position").getString(), startX, startY, COLOR_TEXT, true);
        
        String[] labels = {"X:", "Y:", "Z:"};
        String[] inputs = {xInput, yInput, zInput};
        
        for (int i = 0; i < 3; i++) {
            int fieldY = startY + 15 + i * 25;
            
            // Label
            graphics.drawString(font, labels[i], startX + 10, fieldY + 6, COLOR_TEXT, true);
            
            // Input field
            int inputX = startX + 40;
            int inputWidth = 100;
            int inputHeight = 20;
            
            // Highlight aktivno polje
            boolean isActive = (activeInputField == i);
            int borderColor = isActive ? 0xFFFFAA00 : 0xFF888888;
            
            graphics.fill(inputX, fieldY, inputX + inputWidth, fieldY + inputHeight, 0xFF1A1A1A);
            graphics.fill(inputX, fieldY, inputX + inputWidth, fieldY + 1, borderColor);
            graphics.fill(inputX, fieldY + inputHeight - 1, inputX + inputWidth, fieldY + inputHeight, borderColor);
            graphics.fill(inputX, fieldY, inputX + 1, fieldY + inputHeight, borderColor);
            graphics.fill(inputX + inputWidth - 1, fieldY, inputX + inputWidth, fieldY + inputHeight, borderColor);
            
            // Value s cursor-om
            String displayText = inputs[i] + (isActive ? "_" : "");
            graphics.drawString(font, displayText, inputX + 5, fieldY + 6, COLOR_TEXT, true);
        }
    }
    
    /**
     * Centres two 100 px buttons on the panel's middle with 10 px either side: for a panel at x,
     * Start spans x + 90 to x + 190 and Cancel x + 210 to x + 310. mouseClicked repeats these
     * numbers.
     */
    private void renderActionButtons(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        int buttonWidth = 100;
        int buttonHeight = 25;
        int buttonSpacing = 10;
        
        // Start button
        int startBtnX = startX + UI_WIDTH / 2 - buttonWidth - buttonSpacing;
        boolean hoverStart = (mouseX >= startBtnX && mouseX <= startBtnX + buttonWidth && 
                              mouseY >= startY && mouseY <= startY + buttonHeight);
        int startColor = hoverStart ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(startBtnX, startY, startBtnX + buttonWidth, startY + buttonHeight, startColor);
        String startText = Component.translatable("screen.intelligentvillagers.raid.start").getString();
        int startTextX = startBtnX + buttonWidth / 2 - font.width(startText) / 2;
        graphics.drawString(font, startText, startTextX, startY + 8, COLOR_TEXT, true);
        
        // Cancel button
        int cancelBtnX = startX + UI_WIDTH / 2 + buttonSpacing;
        boolean hoverCancel = (mouseX >= cancelBtnX && mouseX <= cancelBtnX + buttonWidth && 
                                mouseY >= startY && mouseY <= startY + buttonHeight);
        int cancelColor = hoverCancel ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(cancelBtnX, startY, cancelBtnX + buttonWidth, startY + buttonHeight, cancelColor);
        String cancelText = Component.translatable("screen.intelligentvillagers.common.cancel").getString();
        int cancelTextX = cancelBtnX + buttonWidth / 2 - font.width(cancelText) / 2;
        graphics.drawString(font, cancelText, cancelTextX, startY + 8, COLOR_TEXT, true);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Non-left clicks go straight to the base screen.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        
        int x = (width - UI_WIDTH) / 2;
        int y = (height - UI_HEIGHT) / 2;
        
        // Enemy buttons
        int btnY = y + 75;
        // x + 30 and y + 75 equal the drawn offsets (panel + 20 + 10 indent, panel + 60 + 15
        // header), so only the three drawn buttons can be clicked.
        for (int i = 0; i < Math.min(enemies.size(), 3); i++) {
            if (mouseX >= x + 30 && mouseX <= x + 30 + BUTTON_WIDTH && 
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                selectedEnemy = enemies.get(i);
                return true;
            }
            btnY += BUTTON_HEIGHT + BUTTON_SPACING;
        }
        
        // Chest Position input fields
        int inputX = x + 60;
        // x + 60 and y + 175 match renderPositionInput's startX + 40 and startY + 15; clicking a
        // field only makes it active.
        for (int i = 0; i < 3; i++) {
            int fieldY = y + 175 + i * 25;
            if (mouseX >= inputX && mouseX <= inputX + 100 && 
                mouseY >= fieldY && mouseY <= fieldY + 20) {
                activeInputField = i;
                return true;
            }
        }
        
        // Bottom buttons
        int buttonY = y + UI_HEIGHT - 40;
        int buttonWidth = 100;
        int buttonHeight = 25;
        int buttonSpacing = 10;
        
        // Start button
        int startBtnX = x + UI_WIDTH / 2 - buttonWidth - buttonSpacing;
        if (mouseX >= startBtnX && mouseX <= startBtnX + buttonWidth && 
            mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
            // Start does not close the screen here; startRaid closes it only after sending, so
            // failed validation leaves the typed values in place.
            startRaid();
            return true;
        }
        
        // Cancel button
        int cancelBtnX = x + UI_WIDTH / 2 + buttonSpacing;
        if (mouseX >= cancelBtnX && mouseX <= cancelBtnX + buttonWidth && 
            mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
            minecraft.setScreen(parent);
            return true;
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Dozvoli samo brojeve i minus
        if (!Character.isDigit(codePoint) && codePoint != '-') {
            // Anything other than a digit or '-' goes to the base screen; '-' is accepted at any
            // position, so text like "12-3" can be typed and is only rejected when parsed.
            return super.charTyped(codePoint, modifiers);
        }
        
        // Dodaj char na aktivno polje
        String[] inputs = {xInput, yInput, zInput};
        // The 10-character cap is per field; once reached, further digits are dropped but still
        // reported as handled.
        if (inputs[activeInputField].length() < 10) {
            switch (activeInputField) {
                case 0: xInput += codePoint; break;
                case 1: yInput += codePoint; break;
                case 2: zInput += codePoint; break;
            }
        }
        return true;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace
        if (keyCode == 259) { // GLFW_KEY_BACKSPACE
            String[] inputs = {xInput, yInput, zInput};
            // Backspace on an empty field changes nothing but still consumes the key.
            if (!inputs[activeInputField].isEmpty()) {
                switch (activeInputField) {
                    case 0: xInput = xInput.substring(0, xInput.length() - 1); break;
                    case 1: yInput = yInput.substring(0, yInput.length() - 1); break;
                    case 2: zInput = zInput.substring(0, zInput.length() - 1); break;
                }
            }
            return true;
        }
        
        // Tab - prebaci na sljedeće polje
        if (keyCode == 258) { // GLFW_KEY_TAB
            // Cycles 0 → 1 → 2 → 0.
            activeInputField = (activeInputField + 1) % 3;
            return true;
        }
        
        // Enter - potvrdi
        if (keyCode == 257 || keyCode == 335) { // GLFW_KEY_ENTER or GLFW_KEY_KP_ENTER
            // Enter runs the same validation as Start, so the screen stays open on failure.
            startRaid();
            return true;
        }
        
        // Escape - zatvori
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            // Escape is handled here before the base class and goes straight back to the parent.
            minecraft.setScreen(parent);
            return true;
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * Validates in order: a local player must exist, an enemy must be chosen, all three fields
     * must be non-empty, and each must parse as an int. Each failure shows a red chat message and
     * returns without closing. A lone "-" or a ten-digit value such as 9999999999, beyond int
     * range, throws NumberFormatException and shows the invalid message.
     */
    private void startRaid() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        // Validacija
        if (selectedEnemy == null) {
            mc.player.displayClientMessage(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.raid.error_select_enemy").getString()), false);
            return;
        }
        
        if (xInput.isEmpty() || yInput.isEmpty() || zInput.isEmpty()) {
            mc.player.displayClientMessage(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.raid.error_coordinates").getString()), false);
            return;
        }
        
        try {
            int x = Integer.parseInt(xInput);
            int y = Integer.parseInt(yInput);
            int z = Integer.parseInt(zInput);
            
            BlockPos targetPos = new BlockPos(x, y, z);
            
            // Pošalji paket serveru
            PacketDistributor.sendToServer(new StartRaidC2S(selectedEnemy, targetPos));
            
            // The translated starting text is passed to String.format with the position's short
            // form, e.g. "10, 64, -5".
            mc.player.displayClientMessage(Component.literal("§a" + String.format(Component.translatable("screen.intelligentvillagers.raid.starting").getString(), targetPos.toShortString())), false);
            // The screen closes right after the packet is sent; no server answer is awaited.
            minecraft.setScreen(parent);
            
        } catch (NumberFormatException e) {
            mc.player.displayClientMessage(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.raid.error_invalid").getString()), false);
        }
    }
    
    @Override
    public void onClose() {
        // Same return path as Cancel and Escape.
        minecraft.setScreen(parent);
    }
}
