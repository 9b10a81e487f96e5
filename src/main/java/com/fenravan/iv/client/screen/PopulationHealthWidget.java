/*
 * Draws a fixed-size HUD panel that summarises village population health. A caller pushes
 * aggregate numbers in through updateStats, which clamps them and stores them in fields. render
 * later reads only those fields to paint a border, background, title, population count, three
 * percentage bars, an overall status line and one alert line. The border colour and the status
 * text both come from the same four-tier health level, while each bar picks its own colour from
 * per-metric thresholds. render can be called any number of times between updates and shows the
 * last values pushed.
 */
package com.fenravan.iv.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widget HUD: Zdrowie populacji.
 * 
 * Wyświetla:
 * - Liczebność populacji
 * - Średni poziom zdrowia
 * - Średnia morale
 * - Problemy (głód, choroby)
 * 
 * Pokazuje graczowi stan kolonii w jednym widoku.
 */
public class PopulationHealthWidget {
    private static final Logger LOGGER = LoggerFactory.getLogger(PopulationHealthWidget.class);

    private int totalPopulation = 0;
    /**
     * Defaults used before the first updateStats call: 100 health, 75 morale and 50 hunger already
     * meet the top tier, so a fresh widget reads as excellent with a green border.
     */
    private float averageHealth = 100.0f;
    private float averageMorale = 75.0f;
    private float averageHunger = 50.0f;
    private int sickCitizens = 0;
    private int deadCitizens = 0;

    /**
     * Panel size in pixels; the content rows that render places at offsets 3 to 78 must fit inside
     * the 100-pixel height.
     */
    private static final int WIDGET_WIDTH = 220;
    private static final int WIDGET_HEIGHT = 100;

    public PopulationHealthWidget() {
        LOGGER.debug("PopulationHealthWidget initialized");
    }

    /**
     * Aktualizuje statystyki populacji.
     */
    public void updateStats(
            int totalPopulation,
            float avgHealth,
            float avgMorale,
            float avgHunger,
            int sickCount,
            int deadCount) {
        // The population count is stored as given. The three averages are clamped to 0–100 because
        // drawMiniBar turns them straight into pixel widths, and the sick and dead counts are
        // floored at zero; e.g. avgHealth 130 is stored as 100 and sickCount -2 as 0.
        this.totalPopulation = totalPopulation;
        this.averageHealth = Math.max(0, Math.min(100, avgHealth));
        this.averageMorale = Math.max(0, Math.min(100, avgMorale));
        this.averageHunger = Math.max(0, Math.min(100, avgHunger));
        this.sickCitizens = Math.max(0, sickCount);
        this.deadCitizens = Math.max(0, deadCount);

        // averageHealth and averageMorale here are the fields, so the log shows the clamped values
        // rather than the raw arguments.
        LOGGER.debug("Population stats updated: total={}, health={}%, morale={}%",
                totalPopulation, averageHealth, averageMorale);
    }

    /**
     * Renderuje widget.
     */
    public void render(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // Border zdrowia (zmienia kolor w zależności od stanu)
        int borderColor = getStatusBorderColor();
        // The border is a fill one pixel larger on each side, drawn first; the background fill
        // over it leaves only a one-pixel frame in the status colour visible.
        guiGraphics.fill(x - 1, y - 1, x + WIDGET_WIDTH + 1, y + WIDGET_HEIGHT + 1, borderColor);

        // Tło
        guiGraphics.fill(x, y, x + WIDGET_WIDTH, y + WIDGET_HEIGHT, 0xC0101010);

        // Tytuł
        drawTitle(guiGraphics, minecraft, x, y);

        // Populacja
        drawPopulationInfo(guiGraphics, minecraft, x, y + 12);

        // Wykres zdrowia (3 mini wykresy)
        drawHealthBars(guiGraphics, minecraft, x, y + 28);

        // Status ogólny
        drawStatus(guiGraphics, minecraft, x, y + 60);

        // Alerty
        drawAlerts(guiGraphics, minecraft, x, y + 78);
    }

    private void drawTitle(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        guiGraphics.drawString(minecraft.font,
                Component.literal("📊 " + Component.translatable("screen.intelligentvillagers.pop_health.title").getString()),
                x + 8, y + 3, 0xFFD700);
    }

    private void drawPopulationInfo(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // The translated text is used as the format pattern for the count, so each translation
        // must carry a placeholder that accepts an int.
        String info = String.format(
            Component.translatable("screen.intelligentvillagers.pop_health.citizens").getString(),
            totalPopulation);
        guiGraphics.drawString(minecraft.font, Component.literal(info),
                x + 8, y, 0xFFFFFFFF);
    }

    /**
     * Bars sit 8 pixels apart, at y, y+8 and y+16 relative to the row passed in (render passes
     * y+28). Each starts 40 pixels in, so the label that drawMiniBar draws 32 pixels to its left
     * lands 8 pixels from the panel edge.
     */
    private void drawHealthBars(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // Mini wykresy dla zdrowia, morale, głodu
        int barWidth = 80;
        int barHeight = 4;
        int spacing = 8;

        // Zdrowie
        drawMiniBar(guiGraphics, Component.translatable("screen.intelligentvillagers.pop_health.health").getString(), x + 40, y,
                averageHealth, getHealthColor(averageHealth));

        // Morale
        drawMiniBar(guiGraphics, Component.translatable("screen.intelligentvillagers.pop_health.morale").getString(), x + 40, y + spacing,
                averageMorale, getMoraleColor(averageMorale));

        // Głód
        drawMiniBar(guiGraphics, Component.translatable("screen.intelligentvillagers.pop_health.hunger").getString(), x + 40, y + spacing * 2,
                averageHunger, getHungerColor(averageHunger));
    }

    private void drawMiniBar(GuiGraphics guiGraphics, String label, int x, int y, float value, int color) {
        int barWidth = 60;
        int barHeight = 3;

        // Tło paska
        guiGraphics.fill(x, y, x + barWidth, y + barHeight, 0xFF555555);

        // Wartość
        int filledWidth = (int) (barWidth * value / 100.0f);
        // filledWidth scales the 0–100 value onto the 60-pixel track and truncates: value 75 gives
        // 45 pixels, and 99.9 gives 59.
        guiGraphics.fill(x, y, x + filledWidth, y + barHeight, color);

        // Label
        Minecraft minecraft = Minecraft.getInstance();
        // The font comes from Minecraft.getInstance() because this method takes no Minecraft
        // parameter.
        guiGraphics.drawString(minecraft.font, Component.literal(label),
                x - 32, y - 1, 0xFFFFFFFF);
        
        // Percentage
        String percentage = String.format("%.0f%%", value);
        // %.0f rounds to a whole percent, so 74.6 prints as 75% even though the bar above it was
        // truncated.
        guiGraphics.drawString(minecraft.font, Component.literal(percentage),
                x + barWidth + 4, y - 1, 0xFFFFFFFF);
    }

    private void drawStatus(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        String status = getHealthStatus();
        int statusColor = getStatusColor();

        guiGraphics.drawString(minecraft.font,
                Component.literal(String.format(Component.translatable("screen.intelligentvillagers.pop_health.status").getString(), status)),
                x + 8, y, statusColor);
    }

    private void drawAlerts(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        String alertText = "";
        int alertColor = 0xFFFFFFFF;

        // Only one alert line fits, so sickness takes priority: when both counts are positive, the
        // dead count is not shown. The green all-clear appears only when both are zero.
        if (sickCitizens > 0) {
            alertText = "⚕️ " + String.format(
                Component.translatable("screen.intelligentvillagers.pop_health.sick").getString(),
                sickCitizens);
            alertColor = 0xFFAA0000;
        } else if (deadCitizens > 0) {
            alertText = "💀 " + String.format(
                Component.translatable("screen.intelligentvillagers.pop_health.dead").getString(),
                deadCitizens);
            alertColor = 0xFFAA0000;
        } else {
            alertText = "✓ " + Component.translatable("screen.intelligentvillagers.pop_health.all_clear").getString();
            alertColor = 0xFF00FF00;
        }

        guiGraphics.drawString(minecraft.font, Component.literal(alertText),
                x + 8, y, alertColor);
    }

    /**
     * Zwraca opis ogólnego stanu zdrowia.
     */
    private String getHealthStatus() {
        // Tiers are tried top-down and the first match wins. Hunger matters only for the top tier,
        // and the warning tier needs just one of health or morale. For example, health 70 with
        // morale 40 fails "good" on morale but is a warning because health is at least 40, while
        // health 30 with morale 20 is critical.
        if (averageHealth >= 80 && averageMorale >= 70 && averageHunger <= 60) {
            return Component.translatable("screen.intelligentvillagers.pop_health.excellent").getString();
        } else if (averageHealth >= 60 && averageMorale >= 50) {
            return Component.translatable("screen.intelligentvillagers.pop_health.good").getString();
        } else if (averageHealth >= 40 || averageMorale >= 30) {
            return Component.translatable("screen.intelligentvillagers.pop_health.warning").getString();
        } else {
            return Component.translatable("screen.intelligentvillagers.pop_health.critical").getString();
        }
    }

    /**
     * Zwraca poziom zdrowia (0-3).
     */
    private int getHealthLevel() {
        // Repeats the conditions of getHealthStatus exactly. The status text comes from that
        // ladder and both colours come from this one, so changing a threshold in one without the
        // other makes words and colours disagree.
        if (averageHealth >= 80 && averageMorale >= 70 && averageHunger <= 60) {
            return 3; // Excellent
        } else if (averageHealth >= 60 && averageMorale >= 50) {
            return 2; // Good
        } else if (averageHealth >= 40 || averageMorale >= 30) {
            return 1; // Warning
        } else {
            return 0; // Critical
        }
    }

    /**
     * Zwraca kolor borderu w zależności od stanu.
     */
    private int getStatusBorderColor() {
        // getStatusColor uses this same level-to-colour mapping, so the border and the status line
        // always share a colour.
        int level = getHealthLevel();
        if (level == 3) {
            return 0xFF00FF00; // Zielony
        } else if (level == 2) {
            return 0xFF00AAAA; // Turkusowy
        } else if (level == 1) {
            return 0xFFFFAA00; // Pomarańczowy
        } else {
            return 0xFFAA0000; // Czerwony
        }
    }

    /**
     * Zwraca kolor tekstu statusu.
     */
    private int getStatusColor() {
        int level = getHealthLevel();
        if (level == 3) {
            return 0xFF00FF00; // Zielony
        } else if (level == 2) {
            return 0xFF00AAAA; // Turkusowy
        } else if (level == 1) {
            return 0xFFFFAA00; // Pomarańczowy
        } else {
            return 0xFFAA0000; // Czerwony
        }
    }

    private int getHealthColor(float health) {
        // Thresholds are strict, so exactly 75 falls to dark aqua and exactly 25 to dark red.
        if (health > 75) return 0xFF00FF00;       // Green
        if (health > 50) return 0xFF00AAAA;       // Dark aqua
        if (health > 25) return 0xFFFFAA00;       // Orange
        return 0xFFAA0000;                        // Dark red
    }

    private int getMoraleColor(float morale) {
        if (morale > 75) return 0xFF00FF00;       // Green
        if (morale > 50) return 0xFF00AAAA;       // Dark aqua
        if (morale > 25) return 0xFFFFAA00;       // Orange
        return 0xFFAA0000;                        // Dark red
    }

    /**
     * The scale is inverted against health and morale, since lower hunger is better. Thresholds
     * are strict, so 30 is already dark aqua and 80 is dark red.
     */
    private int getHungerColor(float hunger) {
        // Niska wartość głodu = zdrowie
        if (hunger < 30) return 0xFF00FF00;       // Green (good)
        if (hunger < 60) return 0xFF00AAAA;       // Dark aqua
        if (hunger < 80) return 0xFFFFAA00;       // Orange
        return 0xFFAA0000;                        // Dark red (bad)
    }
}
