/*
 * Lets the player pick which known vehicle the vehicle key bindings control. init centres a 400 by
 * 350 window, copies the client vehicle collection from VehicleRegistry into a list and preselects
 * the first entry. render then draws the list, scrollbar and two buttons by hand as plain
 * rectangles, not widgets. mouseClicked and mouseScrolled hit-test the same rectangles that render
 * draws, and update the shared selectedIndex and scrollOffset. Only the Select button commits,
 * passing the chosen vehicle's UUID to VehicleKeyBindingManager.setActiveVehicle and returning to
 * the game; Cancel returns without changing anything.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.vehicle.VehicleKeyBindingManager;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * +============================================================================+
 * | VehicleSelectionScreen                                                     |
 * | 
 * | Diese Screen-Klasse ermöglicht dem Spieler, ein Fahrzeug für die         |
 * | Schlüsselbelegung auszuwählen.                                           |
 * |                                                                            |
 * | Features:                                                                  |
 * | - Liste aller verfügbaren Fahrzeuge anzeigen                             |
 * | - Fahrzeug auswählen (ändert aktive Fahrzeugauswahl)                     |
 * | - Scrollen durch Fahrzeugliste                                           |
 * | - Zurück-Button (ohne Auswahl)                                           |
 * | - Fahrzeugdetails (Name, Typ, Motorstatus)                               |
 * +============================================================================+
 */
public class VehicleSelectionScreen extends Screen {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleSelectionScreen.class);
    
    // Größenkonstanten
    private static final int WINDOW_WIDTH = 400;
    private static final int WINDOW_HEIGHT = 350;
    
    private int windowX, windowY;
    /**
     * This snapshot is filled in loadVehicles and not refreshed while the screen stays open, so
     * vehicles added later appear only after init runs again.
     */
    private List<VehicleObjectClient> vehicles = new ArrayList<>();
    /**
     * This is an index into vehicles, not into the visible rows. Clicking a row only sets it; the
     * active vehicle changes only when Select is pressed.
     */
    private int selectedIndex = -1;  // -1 = kein Fahrzeug ausgewählt
    /**
     * Index of the vehicle shown in the top row, kept between 0 and the list size minus the
     * visible rows.
     */
    private int scrollOffset = 0;
    
    // Anzeigeeinstellungen
    private static final int VISIBLE_ITEMS = 7;
    private static final int ITEM_HEIGHT = 35;
    
    /**
     * These are set in init, which the screen runs before any render or mouse event; list drawing
     * and every list hit test read them.
     */
    private int contentX, contentY, contentWidth, contentHeight;
    
    public VehicleSelectionScreen() {
        super(Component.literal("🚗 " + Component.translatable("screen.intelligentvillagers.vehicle_selection.title").getString()));
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Fenster zentrieren
        this.windowX = UIConstants.centerWindowX(this.width, WINDOW_WIDTH);
        this.windowY = UIConstants.centerWindowY(this.height, WINDOW_HEIGHT);
        
        // Fahrzeuge aus der VehicleRegistry laden
        loadVehicles();
        
        // Inhaltsbereich berechnen
        this.contentX = windowX + 15;
        this.contentY = windowY + 45;
        this.contentWidth = 370;
        // Seven items at 35 px each plus the 5 px top inset take 250 px, so they fit in this
        // 255 px area.
        this.contentHeight = 255;
    }
    
    /**
     * Lädt alle verfügbaren Fahrzeuge aus der VehicleRegistry
     */
    private void loadVehicles() {
        // The list is rebuilt on each init while selectedIndex is left as it was, so an earlier
        // choice survives a resize. If the list shrank, the bounds checks in mouseClicked and
        // selectVehicle stop an out-of-range index from being used.
        vehicles.clear();
        
        // Get alle erkannten Fahrzeuge vom Client-Registr
        Collection<VehicleObjectClient> allVehicles = VehicleRegistry.getInstance().getAllClientVehicles();
        
        // A null collection from the registry is treated as no vehicles.
        if (allVehicles != null) {
            vehicles.addAll(allVehicles);
        }
        
        LOGGER.info("Loaded {} vehicles for selection", vehicles.size());
        
        // Erstes Fahrzeug automatisch auswählen
        if (!vehicles.isEmpty() && selectedIndex < 0) {
            selectedIndex = 0;
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dunkler Overlay-Hintergrund
        graphics.fill(0, 0, width, height, 0xC0000000);
        
        // Hauptfenster
        graphics.fill(windowX, windowY, windowX + WINDOW_WIDTH, windowY + WINDOW_HEIGHT, 0xC0101010);
        
        // Rahmenlinien oben und unten
        graphics.fill(windowX, windowY, windowX + WINDOW_WIDTH, windowY + 2, 0xFFAAA500);
        graphics.fill(windowX, windowY + WINDOW_HEIGHT - 2, windowX + WINDOW_WIDTH, windowY + WINDOW_HEIGHT, 0xFFAAA500);
        
        // Titel
        int titleX = windowX + WINDOW_WIDTH / 2 - font.width("🚗 Vehicle Selection") / 2;
        graphics.drawString(font, "🚗 Vehicle Selection", titleX, windowY + 10, 0xFFD700, true);
        
        // Statuszeile
        String statusText = "Vehicles: " + vehicles.size();
        graphics.drawString(font, statusText, contentX, windowY + 28, 0xFF00AAAA, false);
        
        // Fahrzeugliste
        if (vehicles.isEmpty()) {
            graphics.drawString(font, "§c" + Component.translatable("screen.intelligentvillagers.vehicle_selection.no_vehicles").getString(), 
                    contentX + 10, contentY + 50, 0xFFAA0000, false);
        } else {
            drawVehicleList(graphics, mouseX, mouseY);
        }
        
        // Buttons
        drawButtons(graphics, mouseX, mouseY);
        
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Zeichnet die scrollbare Fahrzeugliste
     */
    private void drawVehicleList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Listenhintergrund
        graphics.fill(contentX, contentY, contentX + contentWidth, contentY + contentHeight, 0xC0202020);
        
        // scrollOffset is clamped every frame because the list may have shrunk since it was
        // scrolled; with 10 vehicles and 7 rows, the offset cannot exceed 3.
        int maxVisibleItems = Math.min(VISIBLE_ITEMS, vehicles.size());
        int maxScroll = Math.max(0, vehicles.size() - maxVisibleItems);
        scrollOffset = Math.min(scrollOffset, maxScroll);
        
        // Elemente zeichnen
        for (int i = 0; i < maxVisibleItems; i++) {
            int vehicleIndex = scrollOffset + i;
            if (vehicleIndex >= vehicles.size()) break;
            
            // Row i starts 5 pixels below contentY plus 35 pixels per row, and each box is 30
            // pixels tall, leaving a 5 pixel gap between rows.
            int itemY = contentY + i * ITEM_HEIGHT + 5;
            drawVehicleItem(graphics, contentX + 5, itemY, vehicles.get(vehicleIndex), vehicleIndex, mouseX, mouseY);
        }
        
        // Scrollleiste zeichnen (wenn nötig)
        if (vehicles.size() > maxVisibleItems) {
            drawScrollbar(graphics);
        }
    }
    
    /**
     * Zeichnet ein einzelnes Fahrzeugelement
     */
    private void drawVehicleItem(GuiGraphics graphics, int x, int y, VehicleObjectClient vehicle, int index, int mouseX, int mouseY) {
        boolean isSelected = (index == selectedIndex);
        // Hover uses the same 360 by 30 box as the background fill, since contentWidth - 10 is 360
        // and ITEM_HEIGHT - 5 is 30.
        boolean isHovered = isMouseOver(mouseX, mouseY, x, y, contentWidth - 10, ITEM_HEIGHT - 5);
        
        // Elementhintergrund
        int bgColor;
        // Selection takes precedence over hover, so the chosen row stays gold under the mouse; it
        // also gets a green strip on its left edge.
        if (isSelected) {
            bgColor = 0xFFAAA500;  // Gold
        } else if (isHovered) {
            bgColor = 0xFF888888;  // Grau
        } else {
            bgColor = 0xFF333333;  // Dunkles Grau
        }
        
        graphics.fill(x, y, x + contentWidth - 10, y + ITEM_HEIGHT - 5, bgColor);
        
        // Auswahlrand
        if (isSelected) {
            graphics.fill(x, y, x + 3, y + ITEM_HEIGHT - 5, 0xFF00AA00);
        }
        
        // Fahrzeugname (oder ID)
        String displayName = vehicle.getData().getName() != null && !vehicle.getData().getName().isEmpty() 
            ? vehicle.getData().getName() 
            : "Vehicle #" + vehicle.getData().getId().toString().substring(0, 8);
        // An empty or null name falls back to the first 8 characters of the id's text form, which
        // is the first group of a UUID string.
        graphics.drawString(font, "§e" + displayName, x + 8, y + 3, 0xFFFFFFFF, false);
        
        // Fahrzeugtyp
        String typeStatus = "Type: " + vehicle.getData().getEngineType().toString();
        graphics.drawString(font, "§7" + typeStatus, x + 8, y + 14, 0xFFFFFFFF, false);
        
        // Motorstatus
        String engineStatus = vehicle.getData().isEngineRunning() ? "§a✓ Running" : "§c✗ Stopped";
        graphics.drawString(font, engineStatus, x + 200, y + 3, 0xFFFFFFFF, false);
    }
    
    /**
     * Zeichnet eine einfache Scrollleiste
     */
    private void drawScrollbar(GuiGraphics graphics) {
        int scrollbarX = contentX + contentWidth - 3;
        int scrollbarY = contentY;
        int scrollbarHeight = contentHeight;
        int maxVisibleItems = Math.min(VISIBLE_ITEMS, vehicles.size());
        
        // Hintergrund der Leiste
        graphics.fill(scrollbarX, scrollbarY, scrollbarX + 3, scrollbarY + scrollbarHeight, 0xFF333333);
        
        // Scrollanzeige
        float scrollPercentage = (float) scrollOffset / Math.max(1, vehicles.size() - maxVisibleItems);
        // The thumb is at least 20 px tall; 7 visible out of 14 gives 255 × 0.5, which is 127
        // px.
        int indicatorHeight = Math.max(20, (int)(scrollbarHeight * (maxVisibleItems / (float) vehicles.size())));
        // With 14 vehicles, 7 visible rows and offset 7, scrollPercentage is 1, so the thumb
        // starts at contentY + 128 and ends at the bottom of the list; at offset 0 it starts at
        // contentY.
        int indicatorY = (int)(scrollbarY + (scrollbarHeight - indicatorHeight) * scrollPercentage);
        
        graphics.fill(scrollbarX, indicatorY, scrollbarX + 3, indicatorY + indicatorHeight, 0xFFAAA500);
    }
    
    /**
     * Zeichnet die Button (Auswählen und Zurück)
     */
    private void drawButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // This button geometry is repeated in mouseClicked, and the two must change together or
        // clicks stop matching what is drawn. The buttons sit at windowY+320, below the list,
        // which ends at windowY+300.
        int buttonY = windowY + WINDOW_HEIGHT - 30;
        int buttonWidth = 120;
        int buttonHeight = 20;
        
        // Zurück-Button
        int cancelX = windowX + 20;
        int cancelHoverState = isMouseOver(mouseX, mouseY, cancelX, buttonY, buttonWidth, buttonHeight) ? 0xFF888888 : 0xFF333333;
        graphics.fill(cancelX, buttonY, cancelX + buttonWidth, buttonY + buttonHeight, cancelHoverState);
        graphics.drawCenteredString(font, "Cancel", cancelX + buttonWidth / 2, buttonY + 5, 0xFFFFFFFF);
        
        // Auswahl-Button
        int selectX = windowX + WINDOW_WIDTH - buttonWidth - 20;
        boolean selectEnabled = !vehicles.isEmpty();
        boolean selectHovered = selectEnabled && isMouseOver(mouseX, mouseY, selectX, buttonY, buttonWidth, buttonHeight);
        // Select is drawn gold normally, green under the mouse, and grey when there is nothing to
        // choose.
        int selectColor = selectEnabled ? (selectHovered ? 0xFF00AA00 : 0xFFAAA500) : 0xFF555555;
        
        graphics.fill(selectX, buttonY, selectX + buttonWidth, buttonY + buttonHeight, selectColor);
        graphics.drawCenteredString(font, "Select", selectX + buttonWidth / 2, buttonY + 5, 0xFFFFFFFF);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollDelta) {
        // Zur Fahrzeugliste scrollen
        if (isMouseOver((int) mouseX, (int) mouseY, contentX, contentY, contentWidth, contentHeight)) {
            int maxVisibleItems = Math.min(VISIBLE_ITEMS, vehicles.size());
            int maxScroll = Math.max(0, vehicles.size() - maxVisibleItems);
            // Each wheel step moves two rows against the wheel direction, and the result is
            // truncated toward zero before clamping. From offset 3, a delta of 0.5 gives 2; from
            // offset 1, a delta of 1 gives -1, which is clamped to 0.
            scrollOffset = Math.max(0, Math.min(maxScroll, (int)(scrollOffset - scrollDelta * 2)));
            return true;
        }
        return false;
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        // Only the left mouse button is handled; any other button returns false, so the event is
        // not consumed.
        if (mouseButton != 0) return false;
        
        int buttonY = windowY + WINDOW_HEIGHT - 30;
        int buttonWidth = 120;
        int buttonHeight = 20;
        
        // Zurück-Button geklickt
        if (isMouseOver((int) mouseX, (int) mouseY, windowX + 20, buttonY, buttonWidth, buttonHeight)) {
            onClose();
            return true;
        }
        
        // Auswahl-Button geklickt
        int selectX = windowX + WINDOW_WIDTH - buttonWidth - 20;
        // A Select click with an empty list does nothing. With a list, it commits selectedIndex
        // only if that index is still in range, and the click is consumed either way.
        if (!vehicles.isEmpty() && isMouseOver((int) mouseX, (int) mouseY, selectX, buttonY, buttonWidth, buttonHeight)) {
            if (selectedIndex >= 0 && selectedIndex < vehicles.size()) {
                selectVehicle(selectedIndex);
            }
            return true;
        }
        
        // Fahrzeugelement geklickt
        if (isMouseOver((int) mouseX, (int) mouseY, contentX, contentY, contentWidth, contentHeight)) {
            int maxVisibleItems = Math.min(VISIBLE_ITEMS, vehicles.size());
            // The row is the whole number of 35 pixel steps below contentY. For example, mouseY =
            // contentY + 40 gives row 1, while contentY + 250 or lower gives row 7, which lies
            // outside the seven rows and is ignored.
            int clickedIndex = ((int) mouseY - contentY) / ITEM_HEIGHT;
            
            if (clickedIndex >= 0 && clickedIndex < maxVisibleItems) {
                int vehicleIndex = scrollOffset + clickedIndex;
                if (vehicleIndex < vehicles.size()) {
                    selectedIndex = vehicleIndex;
                }
            }
            // Any click inside the list area is consumed, even on empty space below the last row.
            return true;
        }
        
        return false;
    }
    
    /**
     * Wählt das angegebene Fahrzeug für die Schlüsselbelegung aus.
     */
    private void selectVehicle(int index) {
        // Bounds-Prüfung
        if (index >= 0 && index < vehicles.size()) {
            // Takes the entry's UUID and hands it to the key binding manager, then closes; an
            // out-of-range index does nothing and leaves the screen open.
            VehicleObjectClient vehicle = vehicles.get(index);
            UUID vehicleId = vehicle.getData().getId();
            
            // Fahrzeug als aktiv setzen
            VehicleKeyBindingManager.setActiveVehicle(vehicleId);
            LOGGER.info("Vehicle selected: {}", vehicleId);
            
            // Bildschirm schließen
            onClose();
        }
    }
    
    private boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        // The bounds are half-open: the left and top edges count as inside, while the right and
        // bottom edges do not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
    
    @Override
    public void onClose() {
        // Cancel and a completed selection both return straight to the game; no previous screen is
        // restored.
        this.minecraft.setScreen(null);
    }
    
    @Override
    public boolean isPauseScreen() {
        // The game keeps running in single player while the list is open.
        return false;
    }
}
