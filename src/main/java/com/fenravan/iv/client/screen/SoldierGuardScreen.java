/*
 * Provides a client-side editor for one soldier's guard settings, with the soldier identified by
 * its entity id. The constructor copies the soldier's current values into plain fields. init
 * builds widgets whose callbacks only change those fields, and render draws labels at offsets
 * matched to the widget rows. saveAllPackets pushes everything to the server as six
 * SoldierCommandC2S packets. It runs before Save returns to the parent screen and before either
 * Set Block button closes the screen to start a block capture through SoldierClientHooks.
 * keyPressed and charTyped route typing to whichever edit box has focus.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.SoldierClientHooks;
import com.fenravan.iv.net.c2s.SoldierCommandC2S;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

public class SoldierGuardScreen extends Screen {

    private static final int BG_WIDTH = 260;
    private static final int BG_HEIGHT = 380;

    private final int entityId;
    private final Screen parentScreen;

    /**
     * Both radii are held as whole tenths of the soldier's value, so 100 here is shown as 10.0.
     * These defaults stay in place when the soldier cannot be read.
     */
    private int wanderRadius = 100;
    private int ttsRadius = 160;
    private boolean standing = false;
    /**
     * The voice id is changed only by the language buttons, and highlightActiveLanguage reads its
     * prefix to decide which language button to mark.
     */
    private String selectedVoice = "";
    private String message = "";
    private boolean chatMode = false;
    private String matchWords = "";
    private String matchResponse = "";
    private String noMatchResponse = "";
    private boolean matchAttack = false;
    private boolean noMatchAttack = false;
    /**
     * These labels hold a block position as short text for the Set Block buttons. An empty label
     * means no block is set, and the button then shows only its plain caption.
     */
    private String matchBlockLabel = "";
    private String noMatchBlockLabel = "";

    private EditBox messageBox;
    private Button modeBtn;
    private Button wanderMinusBtn;
    private Button wanderPlusBtn;
    private Button ttsMinusBtn;
    private Button ttsPlusBtn;
    private Button langDeBtn;
    private Button langEnBtn;
    private Button langFrBtn;
    private Button langEsBtn;
    private Button chatModeBtn;
    private EditBox matchWordsBox;
    private EditBox matchResponseBox;
    private EditBox noMatchResponseBox;
    private Button setMatchBlockBtn;
    private Button setNoMatchBlockBtn;
    private Button matchAttackBtn;
    private Button noMatchAttackBtn;
    private Button saveBtn;
    private Button backBtn;

    public SoldierGuardScreen(int entityId, Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.guard.title"));
        this.entityId = entityId;
        this.parentScreen = parent;

        // The values come from the client's copy of the world. If the entity is missing or is not
        // a BaseSoldierEntity, the field defaults remain, and a save would send those defaults.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            Entity entity = mc.level.getEntity(entityId);
            if (entity instanceof BaseSoldierEntity soldier) {
                // Values are scaled by 10 and truncated, so 12.37 becomes 123 and is displayed as
                // 12.3.
                this.wanderRadius = (int) (soldier.getGuardWanderRadius() * 10.0);
                this.ttsRadius = (int) (soldier.getGuardTtsRadius() * 10.0);
                this.standing = soldier.isGuardStanding();
                this.selectedVoice = soldier.getGuardVoice();
                this.message = soldier.getGuardMessage();
                this.chatMode = soldier.isGuardChatMode();
                this.matchWords = soldier.getGuardMatchWords();
                this.matchResponse = soldier.getGuardMatchResponse();
                this.noMatchResponse = soldier.getGuardNoMatchResponse();
                this.matchAttack = soldier.isGuardMatchAttack();
                this.noMatchAttack = soldier.isGuardNoMatchAttack();
                if (soldier.getGuardMatchBlockPos() != null) {
                    this.matchBlockLabel = soldier.getGuardMatchBlockPos().toShortString();
                }
                if (soldier.getGuardNoMatchBlockPos() != null) {
                    this.noMatchBlockLabel = soldier.getGuardNoMatchBlockPos().toShortString();
                }
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        // The fixed 260×380 panel is centred in the window. Widgets start 10 px inside it and are
        // 240 px wide, with rows stacked downward from cy + 20.
        int cx = (this.width - BG_WIDTH) / 2;
        int cy = (this.height - BG_HEIGHT) / 2;
        int x = cx + 10;
        int w = BG_WIDTH - 20;
        int y = cy + 20;

        // Wander radius -/+ buttons
        wanderMinusBtn = Button.builder(Component.literal("-"), b -> {
            // Each click steps by 10 tenths, clamped to 10–500 (shown as 1.0–50.0). A loaded value
            // below 10 jumps straight to 10 on the first click.
            wanderRadius = Math.max(10, wanderRadius - 10);
        }).bounds(x, y, 20, 16).build();
        addRenderableWidget(wanderMinusBtn);
        wanderPlusBtn = Button.builder(Component.literal("+"), b -> {
            // The upper clamp is 500, shown as 50.0. The plus button sits 130 px right of the
            // minus button, leaving room for the label that render draws between them.
            wanderRadius = Math.min(500, wanderRadius + 10);
        }).bounds(x + 130, y, 20, 16).build();
        addRenderableWidget(wanderPlusBtn);
        y += 20;

        // Mode toggle
        modeBtn = Button.builder(
            Component.translatable(standing ? "screen.intelligentvillagers.guard.mode_standing" : "screen.intelligentvillagers.guard.mode_wandering"),
            b -> {
                // The lambda reads the modeBtn field only when clicked, after the builder has
                // assigned it, so the button can relabel itself.
                standing = !standing;
                modeBtn.setMessage(Component.translatable(standing ? "screen.intelligentvillagers.guard.mode_standing" : "screen.intelligentvillagers.guard.mode_wandering"));
            }
        ).bounds(x, y, 150, 16).build();
        addRenderableWidget(modeBtn);
        y += 22;

        // Message EditBox
        messageBox = new EditBox(
            this.font, x, y + 10, w, 16,
            Component.translatable("screen.intelligentvillagers.guard.tts_message"));
        messageBox.setMaxLength(200);
        messageBox.setValue(this.message);
        addRenderableWidget(messageBox);
        // Each edit box is placed 10 px below its row start, leaving space for the label that
        // render draws above it, and the row advances by 30.
        y += 30;

        // Language buttons
        int langBtnW = 36;
        int langGap = 4;
        // The four language buttons sit at x + i × (36 + 4) and only overwrite selectedVoice.
        // Their captions never change, and render shows the selection with a highlight instead.
        langDeBtn = Button.builder(Component.literal("DE"), b -> selectedVoice = "de_DE-thorsten-medium")
            .bounds(x, y, langBtnW, 16).build();
        addRenderableWidget(langDeBtn);
        langEnBtn = Button.builder(Component.literal("EN"), b -> selectedVoice = "en_US-lessac-medium")
            .bounds(x + langBtnW + langGap, y, langBtnW, 16).build();
        addRenderableWidget(langEnBtn);
        langFrBtn = Button.builder(Component.literal("FR"), b -> selectedVoice = "fr_FR-siwis-medium")
            .bounds(x + (langBtnW + langGap) * 2, y, langBtnW, 16).build();
        addRenderableWidget(langFrBtn);
        langEsBtn = Button.builder(Component.literal("ES"), b -> selectedVoice = "es_ES-carrie-medium")
            .bounds(x + (langBtnW + langGap) * 3, y, langBtnW, 16).build();
        addRenderableWidget(langEsBtn);
        y += 20;

        // TTS radius -/+ buttons
        ttsMinusBtn = Button.builder(Component.literal("-"), b -> {
            // The TTS radius uses the same 10-tenth step but a floor of 50, so it ranges from 5.0
            // to 50.0.
            ttsRadius = Math.max(50, ttsRadius - 10);
        }).bounds(x, y, 20, 16).build();
        addRenderableWidget(ttsMinusBtn);
        ttsPlusBtn = Button.builder(Component.literal("+"), b -> {
            ttsRadius = Math.min(500, ttsRadius + 10);
        }).bounds(x + 130, y, 20, 16).build();
        addRenderableWidget(ttsPlusBtn);
        y += 26;

        // ── Chat section ──
        // Chat mode toggle
        chatModeBtn = Button.builder(
            Component.translatable(chatMode ? "screen.intelligentvillagers.guard.chat_on" : "screen.intelligentvillagers.guard.chat_off"),
            b -> {
                chatMode = !chatMode;
                chatModeBtn.setMessage(Component.translatable(chatMode ? "screen.intelligentvillagers.guard.chat_on" : "screen.intelligentvillagers.guard.chat_off"));
            }
        ).bounds(x, y, 150, 16).build();
        addRenderableWidget(chatModeBtn);
        y += 22;

        // Match words EditBox (full width)
        matchWordsBox = new EditBox(
            this.font, x, y + 10, w, 16,
            Component.translatable("screen.intelligentvillagers.guard.match_words"));
        matchWordsBox.setMaxLength(300);
        matchWordsBox.setValue(matchWords);
        addRenderableWidget(matchWordsBox);
        y += 30;

        // Match response EditBox (full width)
        matchResponseBox = new EditBox(
            this.font, x, y + 10, w, 16,
            Component.translatable("screen.intelligentvillagers.guard.match_response"));
        matchResponseBox.setMaxLength(200);
        matchResponseBox.setValue(matchResponse);
        addRenderableWidget(matchResponseBox);
        y += 30;

        // No-match response EditBox (full width)
        noMatchResponseBox = new EditBox(
            this.font, x, y + 10, w, 16,
            Component.translatable("screen.intelligentvillagers.guard.nomatch_response"));
        noMatchResponseBox.setMaxLength(200);
        noMatchResponseBox.setValue(noMatchResponse);
        addRenderableWidget(noMatchResponseBox);
        y += 32;

        // Match: Set Block + Attack toggle (side by side)
        int halfW = (w - 6) / 2;
        // The caption is built once per init. With a label set it reads as the translated text
        // plus the position, such as "(10, 64, -3)".
        String matchBlockText = matchBlockLabel.isEmpty()
            ? Component.translatable("screen.intelligentvillagers.guard.set_block").getString()
            : Component.translatable("screen.intelligentvillagers.guard.set_block").getString() + " (" + matchBlockLabel + ")";
        setMatchBlockBtn = Button.builder(Component.literal(matchBlockText), b -> {
            // Everything is saved first, because setScreen(null) discards this screen and any
            // unsent edits before the capture for this entity begins.
            saveAllPackets();
            SoldierClientHooks.startMatchBlockCapture(entityId);
            Minecraft.getInstance().setScreen(null);
        }).bounds(x, y, halfW, 16).build();
        addRenderableWidget(setMatchBlockBtn);
        matchAttackBtn = Button.builder(
            Component.translatable(matchAttack ? "screen.intelligentvillagers.guard.attack_on" : "screen.intelligentvillagers.guard.attack_off"),
            b -> {
                matchAttack = !matchAttack;
                matchAttackBtn.setMessage(Component.translatable(matchAttack ? "screen.intelligentvillagers.guard.attack_on" : "screen.intelligentvillagers.guard.attack_off"));
            }
        ).bounds(x + halfW + 6, y, halfW, 16).build();
        addRenderableWidget(matchAttackBtn);
        y += 20;

        // No-Match: Set Block + Attack toggle
        String noMatchBlockText = noMatchBlockLabel.isEmpty()
            ? Component.translatable("screen.intelligentvillagers.guard.set_block").getString()
            : Component.translatable("screen.intelligentvillagers.guard.set_block").getString() + " (" + noMatchBlockLabel + ")";
        setNoMatchBlockBtn = Button.builder(Component.literal(noMatchBlockText), b -> {
            // This does the same as the match button, but starts the no-match capture.
            saveAllPackets();
            SoldierClientHooks.startNoMatchBlockCapture(entityId);
            Minecraft.getInstance().setScreen(null);
        }).bounds(x, y, halfW, 16).build();
        addRenderableWidget(setNoMatchBlockBtn);
        noMatchAttackBtn = Button.builder(
            Component.translatable(noMatchAttack ? "screen.intelligentvillagers.guard.attack_on" : "screen.intelligentvillagers.guard.attack_off"),
            b -> {
                noMatchAttack = !noMatchAttack;
                noMatchAttackBtn.setMessage(Component.translatable(noMatchAttack ? "screen.intelligentvillagers.guard.attack_on" : "screen.intelligentvillagers.guard.attack_off"));
            }
        ).bounds(x + halfW + 6, y, halfW, 16).build();
        addRenderableWidget(noMatchAttackBtn);
        y += 26;

        // Save & Back buttons
        saveBtn = Button.builder(Component.translatable("screen.intelligentvillagers.guard.save"), b -> {
            // Save sends every setting and then returns to the parent screen. Back returns without
            // sending, so its edits are lost.
            saveAllPackets();
            Minecraft.getInstance().setScreen(parentScreen);
        }).bounds(x, y, 80, 20).build();
        addRenderableWidget(saveBtn);
        backBtn = Button.builder(Component.translatable("screen.intelligentvillagers.guard.back"), b -> {
            Minecraft.getInstance().setScreen(parentScreen);
        }).bounds(x + w - 80, y, 80, 20).build();
        addRenderableWidget(backBtn);
    }

    /** Sends the whole guard configuration to the server, one packet per part. */
    private void saveAllPackets() {
        // Each group of settings travels in its own packet, with booleans encoded as 1 or 0. The
        // message and the three chat texts are read live from the edit boxes, not from the fields
        // that only seeded them.
        PacketDistributor.sendToServer(
            SoldierCommandC2S.setGuardConfig(entityId, wanderRadius, ttsRadius, standing ? 1 : 0));
        String msg = messageBox.getValue();
        PacketDistributor.sendToServer(
            SoldierCommandC2S.setGuardMessage(entityId, msg, selectedVoice));
        PacketDistributor.sendToServer(
            SoldierCommandC2S.setGuardChatConfig(entityId, chatMode ? 1 : 0, matchAttack ? 1 : 0, noMatchAttack ? 1 : 0));
        PacketDistributor.sendToServer(
            SoldierCommandC2S.setGuardMatchWords(entityId, matchWordsBox.getValue()));
        PacketDistributor.sendToServer(
            SoldierCommandC2S.setGuardMatchResponse(entityId, matchResponseBox.getValue()));
        PacketDistributor.sendToServer(
            SoldierCommandC2S.setGuardNoMatchResponse(entityId, noMatchResponseBox.getValue()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // A dim full-window overlay and the two-tone panel are drawn first, then the labels.
        // super.render comes last so the widgets are painted over both.
        g.fill(0, 0, this.width, this.height, 0xC0000000);

        int cx = (this.width - BG_WIDTH) / 2;
        int cy = (this.height - BG_HEIGHT) / 2;

        // Main panel
        g.fill(cx, cy, cx + BG_WIDTH, cy + BG_HEIGHT, 0xCC222222);
        g.fill(cx + 1, cy + 1, cx + BG_WIDTH - 1, cy + BG_HEIGHT - 1, 0xCC333333);

        int x = cx + 10;
        int y = cy + 6;

        // Title
        g.drawCenteredString(this.font, this.title, cx + BG_WIDTH / 2, y, 0xFFFFFF);
        // The label y offsets here are set by hand to follow the rows built in init, so moving a
        // widget row there means adjusting the matching y step here.
        y = cy + 20;

        // Wander Radius label
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.wander_radius").getString() + ": " + String.format("%.1f", wanderRadius / 10.0), x + 24, y + 4, 0xCCCCCC, false);
        y += 42;

        // Message label
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.tts_message").getString(), x, y, 0xCCCCCC, false);
        // The highlight is drawn before super.render, so the wider fill shows as a frame around
        // the selected button rather than covering it.
        highlightActiveLanguage(g);
        y += 40;

        // TTS Radius label
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.tts_radius").getString() + ": " + String.format("%.1f", ttsRadius / 10.0), x + 24, y + 4, 0xCCCCCC, false);
        y += 22;

        // ── Chat section ──
        g.fill(cx + 5, y, cx + BG_WIDTH - 5, y + 1, 0xFF666666);
        g.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.guard.chat_section").getString(), cx + BG_WIDTH / 2, y + 2, 0xAAFFAA);
        // While chat mode is on, a 1 px green frame is drawn around the chat toggle, using the
        // button's current bounds.
        if (chatMode) {
            int bx = chatModeBtn.getX(), by = chatModeBtn.getY();
            g.fill(bx - 1, by - 1, bx + chatModeBtn.getWidth() + 1, by + chatModeBtn.getHeight() + 1, 0x8800FF00);
        }
        y += 38;

        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.match_words").getString(), x, y, 0xCCCCCC, false);
        y += 30;

        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.match_response").getString(), x, y, 0xCCCCCC, false);
        y += 30;

        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.nomatch_response").getString(), x, y, 0xCCCCCC, false);
        y += 30;

        // Match column labels
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.on_match").getString(), x, y - 2, 0x88FF88, false);
        y += 20;

        // No-Match column labels
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.guard.on_nomatch").getString(), x, y - 2, 0xFF8888, false);
        super.render(g, mouseX, mouseY, pt);

    }

    private void highlightActiveLanguage(GuiGraphics g) {
        Button activeBtn = null;
        // Only the first underscore-terminated prefix is checked. An empty voice, or one with any
        // other prefix, leaves every language button unmarked.
        if (selectedVoice.startsWith("de_")) activeBtn = langDeBtn;
        else if (selectedVoice.startsWith("en_")) activeBtn = langEnBtn;
        else if (selectedVoice.startsWith("fr_")) activeBtn = langFrBtn;
        else if (selectedVoice.startsWith("es_")) activeBtn = langEsBtn;
        if (activeBtn != null) {
            int bx = activeBtn.getX(), by = activeBtn.getY();
            int bw = activeBtn.getWidth(), bh = activeBtn.getHeight();
            g.fill(bx - 2, by - 2, bx + bw + 2, by + bh + 2, 0x8800AAFF);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Check if any EditBox currently has focus. */
    private boolean isAnyEditBoxFocused() {
        // The null checks cover calls made before init has created the boxes.
        return (messageBox != null && messageBox.isFocused())
            || (matchWordsBox != null && matchWordsBox.isFocused())
            || (matchResponseBox != null && matchResponseBox.isFocused())
            || (noMatchResponseBox != null && noMatchResponseBox.isFocused());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // When any EditBox is focused, route ALL keys to it (except ESC to defocus).
        // This prevents E (inventory), LEFT/RIGHT arrows, WASD etc. from triggering
        // Minecraft actions while the player types.
        if (isAnyEditBoxFocused()) {
            // Returning true here stops Screen from handling the key, so the first Escape only
            // clears focus from all four boxes. A second Escape, with nothing focused, reaches
            // super and closes the screen.
            if (keyCode == 256) { // GLFW.GLFW_KEY_ESCAPE — unfocus the EditBox
                if (messageBox != null) messageBox.setFocused(false);
                if (matchWordsBox != null) matchWordsBox.setFocused(false);
                if (matchResponseBox != null) matchResponseBox.setFocused(false);
                if (noMatchResponseBox != null) noMatchResponseBox.setFocused(false);
                return true;
            }
            // Route key press to the focused EditBox
            EditBox focused = getFocusedEditBox();
            if (focused != null) {
                // A key the box does not handle still falls through to the return below and is
                // consumed.
                if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            }
            // Consume the event so nothing else (E, WASD, etc.) triggers
            return true;
        }
        // With no box focused, vanilla handling applies. Escape there closes the screen through
        // the default onClose, without sending anything or returning to the parent.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters go to the focused box and its result is returned as is. Otherwise the default
        // handling runs.
        EditBox focused = getFocusedEditBox();
        if (focused != null) return focused.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    private EditBox getFocusedEditBox() {
        // The boxes are checked in a fixed top-to-bottom order, so the first focused box in that
        // order is the one that receives input.
        if (messageBox != null && messageBox.isFocused()) return messageBox;
        if (matchWordsBox != null && matchWordsBox.isFocused()) return matchWordsBox;
        if (matchResponseBox != null && matchResponseBox.isFocused()) return matchResponseBox;
        if (noMatchResponseBox != null && noMatchResponseBox.isFocused()) return noMatchResponseBox;
        return null;
    }
}
