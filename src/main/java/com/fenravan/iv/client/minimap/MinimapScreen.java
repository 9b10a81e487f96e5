package com.fenravan.iv.client.minimap;

import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Grosser Karten-Screen fuer IntelligentVillagers.
 * Zeigt die Karte im Vollbild ueber den UnifiedMapRenderer.
 * 
 * Features:
 * - Mausradzoom (0.05x bis 4.0x) fuer Reinzoomen/Rauszoomen
 * - Zoom-Anzeige, Hilfe-Text und Spieler-Position oben links
 * - Meldet dem Server beim Oeffnen und Schliessen den Kartenstatus
 * 
 * Der Screen pausiert das Spiel NICHT.
 */
public class MinimapScreen extends Screen {

    private final MinimapManager manager;
    private final UnifiedMapRenderer unifiedRenderer;
    
    // Zoom: 1.0 = Standard, <1.0 = Rauszoom, >1.0 = Reinzoom
    private float zoom = 1.0f;
    private static final float MIN_ZOOM = 0.05f; // Zoomed all the way out (very far away)
    private static final float MAX_ZOOM = 4.0f;  // Zoomed way in
    private static final float ZOOM_STEP = 0.05f; // Finer scroll steps for better control

    // Panning-Offset
    private double offsetX = 0;
    private double offsetZ = 0;

    public MinimapScreen() {
        super(Component.translatable("screen.intelligentvillagers.minimap"));
        this.manager = MinimapManager.getInstance();
        this.unifiedRenderer = new UnifiedMapRenderer(
                this.manager,
                DiplomacyManager.getAllianceManager());
        /* Map oeffnet sich -> Server informieren */
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hintergrund dunkel fuellen
        graphics.fill(0, 0, width, height, 0xFF1A1A1A);

        Minecraft mc = Minecraft.getInstance();
        // The background is filled first, so the screen is never left undrawn while player or
        // level is missing.
        if (mc.player == null || mc.level == null) return;

        // Live-Map mit UnifiedMapRenderer rendern
        unifiedRenderer.render(graphics, UnifiedMapRenderer.RenderMode.FULL_SCREEN, 0, 0, width, height, zoom, offsetX, offsetZ);

        // UI-Elemente (Zoom-Text, Hilfe-Text, Spielerposition)
        renderUI(graphics, mouseX, mouseY);

        // Widgets rendern (ohne renderBackground)
        renderables.forEach(w -> w.render(graphics, mouseX, mouseY, partialTick));
    }

    /**
     * UI-Elemente rendern: Zoom-Anzeige, Hilfe-Text, Spielerposition.
     */
    private void renderUI(GuiGraphics graphics, int mouseX, int mouseY) {
        // Zoom-Info oben
        String zoomInText = UITranslationHelper.getScreenText("screen.intelligentvillagers.minimap.zoom_in");
        String zoomText = String.format(zoomInText + ": %.2fx", zoom);
        int zoomWidth = this.font.width(zoomText);
        graphics.drawString(this.font, zoomText, width / 2 - zoomWidth / 2, 10, 0xFFFFFF, true);
        
        // Drag-Hinweis unten
        String dragToPan = UITranslationHelper.getScreenText("screen.intelligentvillagers.minimap.drag_to_pan");
        String pressEsc = UITranslationHelper.getScreenText("screen.intelligentvillagers.minimap.press_esc");
        String instructions = dragToPan + " | " + pressEsc;
        int instructionsWidth = this.font.width(instructions);
        graphics.drawString(this.font, instructions, width / 2 - instructionsWidth / 2, height - 15, 0xCCCCCC, true);
        
        // Spielerposition anzeigen
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            BlockPos pos = mc.player.blockPosition();
            String coordText = String.format("Position: %d, %d, %d", 
                    pos.getX(), pos.getY(), pos.getZ());
            graphics.drawString(this.font, coordText, 10, 10, 0xFFFFFF, true);
        }
    }

    /**
     * Mausrad-Handling zum Zoomen.
     * Scroll UP = Reinzoomen (groessere Werte), Scroll DOWN = Rauszoomen
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0) {
            // Scroll UP = Reinzoomen
            zoom = Math.min(MAX_ZOOM, zoom + ZOOM_STEP);
        } else if (scrollY < 0) {
            // Scroll DOWN = Rauszoomen (very far)
            zoom = Math.max(MIN_ZOOM, zoom - ZOOM_STEP);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) { // Linke Maustaste
            // The pan scale is 4 blocks per pixel at zoom 1 and 80 at zoom 0.05.
            float blocksPerPixel = 4.0f / zoom; // Invertiert weil Skalierung auf Bloecke geht
            offsetX -= dragX * blocksPerPixel;
            offsetZ -= dragY * blocksPerPixel;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** Signal an den Server, dass die Map nun zu ist */
    @Override
    public void onClose() {
        // The "closed" status is sent before super.onClose, pairing with the packet sent in the
        // constructor.
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));
        // Positions-Cache beim Schliessen leeren
        com.fenravan.iv.client.minimap.CityEntityPositionCache.clear();
        super.onClose();
    }

    /**
     * Dieser Screen pausiert das Spiel NICHT.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
