/*
 * Client screen that lists the registered builder blueprints and, on a double-click, either opens
 * a material palette screen or sends the chosen blueprint id and level to the server for one
 * citizen. The entry list is built once, when the class is first initialized, from the registry.
 * Each entry's name and description come from translation keys, fall back to the registry display
 * name, and carry a color prefix. init lays out a centered scrolling list and a close button.
 * render draws a dimmed backdrop and a panel under the widgets, then the title and instructions on
 * top. Each row keeps its own last-click time to detect double-clicks.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.net.c2s.SelectBlueprintC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint selection screen for citizens.
 * Shows a list of available blueprint types with visual feedback.
 */
public class BlueprintSelectorScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintSelectorScreen.class);

    private static final int PADDING = 10;

    private int listWidth;

    private final int citizenId;
    private BlueprintList blueprintList;

    /**
     * Builds the selectable entries from the registered builder blueprints.
     */
    private static List<BlueprintEntry> createBlueprints() {
        // Produces one entry per builder blueprint in registry order, and toList yields a list
        // that cannot be modified.
        return BlueprintRegistry.builderBlueprints().stream()
                .map(definition -> bp(definition.id(), colorFor(definition.id()), definition.maxLevel()))
                .toList();
    }

    private static BlueprintEntry bp(String id, String color, int maxLevel) {
        // The two keys follow different patterns: the name key puts "name_" before the id, while
        // the description key appends "_desc" after it.
        String nameKey = "screen.intelligentvillagers.blueprint.name_" + id;
        String descKey = "screen.intelligentvillagers.blueprint." + id + "_desc";
        Component translatedName = Component.translatable(nameKey);
        // Component.getString returns the key itself when no translation exists, so equality with
        // the key detects a missing entry and falls back to the registry display name. For
        // example, an untranslated "mine" becomes "§8" plus its display name.
        String name = translatedName.getString().equals(nameKey)
                ? color + BlueprintRegistry.get(id).displayName()
                : color + translatedName.getString();
        Component translatedDescription = Component.translatable(descKey);
        String description = translatedDescription.getString().equals(descKey)
                ? "§7" + BlueprintRegistry.get(id).displayName()
                : "§7" + translatedDescription.getString();
        // Every entry starts at level 1; only maxLevel comes from the definition.
        return new BlueprintEntry(id, name, description, 1, maxLevel);
    }

    /**
     * Maps an id to the formatting-code prefix used in the entry name; ids not listed get "§f".
     */
    private static String colorFor(String id) {
        return switch (id) {
            case "builders_hut", "police_station" -> "§9";
            case "lumberjack_hut", "sawmill" -> "§6";
            case "mine" -> "§8";
            case "well", "water_purification", "airport" -> "§b";
            case "home", "country_seller" -> "§a";
            case "warehouse", "windmill", "stock_exchange", "solar_array" -> "§e";
            case "farm" -> "§2";
            case "rancher_farm", "cinema", "tailor_shop" -> "§d";
            case "marketplace" -> "§b";
            case "tax_office", "court", "alliance_court" -> "§7";
            case "townhall", "government_building", "bank", "restaurant", "colosseum" -> "§6";
            case "hospital", "pharmacy", "fire_department", "barracks" -> "§c";
            case "spy_center", "mg_bunker", "at_bunker", "command_bunker", "prison", "alliance_prison", "city_prison" -> "§8";
            case "defense_ministry", "military_airport" -> "§4";
            case "hero_hall", "hero_mansion" -> "§5";
            case "research_center" -> "§3";
            default -> "§f";
        };
    }

    /**
     * Evaluated during class initialization, so the registry contents and translations present at
     * that moment are fixed into every later screen instance.
     */
    private static final List<BlueprintEntry> AVAILABLE_BLUEPRINTS = createBlueprints();

    public BlueprintSelectorScreen(int citizenId) {
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.blueprint_selector.6blueprint_auswahl")));
        this.citizenId = citizenId;
    }

    @Override
    protected void init() {
        super.init();

        // Calculate list dimensions
        listWidth = Math.min(500, (int) (width * 0.6));
        // listWidth is 60% of the screen width, capped at 500. For example, a width of 400 gives
        // 240, so listX is 80.
        int listX = (width - listWidth) / 2;
        int listY = 40;
        // The list spans y 40 to height-40, leaving the bottom strip for the instruction text and
        // the close button.
        int listHeight = height - 80;

        // Create blueprint list
        blueprintList = new BlueprintList(minecraft, listWidth, listHeight, listY, 40);
        // The list constructor takes only y, so x must be set separately to center the list.
        blueprintList.setX(listX);
        this.addRenderableWidget(blueprintList);

        // Add blueprints to list
        for (BlueprintEntry blueprint : AVAILABLE_BLUEPRINTS) {
            // Each init call wraps the shared entries in fresh row objects, so click timing
            // restarts whenever the screen is laid out again.
            blueprintList.addBlueprint(new BlueprintListEntry(blueprint, this));
        }

        // Close button
        int btnWidth = 100;
        // The button occupies height-30 to height-10, below the instruction text drawn at
        // height-38.
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.blueprint_selector.close"), (b) -> this.onClose())
                .bounds((width - btnWidth) / 2, height - PADDING - 20, btnWidth, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.fill(0, 0, width, height, 0xC0000000);

        // Panel background
        int panelX = (width - listWidth) / 2 - 6;
        // The panel extends 6 px beyond each side of the list and runs from y 30 to height-30; the
        // border fill adds 2 px more around it.
        int panelY = 30;
        int panelW = listWidth + 12;
        int panelH = height - 60;

        graphics.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xC0101010); // Border
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0202020); // Dark bg

        // Widgets render after the fills so the list sits on the panel; the title and instruction
        // are drawn afterwards so they stay on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Title
        int centerX = width / 2;
        int titleW = font.width(title);
        graphics.drawString(font, title, centerX - titleW / 2, 10, 0xFFFFFF, true);

        // Instructions
        Component instruction = Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.blueprint_selector.7doppelklick_zum_auswhlen"));
        int instrWidth = font.width(instruction);
        graphics.drawString(font, instruction, centerX - instrWidth / 2, height - 38, 0xAAAAAA, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Called when a blueprint is selected.
     * Opens the material palette for customizable blueprints, otherwise
     * sends a packet to the server to assign the selected blueprint.
     */
    public void onBlueprintSelected(BlueprintEntry entry) {
        LOGGER.info("Blueprint selected: {} (Level {})", entry.name, entry.level);

        // Customizable blueprints defer to the palette screen, which gets this screen as its
        // parent; no packet is sent from here in that case.
        if (BlueprintMaterialPalette.isCustomizable(entry.blueprintId)) {
            if (minecraft != null) {
                minecraft.setScreen(new BlueprintMaterialPaletteScreen(this, citizenId, entry));
            }
            return;
        }

        // The level sent is the entry's level, which createBlueprints always sets to 1.
        PacketDistributor.sendToServer(new SelectBlueprintC2S(citizenId, entry.blueprintId, entry.level));
        this.onClose();
    }

    /**
     * Represents a blueprint entry in the selection list.
     */
    public record BlueprintEntry(String blueprintId, String name, String description, int level, int maxLevel) {
    }

    /**
     * Scrollable list of available blueprints.
     */
    private class BlueprintList extends ObjectSelectionList<BlueprintListEntry> {

        public BlueprintList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6 px inside the list's right edge.
            return this.getX() + this.width - 6;
        }

        @Override
        public int getRowWidth() {
            // Rows are 8 px narrower than the list, keeping them clear of the scrollbar.
            return this.width - 8;
        }

        public void addBlueprint(BlueprintListEntry entry) {
            this.addEntry(entry);
        }
    }

    /**
     * Individual blueprint list entry with rendering and double-click handling.
     */
    private class BlueprintListEntry extends ObjectSelectionList.Entry<BlueprintListEntry> {

        private final BlueprintEntry entry;
        private final BlueprintSelectorScreen screen;
        /**
         * Starts at 0, so the first click's time difference is huge and can never count as a
         * double-click.
         */
        private long lastClickTime = 0;

        public BlueprintListEntry(BlueprintEntry entry, BlueprintSelectorScreen screen) {
            this.entry = entry;
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
            // Highlight on hover
            if (isMouseOver) {
                graphics.fill(left, top, left + width, top + height, 0x80FFFFFF);
            }

            // Draw blueprint name and description
            graphics.drawString(screen.font, Component.literal(entry.name), left + 5, top + 5, 0xFFFFFF);
            graphics.drawString(screen.font, Component.literal(entry.description), left + 5, top + 20, 0xAAAAAA);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button == 0) { // Left mouse button
                long currentTime = System.currentTimeMillis();
                // A second left click on the same row within 500 ms selects it. For example,
                // clicks at t=1000 and t=1400 select, but t=1000 and t=1600 only record 1600.
                if (currentTime - lastClickTime < 500) { // Double-click within 500ms
                    LOGGER.info("Double-click detected on blueprint: {}", entry.name);
                    screen.onBlueprintSelected(entry);
                    return true;
                }
                lastClickTime = currentTime;
                // A single click is still consumed so the list handles it as a row selection.
                return true;
            }
            // Other mouse buttons are not consumed and fall through to the list.
            return false;
        }

        @Override
        public Component getNarration() {
            return Component.literal(entry.name + " - " + entry.description);
        }
    }
}
