/*
 * Client screen for renting a villager: the player picks a day count, sees the total cost next to
 * their cached balance, and confirms to send a rent request to the server. The day count lives in
 * rentalDays, which the slider drag handlers, the text field responder, render and onConfirm all
 * read or write, so every control always reflects one shared value. init computes the panel,
 * slider and button coordinates that render and the mouse hit-test rely on, so it must run before
 * either. Opening the screen can also trigger a single spoken prompt through the client
 * text-to-speech handler.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.net.c2s.RentCitizenC2S;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class RentalCitizenScreen extends Screen {

    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 195;
    /**
     * Price in currency units for one day; the displayed total is rentalDays times this, computed
     * as a long.
     */
    private static final long COST_PER_DAY = 320L;

    // ── Paleta ARGB ──────────────────────────────────────────────────
    private static final int BG_OUTER = 0xE0111111;
    private static final int BG_INNER = 0xFF1E1E2E;
    private static final int BORDER_HIGHLIGHT = 0xFF3A3A5C;
    private static final int BORDER_SHADOW = 0xFF0A0A14;

    private static final int SECTION_BG = 0xFF252538;
    private static final int SECTION_BORDER = 0xFF3A3A5C;

    private static final int TITLE_COLOR = 0xFFD4A017;
    private static final int LABEL_COLOR = 0xFFBBBBCC;
    private static final int VALUE_COLOR = 0xFFFFFFFF;

    private static final int GOLD_COLOR = 0xFFFFD700;
    private static final int GREEN_COLOR = 0xFF4CAF50;
    private static final int RED_COLOR = 0xFFFF5555;

    private static final int SLIDER_BG = 0xFF333348;
    private static final int SLIDER_FILL = 0xFF4A7C4A;
    private static final int SLIDER_KNOB = 0xFFDDDDEE;

    private static final int SEPARATOR = 0xFF333348;

    // ── Estado ────────────────────────────────────────────────────────
    private final int villagerEntityId;
    /**
     * Shared day count, kept within 0..100 by both input paths; 0 is representable but onConfirm
     * refuses to send it.
     */
    private int rentalDays = 1;
    private int leftPos;
    private int topPos;
    private EditBox daysInput;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Set once the spoken prompt has been queued, so re-running init (for example on a window
     * resize) does not repeat it.
     */
    private boolean greetingSpoken;
    private boolean draggingSlider = false;

    /**
     * Slider rectangle in screen coordinates, computed in init and reused by render, isInSlider
     * and updateSliderValue.
     */
    private int sliderX;
    private int sliderY;
    private int sliderWidth;
    private int sliderHeight;

    public RentalCitizenScreen(int villagerEntityId) {
        super(Component.translatable("screen.intelligentvillagers.rental_citizen.title"));
        this.villagerEntityId = villagerEntityId;
    }

    @Override
    protected void init() {
        super.init();

        // Centers the fixed 240x195 panel; every other coordinate is an offset from
        // leftPos/topPos.
        leftPos = (width - SCREEN_WIDTH) / 2;
        topPos = (height - SCREEN_HEIGHT) / 2;

        int pad = 12;
        int innerW = SCREEN_WIDTH - 2 * pad;

        // Slider de días
        sliderWidth = innerW - 70;
        sliderHeight = 16;
        sliderX = leftPos + pad;
        sliderY = topPos + 58;

        // Campo de entrada numerica
        int inputWidth = 50;
        int inputX = sliderX + sliderWidth + 8;
        int inputY = sliderY - 1;
        daysInput = new EditBox(font, inputX, inputY, inputWidth, 18,
                Component.translatable("screen.intelligentvillagers.rental_citizen.days"));
        // Seeds the field from rentalDays so it shows the current value when init reruns.
        daysInput.setValue(String.valueOf(rentalDays));
        // Three characters allow values such as 999 to be typed, but the responder only accepts
        // 0..100.
        daysInput.setMaxLength(3);
        daysInput.setResponder(this::onDaysInputChanged);
        addRenderableWidget(daysInput);

        // Botón de confirmación
        int btnW = 95;
        int btnGap = 10;
        // Two 95 px buttons with a 10 px gap take 200 px, so they start 20 px in from the panel's
        // left edge and sit 32 px above its bottom.
        int totalBtnW = btnW * 2 + btnGap;
        int btnStartX = leftPos + (SCREEN_WIDTH - totalBtnW) / 2;
        int btnY = topPos + SCREEN_HEIGHT - 32;

        confirmButton = Button.builder(
                        Component.translatable("screen.intelligentvillagers.rental_citizen.confirm"),
                        button -> onConfirm())
                .bounds(btnStartX, btnY, btnW, 20)
                .build();
        addRenderableWidget(confirmButton);

        // Botón de Cancelar
        cancelButton = Button.builder(
                        Component.translatable("screen.intelligentvillagers.rental_citizen.cancel"),
                        button -> this.onClose())
                .bounds(btnStartX + btnW + btnGap, btnY, btnW, 20)
                .build();
        addRenderableWidget(cancelButton);

        speakRentalPromptOnce();
    }

    /**
     * Speaks only when both TTS config flags are on; if they are off the flag stays false, so a
     * later init checks again.
     */
    private void speakRentalPromptOnce() {
        if (greetingSpoken || minecraft == null || minecraft.player == null) {
            return;
        }
        if (VoiceChatConfig.TTS_SYSTEM_ENABLED.get() && VoiceChatConfig.TTS_AUTO_PLAY.get()) {
            Entity villager = minecraft.level == null ? null : minecraft.level.getEntity(villagerEntityId);
            // Falls back to the translated generic villager name, and below to the player's
            // position, when the entity is not loaded in the client level.
            String speakerName = villager == null
                    ? Component.translatable("entity.minecraft.villager").getString()
                    : villager.getDisplayName().getString();
            greetingSpoken = true;
            ClientTTSHandler.handleTextToSpeak(new NPCTextToSpeakS2C(
                    villagerEntityId,
                    villager == null ? minecraft.player.blockPosition() : villager.blockPosition(),
                    Component.translatable("screen.intelligentvillagers.rental_citizen.spoken_prompt").getString(),
                    "",
                    speakerName));
        }
    }

    /**
     * Text that does not parse, or a number outside 0..100, is ignored and rentalDays keeps its
     * previous value, so the field can briefly show a value the screen is not using.
     */
    private void onDaysInputChanged(String value) {
        try {
            int days = Integer.parseInt(value);
            if (days >= 0 && days <= 100) {
                rentalDays = days;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void onConfirm() {
        // Blocks a zero-day request, which the slider can produce by dragging to its left end.
        if (rentalDays <= 0) {
            return;
        }

        PacketDistributor.sendToServer(new RentCitizenC2S(villagerEntityId, rentalDays));
        this.onClose();
    }

    /**
     * Left empty so no default screen background is drawn behind the custom panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No renderizar el fondo por defecto
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: the shadow, frame layers and sections are filled first, and
        // super.render at the end paints the widgets on top of them.
        int pad = 12;
        int innerX = leftPos + pad;
        int innerW = SCREEN_WIDTH - 2 * pad;

        // Sombra externa
        graphics.fill(leftPos + 2, topPos + 2, leftPos + SCREEN_WIDTH + 2,
                topPos + SCREEN_HEIGHT + 2, 0x60000000);

        // Marco + fondo
        graphics.fill(leftPos, topPos, leftPos + SCREEN_WIDTH, topPos + SCREEN_HEIGHT, BORDER_SHADOW);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + SCREEN_WIDTH - 1, topPos + SCREEN_HEIGHT - 1,
                BORDER_HIGHLIGHT);
        graphics.fill(leftPos + 2, topPos + 2, leftPos + SCREEN_WIDTH - 2, topPos + SCREEN_HEIGHT - 2,
                BG_INNER);

        // Barra de titulo
        graphics.fill(leftPos + 2, topPos + 2, leftPos + SCREEN_WIDTH - 2, topPos + 24,
                0xFF2A2A42);
        String titleStr = title.getString();
        int titleW = font.width(titleStr);
        graphics.drawString(font, titleStr, leftPos + (SCREEN_WIDTH - titleW) / 2,
                topPos + 8, TITLE_COLOR, true);
        graphics.fill(leftPos + 2, topPos + 24, leftPos + SCREEN_WIDTH - 2, topPos + 25,
                SEPARATOR);

        // ══ SECCIÓN: Slider de días ══
        int secY = topPos + 30;

        String daysLabelStr = Component.translatable("screen.intelligentvillagers.rental_citizen.days_label")
                .getString();
        graphics.drawString(font, daysLabelStr, innerX, secY, LABEL_COLOR, false);

        graphics.fill(sliderX - 1, sliderY - 1, sliderX + sliderWidth + 1,
                sliderY + sliderHeight + 1, BORDER_HIGHLIGHT);
        graphics.fill(sliderX, sliderY, sliderX + sliderWidth, sliderY + sliderHeight, SLIDER_BG);

        // Fill width is proportional to days out of 100; for example 50 days on a 146 px slider
        // gives (0.5 * 146) = 73 px.
        int progressWidth = (int) ((rentalDays / 100.0) * sliderWidth);
        if (progressWidth > 0) {
            graphics.fill(sliderX, sliderY, sliderX + progressWidth, sliderY + sliderHeight, SLIDER_FILL);
        }

        // The 6 px knob is centered on the fill edge, then clamped so it never leaves the track at
        // 0 or 100 days.
        int knobX = sliderX + progressWidth - 3;
        int knobW = 6;
        if (knobX < sliderX)
            knobX = sliderX;
        if (knobX + knobW > sliderX + sliderWidth)
            knobX = sliderX + sliderWidth - knobW;
        graphics.fill(knobX - 1, sliderY - 2, knobX + knobW + 1, sliderY + sliderHeight + 2,
                BORDER_SHADOW);
        graphics.fill(knobX, sliderY - 1, knobX + knobW, sliderY + sliderHeight + 1,
                SLIDER_KNOB);

        String daysOnSlider = rentalDays + "d";
        int dtw = font.width(daysOnSlider);
        // Draws the day count centered on the track; the (height - 8) / 2 offset centers the text
        // vertically in the 16 px bar.
        graphics.drawString(font, daysOnSlider,
                sliderX + sliderWidth / 2 - dtw / 2,
                sliderY + (sliderHeight - 8) / 2,
                VALUE_COLOR, true);

        // ══ SECCIÓN: Costos y Balance ══
        int costSecY = topPos + 85;

        graphics.fill(innerX - 1, costSecY - 1, innerX + innerW + 1, costSecY + 41, SECTION_BORDER);
        graphics.fill(innerX, costSecY, innerX + innerW, costSecY + 40, SECTION_BG);

        // Cast to long before multiplying so the product is done in long arithmetic; 100 days
        // gives 32000.
        long totalCost = (long) rentalDays * COST_PER_DAY;

        String costLabel = Component.translatable("screen.intelligentvillagers.rental_citizen.cost").getString();
        String costValue = formatCurrency(totalCost);

        graphics.drawString(font, costLabel, innerX + 8, costSecY + 6, LABEL_COLOR, false);
        int costValW = font.width(costValue);
        graphics.drawString(font, costValue, innerX + innerW - 8 - costValW,
                costSecY + 6, GOLD_COLOR, true);

        graphics.fill(innerX + 6, costSecY + 19, innerX + innerW - 6, costSecY + 20, SEPARATOR);

        // The balance row is drawn only while a player exists; the value comes from the client
        // cache, not from a server query made here.
        if (minecraft != null && minecraft.player != null) {
            long balance = ClientBalanceCache.getBalance();
            String balLabel = Component.translatable("screen.intelligentvillagers.rental_citizen.balance")
                    .getString();
            String balValue = formatCurrency(balance);
            // Affordability only colors the balance and picks the check or cross mark; onConfirm
            // does not look at it.
            boolean canAfford = balance >= totalCost;

            graphics.drawString(font, balLabel, innerX + 8, costSecY + 25, LABEL_COLOR, false);

            int balValW = font.width(balValue);
            graphics.drawString(font, balValue, innerX + innerW - 8 - balValW,
                    costSecY + 25, canAfford ? GREEN_COLOR : RED_COLOR, true);

            String indicator = canAfford
                    ? "\u2714"
                    : "\u2718";
            int indColor = canAfford ? GREEN_COLOR : RED_COLOR;
            // The mark sits 12 px left of the right-aligned balance text, so its position follows
            // the width of the balance string.
            graphics.drawString(font, indicator, innerX + innerW - 8 - balValW - 12,
                    costSecY + 25, indColor, true);
        }

        // Separador antes de botones
        int sepY = topPos + SCREEN_HEIGHT - 40;
        graphics.fill(leftPos + pad, sepY, leftPos + SCREEN_WIDTH - pad, sepY + 1, SEPARATOR);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    // ── Slider drag ──────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click inside the track starts a drag and jumps the value to the click position;
        // any other click goes to the default widget handling.
        if (button == 0) {
            if (isInSlider(mouseX, mouseY)) {
                draggingSlider = true;
                updateSliderValue(mouseX);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Any left release ends the drag, even one that happens outside the slider.
            draggingSlider = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingSlider) {
            updateSliderValue(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean isInSlider(double mx, double my) {
        // Vertical hit area extends 2 px above and below the track to match the knob's drawn
        // height.
        return mx >= sliderX && mx <= sliderX + sliderWidth
                && my >= sliderY - 2 && my <= sliderY + sliderHeight + 2;
    }

    /**
     * Maps the cursor x to 0..100 days, truncating toward zero; on a 146 px track, relX 73 gives
     * pct 0.5 and 50 days, and a cursor past either end is clamped to 0 or 100. The text field is
     * then rewritten so it shows the same value.
     */
    private void updateSliderValue(double mouseX) {
        double relX = mouseX - sliderX;
        double pct = Math.max(0.0, Math.min(1.0, relX / (double) sliderWidth));
        rentalDays = (int) (pct * 100.0);
        daysInput.setValue(String.valueOf(rentalDays));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the field is focused, every key is consumed: Escape only unfocuses the field
        // instead of closing the screen, and keys the field does not handle still return true, so
        // they never reach the screen.
        if (daysInput != null && daysInput.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                daysInput.setFocused(false);
                return true;
            }
            if (daysInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go straight to the focused field; otherwise the default screen routing
        // applies.
        if (daysInput != null && daysInput.isFocused()) {
            return daysInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Formats a whole amount with '.' as thousands separator and a " V" suffix; zero returns early
     * as "0 V".
     */
    private static String formatCurrency(long amount) {
        if (amount == 0) {
            return "0 V";
        }

        StringBuilder sb = new StringBuilder();
        boolean neg = amount < 0;
        long abs = Math.abs(amount);
        String digits = Long.toString(abs);

        int len = digits.length();
        for (int i = 0; i < len; i++) {
            // A dot goes before each digit whose count of remaining digits is a multiple of three;
            // "9600" has len 4, so at i = 1 (3 remaining) the result is "9.600 V", and 1234567
            // becomes "1.234.567 V".
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append('.');
            }
            sb.append(digits.charAt(i));
        }

        if (neg) {
            // The sign is prepended after grouping so it is never separated from the digits by a
            // dot.
            sb.insert(0, '-');
        }
        sb.append(" V");

        return sb.toString();
    }
}
