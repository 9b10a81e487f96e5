/*
 * Adds a button that opens com.fenravan.iv.client.screen.VRRWBotScreen, with the current screen as
 * parent, after the title screen or the tutorial screen finishes init. findBotButton first
 * searches the screen's listeners, so a bot button already present is not duplicated. For the
 * title screen, the found or new button is tracked per screen. A lowest-priority render handler
 * draws it again after the screen, and a highest-priority click handler gives it the left click
 * first.
 */
package com.fenravan.iv.client.vrrwbot;

import com.fenravan.iv.client.screen.TutorialScreen;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.ui.VrrwRobotButton;
import com.fenravan.iv.event.MainMenuScreenHandler;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the VRRW Bot entry buttons on the title screen and the tutorial screen.
 * An already present bot button is reused instead of adding a second one.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class VRRWBotEntryHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWBotEntryHandler.class);
    private static final String TITLE_KEY = "ui.intelligentvillagers.title.vrrw_bot";
    private static final String OPEN_KEY = "screen.intelligentvillagers.vrrw_bot.open";
    /**
     * Weak keys let a discarded title screen, and the button tracked for it, be dropped once
     * nothing else holds the screen.
     */
    private static final Map<TitleScreen, Button> TITLE_BUTTONS = new WeakHashMap<>();

    private VRRWBotEntryHandler() {
    }

    /**
     * Lowest priority runs this after other init handlers, so buttons they added are already in
     * the listener list when findBotButton searches it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (screen instanceof TitleScreen titleScreen) {
            installTitleButton(event, titleScreen);
        } else if (screen instanceof TutorialScreen) {
            installTutorialButton(event, screen);
        }
    }

    private static void installTitleButton(ScreenEvent.Init.Post event, TitleScreen screen) {
        Button existing = findBotButton(event.getListenersList());
        if (existing != null) {
            // Track the existing button so it is drawn and clicked on top of the title screen.
            TITLE_BUTTONS.put(screen, existing);
            LOGGER.info("[VRRW Bot v7] Existing title-screen entry adopted at {},{}", existing.getX(), existing.getY());
            return;
        }
        // Place the FAQ badge beside the title logo.
        int badge = 26;
        // The returned array holds the x then y position for a badge of the given size beside the
        // title logo.
        int[] anchor = MainMenuScreenHandler.titleLogoSideAnchor(screen, badge);
        int x = anchor[0];
        int y = anchor[1];
        // The title screen is passed as the bot screen's parent.
        Button button = new VrrwRobotButton(x, y, badge, "FAQ", ignored ->
                Minecraft.getInstance().setScreen(new com.fenravan.iv.client.screen.VRRWBotScreen(screen)));
        event.addListener(button);
        TITLE_BUTTONS.put(screen, button);
        LOGGER.info("[VRRW Bot v7] Independent title-screen entry installed at {},{}", x, y);
    }

    private static void installTutorialButton(ScreenEvent.Init.Post event, Screen screen) {
        if (findBotButton(event.getListenersList()) != null) {
            return;
        }
        // Width example: on a 400-wide screen buttonW is 112 and x is 400-112-38 = 250 at y 10. On
        // a 100-wide screen buttonW is min(112, 88) = 88, and x = 100-88-38 = -26.
        int buttonW = Math.max(76, Math.min(112, screen.width - 12));
        int buttonH = 20;
        int x = screen.width - buttonW - 38;
        int y = 10;
        // When the right-hand spot would fall off the left edge, the button moves to x between 2
        // and 6 and down to y 34. In the 100-wide example x becomes min(6, 10) = 6.
        if (x < 4) {
            x = Math.max(2, Math.min(6, screen.width - buttonW - 2));
            y = 34;
        }
        Button button = new VrrwButton(x, y, buttonW, buttonH,
                Component.translatable(OPEN_KEY), ignored ->
                Minecraft.getInstance().setScreen(new com.fenravan.iv.client.screen.VRRWBotScreen(screen)), 0xFF6FE7FF);
        event.addListener(button);
        LOGGER.info("[VRRW Bot v7] Independent tutorial entry installed at {},{}", x, y);
    }

    /**
     * Draws the tracked title button again after the title screen has rendered,
     * so it stays visible above other overlays.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTitleRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen screen)) {
            return;
        }
        // Only title buttons are tracked; tutorial buttons are drawn by their screen as usual.
        Button button = TITLE_BUTTONS.get(screen);
        if (button == null || !button.visible) {
            return;
        }
        // The button is drawn with a partial tick of 0.
        button.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), 0.0F);
    }

    /**
     * Lets the tracked title button handle a left click first and cancels the
     * event when it consumed the click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTitleClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left mouse button (0) is intercepted.
        if (!(event.getScreen() instanceof TitleScreen screen) || event.getButton() != 0) {
            return;
        }
        Button button = TITLE_BUTTONS.get(screen);
        // A hidden or inactive button leaves the click to the screen.
        if (button == null || !button.visible || !button.active) {
            return;
        }
        if (button.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton())) {
            // An added button is also among the screen's listeners, so cancelling stops the screen
            // from handling the same click a second time.
            event.setCanceled(true);
        }
    }

    /**
     * Checks each Button in order: a VrrwRobotButton instance, then a translatable message with
     * either key, then message text equal to either key's translation, which catches literal
     * labels. Returns the first match, or null if none matches.
     */
    private static Button findBotButton(List<? extends GuiEventListener> listeners) {
        String translatedTitle = Component.translatable(TITLE_KEY).getString();
        String translatedOpen = Component.translatable(OPEN_KEY).getString();
        for (GuiEventListener listener : listeners) {
            if (!(listener instanceof Button button)) {
                continue;
            }
            if (button instanceof VrrwRobotButton) {
                return button;
            }
            if (button.getMessage().getContents() instanceof TranslatableContents contents) {
                String key = contents.getKey();
                if (TITLE_KEY.equals(key) || OPEN_KEY.equals(key)) {
                    return button;
                }
            }
            String text = button.getMessage().getString();
            if (translatedTitle.equals(text) || translatedOpen.equals(text)) {
                return button;
            }
        }
        return null;
    }
}
