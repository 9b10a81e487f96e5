/*
 * Lets the player pick which installed Piper voice model to use, or choose an empty selection that
 * follows the Minecraft language. Each init rescans the models folder for ".onnx" files. rebuild()
 * then clears and recreates every widget from the voices and scroll fields. A click on a voice
 * button stores the choice in LocalAIConfig and rebuilds, so the active marker moves right away.
 * render() draws the headings and a status card showing the effective voice, whether the stored
 * choice is still installed, the Piper and cloud TTS switches and the language mode.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.tts.ClientPiperExecutor;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.language.EffectiveLanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Voice configuration screen.
 *
 * Lists the installed Piper voice models ("*.onnx" files in the Piper models
 * folder) plus a "match Minecraft language" mode (empty selection).
 */
@OnlyIn(Dist.CLIENT)
public class VoiceConfigScreen extends Screen {

    private static final int COL_BG     = 0xFF0E1420;
    private static final int COL_CARD   = 0xFF12151E;
    private static final int COL_ACCENT = 0xFF4CD6A0;
    private static final int COL_DIM    = 0xFF8A94A6;
    private static final int COL_OK     = 0xFF6ADB6A;

    /**
     * ROWS is how many list buttons are shown at once. ROW_H is their vertical pitch, so the
     * 16-pixel-high buttons leave a 2-pixel gap between them.
     */
    private static final int ROWS = 7;
    private static final int ROW_H = 18;

    private final Screen parent;
    /**
     * Model base names only, sorted case-insensitively; the synthetic "match language" entry is
     * added later in rebuild and is not stored here.
     */
    private List<String> voices = new ArrayList<>();
    /**
     * Index of the first visible entry in rebuild's entry list, where index 0 is the synthetic
     * "match language" entry.
     */
    private int scroll = 0;

    public VoiceConfigScreen(Screen parent) {
        super(Component.translatable("iv.voice_config.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, COL_BG);
    }

    @Override
    protected void init() {
        super.init();
        // Rescanning on every init means models downloaded on another screen appear once this
        // screen is shown again.
        voices = scanInstalledVoices();
        rebuild();
    }

    /** Installed Piper models = every {@code *.onnx} in the Piper models folder. */
    private static List<String> scanInstalledVoices() {
        List<String> found = new ArrayList<>();
        Path dir = ClientPiperExecutor.getModelsPath();
        // A missing folder, or a null path, yields an empty list instead of an error.
        if (dir == null || !Files.isDirectory(dir)) return found;
        // Files.list is not recursive, so only models directly inside the folder are found;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().endsWith(".onnx"))
                .map(p -> {
                    String name = p.getFileName().toString();
                    // Strips the extension, e.g. "voice-x.onnx" becomes "voice-x", which is the
                    // name stored as the selection.
                    return name.substring(0, name.length() - ".onnx".length());
                })
                .sorted(String::compareToIgnoreCase)
                .forEach(found::add);
        } catch (Exception ignored) {
            // unreadable models folder -> show an empty list, never crash
        }
        return found;
    }

    private void rebuild() {
        clearWidgets();
        // The panel is at most 420 wide with at least 20 pixels of margin per side. For example,
        // width 854 gives panelW 420 and panelX 217, while width 300 gives panelW 260 and panelX
        // 20.
        int panelW = Math.min(420, width - 40);
        int panelX = (width - panelW) / 2;
        int listY = 60;

        // Synthetic entry "" = match the Minecraft language,
        // then every installed model.
        List<String> entries = new ArrayList<>();
        entries.add("");
        entries.addAll(voices);

        // Clamps scroll when the list has shrunk, e.g. after Refresh. With 10 entries and ROWS 7
        // the largest allowed scroll is 3.
        if (scroll > Math.max(0, entries.size() - ROWS)) {
            scroll = Math.max(0, entries.size() - ROWS);
        }
        int visible = Math.min(ROWS, entries.size());
        String selected = LocalAIConfig.getSelectedVoice();

        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            if (index >= entries.size()) break;
            String voice = entries.get(index);
            boolean isAuto = voice.isEmpty();
            // The auto entry is active only when the stored selection is blank; model names match
            // case-insensitively, the same rule renderConfigBlock uses.
            boolean active = isAuto ? selected.isBlank() : voice.equalsIgnoreCase(selected);
            // Minecraft "§a" colours the active row green with a "> " marker; "§7" greys the
            // others and indents them to line up.
            String label = (active ? "§a> " : "§7  ")
                + (isAuto ? Component.translatable("iv.voice_config.match_language").getString() : voice);
            // Each button captures its own value; the click persists it and rebuilds so the labels
            // reflect the new selection.
            final String pick = isAuto ? "" : voice;
            addRenderableWidget(Button.builder(Component.literal(label), b -> {
                LocalAIConfig.setSelectedVoice(pick);
                rebuild();
            }).bounds(panelX + 8, listY + i * ROW_H, panelW - 16, 16).build());
        }

        // Arrows appear only when entries overflow the visible rows; they sit just above and just
        // below the list area.
        if (entries.size() > ROWS) {
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (scroll > 0) { scroll--; rebuild(); }
            }).bounds(panelX + panelW - 20, listY - 20, 16, 16).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                if (scroll < Math.max(0, entries.size() - ROWS)) { scroll++; rebuild(); }
            }).bounds(panelX + panelW - 20, listY + ROWS * ROW_H + 2, 16, 16).build());
        }

        // Computed from ROWS, not from the visible count, so the buttons stay put: 60 + 7*18 + 26
        // = 212.
        int y = listY + ROWS * ROW_H + 26;
        // This screen is passed as both the previous and the next screen, so cancelling or
        // finishing a download lands back here, where init rescans.
        addRenderableWidget(Button.builder(Component.translatable("iv.voice_config.download_more"),
            b -> Minecraft.getInstance().setScreen(new VoiceModelSelectionScreen(this, this)))
            .bounds(panelX + 8, y, (panelW - 24) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.voice_config.refresh"),
            b -> { voices = scanInstalledVoices(); rebuild(); })
            .bounds(panelX + 16 + (panelW - 24) / 2, y, (panelW - 24) / 2, 20).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK,
            b -> Minecraft.getInstance().setScreen(parent))
            .bounds(width / 2 - 60, height - 30, 120, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int panelW = Math.min(420, width - 40);
        int panelX = (width - panelW) / 2;
        g.drawCenteredString(font, title, width / 2, 18, COL_ACCENT);
        g.drawString(font, Component.translatable("iv.voice_config.installed").getString(), panelX + 8, 46, COL_DIM, false);
        if (voices.isEmpty()) {
            g.drawString(font, Component.translatable("iv.voice_config.none_installed").getString(), panelX + 12, 64, COL_DIM, false);
        }
        // Fixed at y 238, just below the action row that ends at 212 + 20 = 232.
        renderConfigBlock(g, panelX, 238, panelW);
    }

    private void renderConfigBlock(GuiGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 50, COL_CARD);
        g.fill(x, y, x + 3, y + 50, COL_ACCENT);
        String selected = LocalAIConfig.getSelectedVoice();
        // A blank selection counts as installed. A stored name not found in the last scan turns
        // the voice line red and adds a warning line.
        boolean stillInstalled = selected.isBlank() || voices.stream().anyMatch(v -> v.equalsIgnoreCase(selected));
        String voiceLine = Component.translatable("iv.voice_config.cfg_voice", EffectiveLanguage.voice()).getString();
        g.drawString(font, voiceLine, x + 8, y + 6, stillInstalled ? COL_OK : 0xFFE5534B, false);
        if (!stillInstalled) {
            g.drawString(font, Component.translatable("iv.voice_config.cfg_voice_missing").getString(), x + 8, y + 17, 0xFFE5534B, false);
        }
        g.drawString(font, Component.translatable("iv.voice_config.cfg_piper", onOff(LocalAIConfig.isPiperEnabled())).getString(), x + 8, y + 28, COL_DIM, false);
        g.drawString(font, Component.translatable("iv.voice_config.cfg_cloud_tts", onOff(CloudFallbackConfig.isTtsEnabled())).getString(), x + 8, y + 39, COL_DIM, false);
        g.drawString(font, Component.translatable("iv.voice_config.cfg_lang", EffectiveLanguage.displayName()).getString(), x + w / 2, y + 28, COL_DIM, false);
        g.drawString(font, Component.translatable(EffectiveLanguage.isFollowingMinecraft()
            ? "iv.voice_config.lang_follows" : "iv.voice_config.lang_fixed").getString(), x + w / 2, y + 39, COL_DIM, false);
    }

    private static String onOff(boolean value) {
        return Component.translatable(value ? "iv.model_config.on" : "iv.model_config.off").getString();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Mirrors rebuild's clamp: installed voices plus the one synthetic entry, minus ROWS. A
        // positive sy means the wheel moved up, so the list scrolls toward the top.
        int max = Math.max(0, voices.size() + 1 - ROWS);
        if (sy > 0 && scroll > 0) { scroll--; rebuild(); return true; }
        if (sy < 0 && scroll < max) { scroll++; rebuild(); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() { Minecraft.getInstance().setScreen(parent); }
}
