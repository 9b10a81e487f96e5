/*
 * Shows a read-only, scrollable description of one stock. init sizes and centres the panel, then
 * loadStockData picks the text source in order: a CityStockInfo from LiquidityPoolStorage, else a
 * StockDefinition found by id, else the constructor's fallback values. It also sets displayTitle.
 * The chosen text passes through wrapText into wrappedLines, which render draws starting at
 * scrollOffset and mouseScrolled shifts by one line per wheel step. Loading happens in init after
 * the sizes are set, because wrapping needs imageWidth and the font; the back button returns to
 * parentScreen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.economy.stock.StockDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Whitepaper-Screen für Aktien-Informationen.
 * Nutzt generateWhitepaperDescription() aus CityStockInfo, sonst eigene Texte
 * aus StockDefinition oder den übergebenen Parametern.
 * 
 * Funktionen:
 * - Scrollbarer Textbereich für lange Whitepaper
 * 
 * Separat von StockInfoScreen für bessere Trennung der Verantwortlichkeiten.
 */
public class WhitepaperScreen extends Screen {
    private final Screen parentScreen;
    private final String stockId;
    /**
     * Shown in the header until loadStockData finds a source; it stays unchanged when stockId is
     * null or when neither a source nor a name exists.
     */
    private String displayTitle = "LADE WHITEPAPER...";
    
    // Zeilenliste für den scrollbaren Textbereich
    private List<FormattedCharSequence> wrappedLines = new ArrayList<>();
    /**
     * Index of the first drawn entry in wrappedLines; mouseScrolled keeps it at 0 or above.
     */
    private int scrollOffset = 0;

    // Stock Parameter (für Fallback falls Stock nicht gefunden)
    private final String stockName;
    private final String stockType;
    /**
     * Null or zero when the two-argument constructor is used; generateStockWhitepaper treats a
     * price or share count of 0 or below as missing and uses the definition's own numbers instead.
     */
    private final long currentPrice;
    private final double availableShares;
    private final long totalShares;

    // Dynamische Fenstergröße
    protected int imageWidth;
    /**
     * Panel geometry in screen pixels, set in init; wrapText and render both read these, so they
     * are zero until init has run.
     */
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;

    /**
     * Erstellt einen Whitepaper-Screen für eine gegebene Stock-ID.
     * Die Beschreibung wird direkt abgerufen.
     *
     * @param parentScreen Der vorherige Screen
     * @param stockId Die Stock-ID
     * @param stockName Der Anzeigename (Fallback)
     * @param stockType Der Aktientyp (Fallback)
     * @param currentPrice Aktueller Preis (Fallback)
     * @param availableShares Verfügbare Anteile (Fallback)
     * @param totalShares Gesamte Anteile (Fallback)
     */
    public WhitepaperScreen(Screen parentScreen, String stockId,
                        String stockName, String stockType,
                        long currentPrice, double availableShares, long totalShares) {
        super(Component.translatable("screen.intelligentvillagers.whitepaper.title"));
        this.parentScreen = parentScreen;
        this.stockId = stockId;
        this.stockName = stockName;
        this.stockType = stockType;
        this.currentPrice = currentPrice;
        this.availableShares = availableShares;
        this.totalShares = totalShares;
    }

    /**
     * Erstellt einen Whitepaper-Screen nur mit stockId
     */
    public WhitepaperScreen(Screen parentScreen, String stockId) {
        // Passes a null name and zero numbers, so only the CityStockInfo and StockDefinition
        // sources can produce text. If neither matches, the title keeps its loading text and the
        // body stays empty.
        this(parentScreen, stockId, null, null, 0, 0, 0);
    }

    @Override
    protected void init() {
        // UIConstants zur Berechnung der Größe verwenden
        imageWidth = UIConstants.dynamicWidth(width);
        imageHeight = UIConstants.dynamicHeight(height);
        // Fenster zentrieren
        leftPos = UIConstants.centerWindowX(width, imageWidth);
        topPos = UIConstants.centerWindowY(height, imageHeight);
        // init runs again whenever the window is resized, so the text is reloaded and rewrapped
        // for the new width each time; loadStockData has to stay after the size fields are
        // assigned.
        super.init();

        // Lade die Whitepaper-Daten
        loadStockData();

        // Zurück-Button zentriert unten
        int btnW = 120;
        int btnH = 20;
        // The 120 by 20 button is horizontally centred and sits 15 pixels above the panel's bottom
        // edge; with imageWidth 300, for example, its left edge is leftPos + 150 - 60 = leftPos +
        // 90.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.whitepaper.zuruck"), btn -> onClose())
            .bounds(leftPos + imageWidth / 2 - btnW / 2, topPos + imageHeight - btnH - 15, btnW, btnH)
            .build());
    }

    /**
     * Lädt die Whitepaper-Daten: zuerst CityStockInfo, dann StockDefinition,
     * zuletzt die übergebenen Parameter.
     */
    private void loadStockData() {
        // Without an id nothing is looked up, leaving the loading title and an empty line list.
        if (stockId == null) {
            return;
        }

        // Versuche zuerst ein CityStockInfo zu finden (hat individuelle generateWhitepaperDescription())
        CityStockInfo stockInfo = LiquidityPoolStorage.getInstance().getCityStock(stockId);

        // A city stock takes precedence over a static definition with the same id, and its
        // generated description is wrapped as returned.
        if (stockInfo != null) {
            // CityStockInfo hat eine eigene Methode für Whitepaper-Beschreibungen
            displayTitle = "WHITEPAPER: " + stockInfo.getDisplayName().toUpperCase();
            wrapText(stockInfo.generateWhitepaperDescription());
            return;
        }

        // Fallback: Versuche StockDefinition
        StockDefinition def = findStockDefinition(stockId);

        if (def != null) {
            // Whitepaper aus den Daten der StockDefinition generieren
            displayTitle = "WHITEPAPER: " + def.getDisplayName().toUpperCase();
            wrapText(generateStockWhitepaper(def));
        } else {
            // Fallback zu den übergebenen Parametern
            if (stockName != null) {
                // When the id matches nothing and no name was passed, neither the title nor the
                // text is set.
                displayTitle = "WHITEPAPER: " + stockName.toUpperCase();
                wrapText(generateFallbackWhitepaper());
            }
        }
    }

    /**
     * Zerlegt den Text in Zeilen, die auf die Fensterbreite passen.
     */
    private void wrapText(String rawText) {
        // Leaves 15 pixels of margin on each side, matching the left padding render uses when
        // drawing the text.
        int availableWidth = imageWidth - 30;
        
        // Clearing first makes a repeated call, such as from a second init, replace the lines
        // instead of appending to them.
        wrappedLines.clear();
        
        // Text an Zeilenumbrüchen aufteilen
        String[] lines = rawText.split("\n");
        for (String line : lines) {
            // An empty segment, such as the blank line between two sections, still gets one visual
            // line so section gaps survive; non-empty lines may be split by the font into several
            // entries no wider than availableWidth.
            if (line.isEmpty()) {
                wrappedLines.add(Component.empty().getVisualOrderText());
            } else {
                // Minecraft's interne Text-Formatierung nutzen
                wrappedLines.addAll(this.font.split(net.minecraft.network.chat.Component.literal(line), availableWidth));
            }
        }
    }

    /**
     * Generiert Whitepaper-Beschreibung aus StockDefinition.
     * Formatierung mit Währungsanzeige.
     */
    private String generateStockWhitepaper(StockDefinition def) {
        // Builds a plain-text report whose sections are separated by blank lines. The type label
        // comes from the enum constant's name, and any type other than RESOURCE or FICTIONAL gets
        // a generic label.
        StringBuilder wp = new StringBuilder();

        // Anzeigename des Stock-Typs
        String typeName = switch (def.getType().name()) {
            case "RESOURCE" -> "Rohstoff-Aktie";
            case "FICTIONAL" -> "Fiktive Minecraft-Aktie";
            default -> "Aktie";
        };

        wp.append("═══════════════════════════════════════════════════════════════\n");
        wp.append("✨ ").append(def.getDisplayName()).append(" WHITEPAPER\n");
        wp.append("═══════════════════════════════════════════════════════════════\n\n");

        // Allgemeine Informationen
        wp.append("📍 ALLGEMEINE INFORMATIONEN:\n");
        wp.append("   Typ:       ").append(typeName).append("\n");
        wp.append("   Aktien-ID: ").append(def.getStockId()).append("\n");
        wp.append("   Steuerung: Computer-kontrolliert (Zufallsschwankungen)\n\n");

        // Marktdaten - verwende übergebene Werte falls verfügbar, sonst StockDefinition
        long price = currentPrice > 0 ? currentPrice : def.getBasePrice();
        // Constructor values win only when positive. For example, currentPrice 0 and totalShares
        // 1000 give the base price and a supply of 1000, and availableShares 0 then shows the
        // whole supply as available.
        long supply = totalShares > 0 ? totalShares : def.getTotalSupply();
        double avail = availableShares > 0 ? availableShares : supply;

        wp.append("📊 MARKTDATEN:\n");
        wp.append("   Basispreis:          ").append(String.format("%,d", def.getBasePrice())).append(" V\n");
        wp.append("   Aktueller Preis:     ").append(String.format("%,d", price)).append(" V\n");
        // Änderung: (aktuellerPreis - basispreis) / basispreis * 100
        double priceChange = ((double) (price - def.getBasePrice()) / def.getBasePrice()) * 100.0;
        // Change relative to the base price: base 100 and price 125 give (25 / 100) * 100 = 25.0,
        // shown as +25.0. A drop to 80 gives -20.0, where the format itself supplies the minus
        // sign.
        String changeStr = priceChange >= 0 ?
            "+" + String.format("%.1f", priceChange) : String.format("%.1f", priceChange);
        wp.append("   Kursänderung:        ").append(changeStr).append("% seit Start\n\n");

        // Angebot
        wp.append("📈 ANGEBOT:\n");
        wp.append("   Gesamt Aktien:       ").append(String.format("%,d", supply)).append("\n");
        wp.append("   Verfügbar:           ").append(String.format("%,.0f", avail)).append("\n");
        // Computed as a long product, so price 250 times supply 10,000 prints as 2,500,000 V.
        long marketCap = price * supply;
        wp.append("   Marktkapitalisierung: ").append(String.format("%,d", marketCap)).append(" V\n\n");

        // Volatilität & Risiko
        double volatility = def.getEffectiveVolatility();
        double influence = def.getEffectivePlayerInfluence();

        wp.append("⚡ VOLATILITÄT & RISIKO:\n");
        // Volatilities are fractions shown as percentages; 0.35 prints as 35 here and as 35.0 in
        // the effective line.
        wp.append("   Basis-Volatilität:   ").append(String.format("%.0f", def.getType().getBaseVolatility() * 100)).append("%\n");
        wp.append("   Multiplikator:       ").append(String.format("%.1f", def.getVolatilityMultiplier())).append("x\n");
        wp.append("   Effektive Volatilität: ").append(String.format("%.1f", volatility * 100)).append("%\n");
        // The displayed daily swing is the effective volatility capped at 15 percent, so 0.4 shows
        // ±15.0 while 0.1 shows ±10.0.
        wp.append("   Max. tägliche Schwankung: ±").append(String.format("%.1f", Math.min(volatility * 100, 15.0))).append("%\n");
        wp.append("   Spieler-Einfluss:    ").append(String.format("%.0f", influence * 100)).append("% (Effekt von Käufen/Verkäufen)\n");

        // Risikobewertung
        String risk;
        // Bands are tested from the highest down, so each value lands in exactly one: 0.8 and up
        // is very high, 0.5 up to 0.8 is high, 0.2 up to 0.5 is medium, and below 0.2 is low.
        if (volatility >= 0.8) {
            risk = "🔴 SEHR HOCH";
        } else if (volatility >= 0.5) {
            risk = "🟠 HOCH";
        } else if (volatility >= 0.2) {
            risk = "🟡 MITTEL";
        } else {
            risk = "🟢 NIEDRIG";
        }
        wp.append("   Risiko-Bewertung:    ").append(risk).append("\n\n");

        // Informationen
        if (def.getType().name().equals("RESOURCE")) {
            // Every type other than RESOURCE, including unexpected ones, gets the fictional-stock
            // paragraph.
            wp.append("ℹ️ ÜBER ROHSTOFF-AKTIEN:\n");
            wp.append("   Rohstoff-Aktien bilden den Wert von Minecraft-Rohstoffen ab.\n");
            wp.append("   Der Preis schwankt täglich durch zufällige Marktereignisse\n");
            wp.append("   und wird zusätzlich durch Spieler-Käufe/Verkäufe beeinflusst.\n");
            wp.append("   Rohstoff-Aktien zahlen KEINE Dividenden.\n\n");
        } else {
            wp.append("ℹ️ ÜBER FIKTIVE AKTIEN:\n");
            wp.append("   Fiktive Aktien repräsentieren Minecraft-Unternehmen und\n");
            wp.append("   -Dimensionen. Sie haben höhere Volatilität als Rohstoffe\n");
            wp.append("   und bieten größere Gewinn- aber auch Verlust-Chancen.\n");
            wp.append("   Fiktive Aktien zahlen KEINE Dividenden.\n\n");
        }

        wp.append("ℹ️ PREISBILDUNG:\n");
        wp.append("   Der Preis wird durch zwei Faktoren bestimmt:\n");
        wp.append("   1. Tägliche Zufallsschwankung (max ±15%)\n");
        wp.append("   2. Spieler-Handel (Käufe erhöhen, Verkäufe senken den Preis)\n");
        wp.append("   Zufallsevents alle 3 Tage: Splits, Bonus, Krisen, Fusionen\n\n");

        wp.append("═══════════════════════════════════════════════════════════════\n");
        wp.append("⚠️  DISCLAIMER: Dies ist eine In-Game Simulation.\n");
        wp.append("═══════════════════════════════════════════════════════════════\n");

        return wp.toString();
    }

    /**
     * Generiert Whitepaper mit den übergebenen Parametern.
     * Wird verwendet, wenn die Stock nicht in StockDefinition oder CityStockInfo gefunden wird.
     */
    private String generateFallbackWhitepaper() {
        // Uses only constructor values; the caller has already required a name, a null type prints
        // as unknown, and zero numbers print as 0.
        StringBuilder wp = new StringBuilder();

        wp.append("═══════════════════════════════════════════════════════════════\n");
        wp.append("✨ ").append(stockName).append(" WHITEPAPER\n");
        wp.append("═══════════════════════════════════════════════════════════════\n\n");
        wp.append("📍 ALLGEMEINE INFORMATIONEN:\n");
        wp.append("   Name: ").append(stockName).append("\n");
        wp.append("   Typ:  ").append(stockType != null ? stockType : "Unbekannt").append("\n\n");
        wp.append("📊 MARKTDATEN:\n");
        wp.append("   Aktueller Preis:     ").append(String.format("%,d", currentPrice)).append(" V\n");
        wp.append("   Verfügbare Aktien:   ").append(String.format("%,.0f", availableShares)).append("\n");
        wp.append("   Gesamt Aktien:       ").append(String.format("%,d", totalShares)).append("\n");
        
        // The market-cap line appears only when both price and total shares are positive, so a
        // stock opened with zeros omits it instead of showing 0.
        if (currentPrice > 0 && totalShares > 0) {
            wp.append(" Marktkapitalisierung: ").append(String.format("%,d", currentPrice * totalShares)).append(" V\n");
        }
        wp.append("\n");
        wp.append("═══════════════════════════════════════════════════════════════\n");
        wp.append("⚠️  DISCLAIMER: Dies ist eine In-Game Simulation.\n");
        wp.append("═══════════════════════════════════════════════════════════════\n");

        return wp.toString();
    }

    /**
     * Findet StockDefinition nach stockId, oder null
     */
    private static StockDefinition findStockDefinition(String stockId) {
        // Durchsuche Rohstoff-Aktien
        for (StockDefinition def : StockDefinition.getAllResourceStocks()) {
            // Resource stocks are searched before fictional ones, so an id present in both lists
            // would resolve to the resource definition.
            if (def.getStockId().equals(stockId)) {
                return def;
            }
        }

        // Durchsuche fiktionale Aktien
        for (StockDefinition def : StockDefinition.getAllFictionalStocks()) {
            if (def.getStockId().equals(stockId)) {
                return def;
            }
        }

        // Null makes loadStockData fall back to the constructor values.
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 15 pixels of padding, consistent with the 30-pixel width reduction in wrapText and the
        // footer reservation below.
        final int m = 15;            // Innen-Padding

        // Vollbild-Overlay
        g.fill(0, 0, width, height, 0xAA000000);

        // Main Panel
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFFAAA500);

        // Header
        final int headerH = 22; // Titel-Header-Höhe
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + headerH, 0xFF151515);
        g.drawString(font, displayTitle, leftPos + m, topPos + 7, 0xFFD700, true);
        g.fill(leftPos, topPos + headerH, leftPos + imageWidth, topPos + headerH + 1, 0xFFAAA500);

        final int contentTopY = topPos + headerH + 10;
        final int lineHeight = 12;
        
        // Platz für den Footer reservieren (Button + Abstand)
        int reservedFooterHeight = 20 + m + 10;
        // Text area height is the panel minus the header, a 10-pixel gap and the footer. For
        // example, imageHeight 250 gives 250 - 22 - 10 - 45 = 173 pixels, so 173 / 12 = 14 lines
        // are drawn.
        int availableHeight = imageHeight - headerH - 10 - reservedFooterHeight;

        int maxVisibleLines = availableHeight / lineHeight;

        // Zeichnet nur die Zeilen, die in das Fenster passen
        int end = Math.min(scrollOffset + maxVisibleLines, wrappedLines.size());
        // end is clamped to the list size, so a short text or an offset near the end never reads
        // past the last line.
        for (int i = scrollOffset; i < end; i++) {
            g.drawString(font, wrappedLines.get(i), 
                leftPos + m, contentTopY + ((i - scrollOffset) * lineHeight), 0xFFFFFFFF, true);
        }
        
        // Scroll-Indikator
        int footerY = topPos + imageHeight - reservedFooterHeight - 2;
        g.fill(leftPos, footerY, leftPos + imageWidth, footerY + 1, 0xFFAAA500);
        
        // The indicator appears only when the text is longer than the visible area. It shows the
        // first visible line number out of the total, for example SCROLLEN: 3/40 after two
        // downward steps.
        if (wrappedLines.size() > maxVisibleLines) {
            String scrollInfo = "SCROLLEN: " + (scrollOffset + 1) + "/" + wrappedLines.size();
            g.drawString(font, scrollInfo, 
                leftPos + imageWidth - font.width(scrollInfo) - m, 
                topPos + imageHeight - m - 20 - 10, 
                0xAAAAAA, false);
        }

        // renderables müssen gerendert werden
        for (Renderable r : this.renderables) {
            // Widgets are drawn by hand because this override does not call super.render, which is
            // what normally draws them.
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Nutzt scrollY (vertikales Mausrad)
        if (scrollY > 0) {
            // Nach oben scrollen
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (scrollY < 0) {
            // Nach unten scrollen, die letzten 5 Zeilen bleiben sichtbar
            int maxVisibleLines = 5;
            // Scrolling down stops once five lines remain from the offset. For example, 40 lines
            // allow offsets 0 to 35, and text of five lines or fewer never scrolls.
            scrollOffset = Math.min(Math.max(0, wrappedLines.size() - maxVisibleLines), scrollOffset + 1);
        }
        // Reports every wheel event as handled, even when the offset is already at a limit and
        // does not change.
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; if parentScreen is null, setScreen closes
        // the GUI entirely.
        minecraft.setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in single player while the whitepaper is open.
        return false;
    }
}
