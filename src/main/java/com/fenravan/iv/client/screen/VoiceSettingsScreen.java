/*
 * Shows a client-side settings screen that lets the player step through OpenAL microphone and
 * speaker devices, see the push-to-talk binding and toggle automatic voice activation. Each change
 * is written to VoiceChatConfig at once. init enumerates both device lists, maps the saved names
 * back to list positions and then builds the buttons; render draws labels, device names and help
 * text around those buttons. Both buildWidgets and render take row positions from voiceLayout, so
 * buttons and labels stay aligned for the current screen height. Escape and the close button both
 * go back to the screen that opened this one.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.voice.MicrophoneCapture;
import com.fenravan.iv.client.voice.PTTKeybind;
import com.fenravan.iv.config.VoiceChatConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Voice settings screen.
 *
 * <p>Allows selecting:
 * <ul>
 *   <li>Microphone input device (OpenAL capture device list)</li>
 *   <li>Speaker output device (OpenAL playback device list)</li>
 *   <li>Push-to-talk key info (with a remap hint)</li>
 *   <li>Auto "Always-On Voice" VAD mode toggle</li>
 * </ul>
 *
 * <p>Selections are saved to {@link VoiceChatConfig} as soon as they change.
 */
@OnlyIn(Dist.CLIENT)
public class VoiceSettingsScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceSettingsScreen.class);

    /**
     * Screen to reopen on close, exactly as the caller passed it; a null parent means
     * setScreen(null), which closes the GUI.
     */
    private final Screen parent;

    // ── Device lists ───────────────────────────────────────────────────────

    private List<String> micDevices;
    /**
     * Both lists start with the "Default (System)" entry from enumerateDevices, followed by the
     * devices OpenAL reported; they are rebuilt on every init.
     */
    private List<String> outputDevices;

    /**
     * Positions into micDevices and outputDevices; position 0 means the system default, which is
     * stored in the config as an empty string.
     */
    private int micIndex;
    private int outIndex;

    // ── Constructor ────────────────────────────────────────────────────────

    public VoiceSettingsScreen(Screen parent) {
        super(Component.translatable("iv.voice_settings.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Paints one opaque colour over the whole screen in place of the default screen
        // background.
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF0E1420);
    }

    // ── Widget init ────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // init runs when the screen is shown and again when the window is resized, so the device
        // lists are re-queried and the selection is re-read from config each time.
        super.init();

        // Enumerate available OpenAL devices (0x310 = capture device list, 0x1013 = all playback devices)
        micDevices = enumerateDevices(784);
        outputDevices = enumerateDevices(4115);

        // Restore saved selection index
        String savedMic = VoiceChatConfig.MIC_DEVICE_NAME.get();
        String savedOut = VoiceChatConfig.OUTPUT_DEVICE_NAME.get();
        // A saved name that is empty or no longer appears in the list falls back to position 0,
        // the default entry.
        micIndex = lookupIndex(micDevices, savedMic);
        outIndex = lookupIndex(outputDevices, savedOut);

        buildWidgets();
    }

    private void buildWidgets() {
        // Removes widgets from a previous build so that repeated calls do not stack duplicate
        // buttons.
        clearWidgets();

        // The panel is at most 520 pixels wide and keeps a 20-pixel margin on each side in narrow
        // windows; for a 400-pixel window it is 360 wide and starts at x 20.
        int panelW = Math.min(520, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        VoiceLayout voice = voiceLayout();
        int rowH = voice.rowH();
        int labelW = 90; // pixels reserved for row label text
        int btnH   = 20;

        // ── Mic device row ────────────────────────────────────────────────
        int row1Y = voice.row1Y();
        // Each device row has a 20-pixel "<" button just after the 90-pixel label column and a ">"
        // button flush with the panel's right edge; render's drawDeviceName fills the gap between
        // them. In a 400-pixel window the buttons sit at x 110 and x 360.
        this.addRenderableWidget(Button.builder(
                Component.literal("<"), btn -> cycleMic(-1))
            .bounds(panelX + labelW, row1Y, 20, btnH).build());
        this.addRenderableWidget(Button.builder(
                Component.literal(">"), btn -> cycleMic(1))
            .bounds(panelX + panelW - 20, row1Y, 20, btnH).build());

        // ── Output device row ─────────────────────────────────────────────
        int row2Y = voice.row2Y();
        this.addRenderableWidget(Button.builder(
                Component.literal("<"), btn -> cycleOutput(-1))
            .bounds(panelX + labelW, row2Y, 20, btnH).build());
        this.addRenderableWidget(Button.builder(
                Component.literal(">"), btn -> cycleOutput(1))
            .bounds(panelX + panelW - 20, row2Y, 20, btnH).build());

        // ── PTT row: shows the bound key, clicking prints a remap hint ───
        int row3Y = voice.row3Y();
        // The button text embeds the push-to-talk key name as read when the widgets are built;
        // clicking only posts a chat hint and does not rebind anything.
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.voice_settings.ptt_remap",
                        PTTKeybind.PTT_KEY.getTranslatedKeyMessage().getString()),
                btn -> {
                    // No player exists outside a world, so the hint is only shown in-game.
                    if (Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.displayClientMessage(
                                Component.translatable("iv.voice_settings.ptt_remap_hint"), false);
                    }
                })
            .bounds(panelX + labelW, row3Y, panelW - labelW, btnH).build());

        // ── Auto voice toggle ─────────────────────────────────────────────
        int row4Y = voice.row4Y();
        this.addRenderableWidget(Button.builder(
                autoVoiceLabel(),
                btn -> {
                    // Reads the stored value rather than a local flag, so each click flips
                    // whatever the config currently holds. set changes the value in memory, save
                    // writes it out, and MicrophoneCapture is told at once so the mode switches
                    // without reopening the screen.
                    boolean next = !VoiceChatConfig.AUTO_VOICE_ACTIVATION.get();
                    VoiceChatConfig.AUTO_VOICE_ACTIVATION.set(next);
                    VoiceChatConfig.AUTO_VOICE_ACTIVATION.save();
                    MicrophoneCapture.setAutomaticMode(next);
                    // The label is rebuilt from the config so it shows the new state.
                    btn.setMessage(autoVoiceLabel());
                })
            .bounds(panelX + labelW, row4Y, panelW - labelW, btnH).build());

        // ── Done ──────────────────────────────────────────────────────────
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.voice_settings.close"),
                btn -> Minecraft.getInstance().setScreen(parent))
            .bounds(this.width / 2 - 50, this.height - 28, 100, 20).build());
    }

    // ── Rendering ──────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Title + subtitle
        guiGraphics.drawCenteredString(font, Component.translatable("iv.voice_settings.title"),
                this.width / 2, 24, 0xFFECF1F8);
        guiGraphics.drawCenteredString(font, Component.translatable("iv.voice_settings.subtitle"),
                this.width / 2, 44, 0xFF8BA0B5);

        // Recomputes the same panel geometry as buildWidgets; the two must keep these numbers
        // equal or the text drifts away from its buttons.
        int panelW = Math.min(520, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        int labelW = 90;

        VoiceLayout voice = voiceLayout();
        int rowH = voice.rowH();
        int row1Y = voice.row1Y();

        // ── Row labels ────────────────────────────────────────────────────
        guiGraphics.drawString(font, Component.translatable("iv.voice_settings.mic_label"),
                panelX, row1Y + 6, 0xFFAEB8D4, false);

        // Device name box (between buttons)
        drawDeviceName(guiGraphics, panelX + labelW + 24, row1Y, panelW - labelW - 48, getMicCurrent());

        int row2Y = voice.row2Y();
        guiGraphics.drawString(font, Component.translatable("iv.voice_settings.output_label"),
                panelX, row2Y + 6, 0xFFAEB8D4, false);
        // The name box starts 24 pixels past the label column, just right of the "<" button, and
        // is 48 pixels narrower than the remaining width to leave room for both arrow buttons.
        drawDeviceName(guiGraphics, panelX + labelW + 24, row2Y, panelW - labelW - 48, getOutputCurrent());

        // PTT info
        int row3Y = voice.row3Y();
        guiGraphics.drawString(font, Component.translatable("iv.voice_settings.ptt_label"),
                panelX, row3Y + 6, 0xFFAEB8D4, false);
        // PTT key is on the widget as a label

        // Auto voice label
        int row4Y = voice.row4Y();
        guiGraphics.drawString(font, Component.translatable("iv.voice_settings.auto_label"),
                panelX, row4Y + 6, 0xFFAEB8D4, false);

        // Help text
        int helpY = voice.helpY();
        List<FormattedCharSequence> helpLines = font.split(
                Component.translatable("iv.voice_settings.help"), panelW);
        for (FormattedCharSequence line : helpLines) {
            // Stops before a line would come within 34 pixels of the bottom, keeping the help text
            // clear of the close button placed 28 pixels above the bottom edge.
            if (helpY + font.lineHeight >= this.height - 34) {
                break;
            }
            guiGraphics.drawString(font, line, panelX, helpY, 0xFF6A7A90, false);
            // Lines are spaced two pixels beyond the font's line height.
            helpY += font.lineHeight + 2;
        }
    }

    /**
     * Draws a dark box reaching 4 pixels past maxW on each side and the name inside it, shortened
     * with "..." when it is wider than maxW minus 4 pixels.
     */
    private void drawDeviceName(GuiGraphics g, int x, int y, int maxW, String name) {
        // Background box
        g.fill(x - 4, y, x + maxW + 4, y + 20, 0xFF12151E);
        // Truncated device name
        String shown = name;
        if (font.width(shown) > maxW - 4) {
            // Drops one trailing character at a time until the name plus "..." fits, but keeps at
            // least three characters even if the result is still wider than the box.
            while (shown.length() > 3 && font.width(shown + "...") > maxW - 4) {
                shown = shown.substring(0, shown.length() - 1);
            }
            shown += "...";
        }
        g.drawString(font, shown, x, y + 6, 0xFFECF1F8, false);
    }

    // ── Cycle helpers ──────────────────────────────────────────────────────

    private void cycleMic(int delta) {
        if (micDevices.isEmpty()) return;
        // Adding size before the modulo keeps the result non-negative when stepping back from 0.
        // With three devices, (0 - 1 + 3) % 3 = 2 wraps to the last entry, and stepping forward
        // from 2 gives (2 + 1 + 3) % 3 = 0.
        micIndex = (micIndex + delta + micDevices.size()) % micDevices.size();
        String picked = micDevices.get(micIndex);
        // Choosing the first entry stores an empty name, so the config records "use the system
        // default" rather than the label text.
        String stored = (micIndex == 0) ? "" : picked; // index 0 = default/system
        VoiceChatConfig.MIC_DEVICE_NAME.set(stored);
        // Saving right away keeps the choice however the screen is later closed.
        VoiceChatConfig.MIC_DEVICE_NAME.save();
        LOGGER.info("[VoiceSettings] mic device → '{}'", stored.isEmpty() ? "default" : stored);
    }

    /**
     * Same wrap-around and default-as-empty rules as cycleMic, applied to the output list and its
     * config entry.
     */
    private void cycleOutput(int delta) {
        if (outputDevices.isEmpty()) return;
        outIndex = (outIndex + delta + outputDevices.size()) % outputDevices.size();
        String picked = outputDevices.get(outIndex);
        String stored = (outIndex == 0) ? "" : picked;
        VoiceChatConfig.OUTPUT_DEVICE_NAME.set(stored);
        VoiceChatConfig.OUTPUT_DEVICE_NAME.save();
        LOGGER.info("[VoiceSettings] output device → '{}'", stored.isEmpty() ? "default" : stored);
    }

    private String getMicCurrent() {
        if (micDevices.isEmpty()) return "—";
        // Clamps the index to the last entry before reading, and shows a dash when the list is
        // empty.
        return micDevices.get(Math.min(micIndex, micDevices.size() - 1));
    }

    private String getOutputCurrent() {
        if (outputDevices.isEmpty()) return "—";
        return outputDevices.get(Math.min(outIndex, outputDevices.size() - 1));
    }

    private static Component autoVoiceLabel() {
        boolean enabled = VoiceChatConfig.AUTO_VOICE_ACTIVATION.get();
        return Component.translatable(enabled
                ? "iv.voice_settings.auto_on"
                : "iv.voice_settings.auto_off");
    }

    private VoiceLayout voiceLayout() {
        // Windows under 300 pixels tall use a tighter layout. In a tall window the rows sit at 80,
        // 116, 164 and 200, with help text at 240; in a compact one they sit at 54, 80, 110 and
        // 136, with help at 163. The third row gets a larger gap above it than the others.
        boolean compact = this.height < 300;
        int rowH = compact ? 22 : 28;
        int row1Y = compact ? 54 : 80;
        int row2Y = row1Y + rowH + (compact ? 4 : 8);
        int row3Y = row2Y + rowH + (compact ? 8 : 20);
        int row4Y = row3Y + rowH + (compact ? 4 : 8);
        int helpY = row4Y + rowH + (compact ? 5 : 12);
        return new VoiceLayout(rowH, row1Y, row2Y, row3Y, row4Y, helpY);
    }

    /**
     * Vertical positions shared by buildWidgets and render for one screen height.
     */
    private record VoiceLayout(int rowH, int row1Y, int row2Y, int row3Y, int row4Y, int helpY) {
    }

    // ── Device enumeration ─────────────────────────────────────────────────

    /**
     * Enumerates OpenAL devices. Index 0 is always "Default (System)".
     *
     * @param spec OpenAL device list specifier (capture devices or all playback devices)
     */
    private static List<String> enumerateDevices(int spec) {
        // The default entry is added before any OpenAL call, so the returned list is never empty,
        // even when enumeration fails.
        List<String> result = new ArrayList<>();
        result.add("Default (System)");

        try {
            // Preferred: ALUtil.getStringList
            List<String> devices = ALUtil.getStringList(0L, spec);
            // Device names that are null or blank are skipped.
            if (devices != null) {
                for (String d : devices) {
                    if (d != null && !d.isBlank()) result.add(d);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also covers errors raised by the native binding, not just
            // exceptions.
            LOGGER.warn("[VoiceSettings] OpenAL device enumeration failed: {}", t.getMessage());
            // Fallback: query the same specifier as a single string
            try {
                // On failure, the same specifier is read as a single string and added only when it
                // is non-blank and not already present; any error here is swallowed, and the list
                // keeps what it already has.
                String def = ALC10.alcGetString(0L, spec);
                if (def != null && !def.isBlank() && !result.contains(def)) result.add(def);
            } catch (Throwable ignored) {}
        }
        return result;
    }

    /** Finds the index of the stored name in the device list, searching from index 1; defaults to 0. */
    private static int lookupIndex(List<String> list, String stored) {
        // A null or blank stored name means default. The search starts at 1, so a stored name can
        // never select the default entry by matching its label.
        if (stored == null || stored.isBlank()) return 0;
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).equals(stored)) return i;
        }
        return 0;
    }

    // ── Screen lifecycle ───────────────────────────────────────────────────

    @Override
    public void onClose() {
        // Escape goes back to the parent screen instead of closing every GUI.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }
}
