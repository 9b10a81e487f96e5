package com.fenravan.iv.client.voice;

import com.fenravan.iv.client.screen.VoiceSettingsScreen;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.tts.ClientWhisperExecutor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALUtil;

/**
 * Mic / headphone device status panel with a voice + STT status line.
 *
 * Behaviour:
 *   <ul>
 *     <li>Shows the current input device, the current output device and
 *         the voice/STT readiness.</li>
 *     <li>Click → opens {@link VoiceSettingsScreen}.</li>
 *     <li>Mic status dot colour:
 *         <ul>
 *           <li>Green: mic present and an STT backend (local Whisper or cloud) is available</li>
 *           <li>Yellow: mic present, no STT backend</li>
 *           <li>Red: no mic device</li>
 *         </ul>
 *     </li>
 *   </ul>
 *
 * All rows use the same left-aligned text layout.
 */
@OnlyIn(Dist.CLIENT)
public final class MicStatusWidget extends AbstractWidget {

    public static final int WIDGET_WIDTH = 240;
    /** Default 3-row widget height. Kept for legacy callers; dynamic screens
     *  should call {@link #widgetHeight(int)}. */
    @Deprecated
    public static final int WIDGET_HEIGHT = 36;
    private static final int PADDING = 4;
    private static final String NO_DEVICE = "-";

    private final Screen parent;

    /** Current GUI scale rounded to a whole step (at least 1); 2 if the window reports none. */
    private static int scaleStep() {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        if (gs <= 0) gs = 2.0;
        return Math.max(1, (int) Math.round(gs));
    }

    /**
     * Height for the widget as a function of the configured width and the
     * current GUI scale. Wide panels at a small GUI scale get three rows
     * (mic, output, voice status); otherwise the output and voice status
     * share the second row.
     */
    public static int widgetHeight(int width) {
        Font font = Minecraft.getInstance().font;
        int lineH = font.lineHeight;
        // GUI-scale-tiered height, no word-wrapping Font query.
        int s = scaleStep();
        // Rows are chosen from GUI scale and width only, e.g. scale 2 at width 240 gives three
        // rows, scale 3 or width 130 gives two; the floors 20/24/36 keep panels usable when the
        // font line height is small.
        if (s >= 4 || width <= 112) {
            // Large GUI scale OR very narrow → 2 rows
            return Math.max(20, lineH * 2 + 3);
        } else if (s >= 3 || width <= 136) {
            // 2 rows with a little more spacing
            return Math.max(24, lineH * 2 + 5);
        }
        // Small GUI scale, wide panel → full 3 rows
        return Math.max(36, lineH * 3 + 8);
    }

    /** Shortcut — assumes the default panel width. */
    public static int widgetHeight() {
        return widgetHeight(WIDGET_WIDTH);
    }
    // Cached device names, so OpenAL isn't queried on every render frame.
    private String cachedInput  = null;
    private String cachedOutput = null;
    private boolean cachedInputAvailable  = false;
    private boolean cachedOutputAvailable = false;
    // Cache refresh interval. Short enough to show newly-plugged
    // devices, long enough to avoid querying OpenAL on every frame.
    private long lastProbeMs = 0;
    private static final long PROBE_INTERVAL_MS = 5000L;

    public MicStatusWidget(int x, int y, Screen parent) {
        this(x, y, WIDGET_WIDTH, parent);
    }

    /**
     * Caller-specified width, clamped to 96..{@link #WIDGET_WIDTH}. The
     * height is computed from the width passed in.
     */
    public MicStatusWidget(int x, int y, int width, Screen parent) {
        // Width is clamped to 96..240 but the height uses the unclamped width, so a width of 300
        // is sized like a wide panel and 50 like a narrow one.
        super(x, y, Math.max(96, Math.min(WIDGET_WIDTH, width)), widgetHeight(width), Component.empty());
        this.parent = parent;
        // Device probe is deferred to the first render frame.
    }

    /**
     * Probe the OpenAL capture + playback devices and cache their names,
     * at most once every {@link #PROBE_INTERVAL_MS}. A configured device
     * that isn't in the device list is marked " (missing)".
     */
    private void refreshDevicesIfStale() {
        long now = System.currentTimeMillis();
        // Both names start null, so the first call always probes; afterwards OpenAL is queried at
        // most once per five seconds.
        if (cachedInput != null && cachedOutput != null && (now - lastProbeMs) < PROBE_INTERVAL_MS) {
            return;
        }
        lastProbeMs = now;
        // 785 / 784: capture default device / capture device list
        cachedInput  = readConfiguredDevice(safeConfig(VoiceChatConfig.MIC_DEVICE_NAME), 785, 784);
        // 4100 / 4115: default output device / all output devices list
        cachedOutput = readConfiguredDevice(safeConfig(VoiceChatConfig.OUTPUT_DEVICE_NAME), 4100, 4115);
        // The availability flags rely on the " (missing)" suffix and the "-" marker produced by
        // readConfiguredDevice and readDeviceName.
        cachedInputAvailable  = !NO_DEVICE.equals(cachedInput)  && !cachedInput.endsWith(" (missing)");
        cachedOutputAvailable = !NO_DEVICE.equals(cachedOutput) && !cachedOutput.endsWith(" (missing)");
    }

    private String readDeviceName(int token) {
        try {
            // Device 0 asks OpenAL for a system-wide value rather than one of an opened device.
            String raw = ALC10.alcGetString(0, token);
            if (raw == null || raw.isBlank()) return NO_DEVICE;
            return shortenDevice(raw);
        } catch (Throwable ignore) {
            return NO_DEVICE;
        }
    }

    private String readConfiguredDevice(String preferred, int defaultToken, int listToken) {
        if (preferred == null || preferred.isBlank()) {
            return readDeviceName(defaultToken);
        }
        try {
            List<String> devices = ALUtil.getStringList(0, listToken);
            if (devices != null) {
                for (String d : devices) {
                    // Only an exact name match counts as present; the preferred name, not the
                    // listed one, is shortened and shown.
                    if (preferred.equals(d)) return shortenDevice(preferred);
                }
            }
        } catch (Throwable ignore) {
            // If the device list cannot be read the configured device is shown as present, so the
            // mic dot may be green or yellow without a real check.
            return shortenDevice(preferred);
        }
        return shortenDevice(preferred) + " (missing)";
    }

    private static String safeConfig(ModConfigSpec.ConfigValue<String> value) {
        try {
            String v = value.get();
            return v == null ? "" : v;
        } catch (Throwable ignore) {
            return "";
        }
    }

    private String shortenDevice(String raw) {
        if (raw == null || raw.isBlank()) return NO_DEVICE;
        // Names longer than 24 characters keep 23 characters plus "...", e.g. a 30-character name
        // shows as 26 characters.
        return raw.length() > 24 ? raw.substring(0, 23) + "..." : raw;
    }

    private int computeMicStatusTier() {
        refreshDevicesIfStale();
        // Tier 0 means no usable mic, 1 a mic without any STT backend, 2 a mic with local or cloud
        // STT; renderWidget maps these to red, yellow and green.
        if (!cachedInputAvailable) return 0;
        boolean sttBackend;
        try {
            sttBackend = ClientWhisperExecutor.isAvailable() || CloudFallbackConfig.isSttEnabled();
        } catch (Throwable t) {
            sttBackend = false;
        }
        return sttBackend ? 2 : 1;
    }

    private int computeOutputStatusTier() {
        refreshDevicesIfStale();
        return cachedOutputAvailable ? 1 : 0;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Bordered panel background.
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xAA000000);
        g.renderOutline(getX(), getY(), getWidth(), getHeight(), 0xFF555555);

        Font font = Minecraft.getInstance().font;
        refreshDevicesIfStale();

        // All rows render left-aligned via fit().
        int innerH  = getHeight();
        int x       = getX() + PADDING;
        // Reserve a gutter on the right for the status indicator dot.
        int textMaxW = Math.max(24, getWidth() - PADDING * 2 - 10);
        int lineH = font.lineHeight + 1;
        int line1Y = getY() + 3;
        int line2Y = line1Y + lineH;

        int micTier = computeMicStatusTier();
        int micColor = switch (micTier) {
            case 2 -> 0xFF2ECC71;
            case 1 -> 0xFFFFCC66;
            default -> 0xFFE04A4A;
        };
        String line1 = fit(font, "\uD83C\uDF99 " + cachedInput, textMaxW);
        g.drawString(font, line1, x, line1Y, 0xFFECF1F8, false);
        drawDot(g, line1Y, micColor);

        // On the compact layout (innerH <= 26) the output device and the
        // voice readiness share the second row; the full layout gives the
        // voice status its own third row.
        int outTier = computeOutputStatusTier();
        int outColor = outTier == 1 ? 0xFF2ECC71 : 0xFF5A6773;
        // Two-row heights are at most 26 for the usual font, while the three-row height is at
        // least 36, so this threshold splits the layouts chosen by widgetHeight.
        boolean compact = innerH <= 26;
        int line2Y2 = line2Y;
        if (compact) {
            String audio = "Audio " + cachedOutput;
            String voice = buildVoiceStatusLine();
            String combined = fit(font, audio + " / " + voice, textMaxW);
            g.drawString(font, combined, x, line2Y2, 0xFFECF1F8, false);
            drawDot(g, line2Y2, outColor);
        } else {
            int line3Y = line2Y + lineH;
            String line2 = fit(font, "\uD83C\uDFA7 " + cachedOutput, textMaxW);
            g.drawString(font, line2, x, line2Y2, 0xFFECF1F8, false);
            drawDot(g, line2Y2, outColor);
            String line3 = "\uD83D\uDD0A " + buildVoiceStatusLine();
            g.drawString(font, fit(font, line3, textMaxW), x, line3Y, 0xFFAEB8D4, false);
        }

        if (isMouseInside(mouseX, mouseY)) {
            // Hover outline just outside the existing border.
            g.renderOutline(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2, 0xFF7890A8);
        }
    }

    /** Paint the status dot at the right edge of the given row. */
    private void drawDot(GuiGraphics g, int y, int color) {
        int dotX = getX() + getWidth() - PADDING - 5;
        int dotY = y + 1;
        g.fill(dotX, dotY, dotX + 5, dotY + 5, color);
    }

    /** Truncate text with a trailing "..." so it fits the available width. */
    private String fit(Font font, String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        String s = text == null ? "" : text;
        if (font.width(s) <= maxWidth) return s;
        String tail = "...";
        // When even "..." does not fit, nothing is drawn; otherwise characters are dropped from
        // the end until text plus "..." fits, possibly leaving only "...".
        if (font.width(tail) > maxWidth) return "";
        while (!s.isEmpty() && font.width(s + tail) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + tail;
    }

    /**
     * Compact voice+STT status line. Kept short so it fits in a
     * half-width panel.
     */
    private String buildVoiceStatusLine() {
        boolean svc = SVCBridge.isInstalled();
        boolean localSTT;
        try { localSTT = ClientWhisperExecutor.isAvailable(); }
        catch (Throwable t) { localSTT = false; }
        // Unlike the local check, this call is not guarded, so an exception here propagates out of
        // rendering.
        boolean cloudSTT = CloudFallbackConfig.isSttEnabled();
        String voice = svc ? "SVC" : "-";
        // Local Whisper takes precedence when both it and cloud STT are available; the labels are
        // the German words for local, cloud and off.
        String stt = localSTT ? "lokal" : (cloudSTT ? "cloud" : "aus");
        return "Voice: " + voice + " \u00B7 STT: " + stt;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The current parent is passed on so the settings screen can return to the screen that
        // held this widget.
        Minecraft.getInstance().setScreen(new VoiceSettingsScreen(parent));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE,
                Component.literal("Microphone + headphones device picker"));
    }

    private boolean isMouseInside(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseX < getX() + getWidth()
                && mouseY >= getY() && mouseY < getY() + getHeight();
    }
}
