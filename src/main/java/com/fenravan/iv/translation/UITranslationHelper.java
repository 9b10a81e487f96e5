/*
 * Builds Minecraft UI widgets and text components from mod translation keys by handing them to the
 * shared TranslationManager instance. Most helpers prepend "ui.intelligentvillagers." to the short
 * key they receive, so callers pass names such as "send" rather than full keys. Screen titles and
 * messages use TranslationManager's own prefixed methods instead. The button factories and the
 * CommonButtons shortcuts all end in getButtonText. No state is kept here; every call builds new
 * components.
 */
package com.fenravan.iv.translation;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Simple UI Translation Helper
 */
public class UITranslationHelper {
    
    /**
     * Create a translated button with standard styling
     */
    public static Button createTranslatedButton(int x, int y, int width, int height, 
                                              String translationKey, Button.OnPress onPress) {
        // The short key gets the UI prefix, so "save" becomes "ui.intelligentvillagers.save", and
        // that becomes the button's label.
        MutableComponent text = TranslationManager.getInstance().translate("ui.intelligentvillagers." + translationKey);
        return Button.builder(text, onPress)
                .bounds(x, y, width, height)
                .build();
    }
    
    /**
     * Create a translated EditBox with proper hint text
     */
    public static EditBox createTranslatedEditBox(int x, int y, int width, int height, 
                                                String hintKey, Screen screen) {
        MutableComponent hintText = TranslationManager.getInstance().translate("ui.intelligentvillagers." + hintKey);
        // The empty literal is the box's own message; what the user sees while the box is empty is
        // the hint set on the next line.
        EditBox box = new EditBox(screen.getMinecraft().font, x, y, width, height, Component.literal(""));
        box.setHint(hintText);
        // Caps typed input at 256 characters.
        box.setMaxLength(256);
        return box;
    }
    
    /**
     * Get translated text for buttons and UI elements
     */
    public static Component getButtonText(String key) {
        // Same key scheme as createTranslatedButton, so button labels and the CommonButtons
        // shortcuts resolve from one key namespace.
        return TranslationManager.getInstance().translate("ui.intelligentvillagers." + key);
    }
    
    /**
     * Get translated text for screens
     */
    public static String getScreenText(String key) {
        // Unlike the other helpers, the key is used exactly as given with no prefix, and getString
        // turns the component into plain text at once, so the returned String is fixed at the
        // moment of the call.
        Component component = TranslationManager.getInstance().translate(key);
        return component.getString();
    }
    
    /**
     * Get screen title translation
     */
    public static Component getScreenTitle(String screenName) {
        // The screen name is wrapped as "screen.intelligentvillagers.<name>.title", e.g. "bank"
        // gives "screen.intelligentvillagers.bank.title".
        return TranslationManager.getInstance().translateScreenTitle(screenName);
    }
    
    /**
     * Get message translation with formatting
     */
    public static Component getMessage(String messageName, Object... args) {
        // translateMessage prefixes "message.intelligentvillagers." and passes args only when
        // there is at least one, so an empty varargs call produces a component without arguments.
        return TranslationManager.getInstance().translateMessage(messageName, args);
    }
    
    /**
     * Create a translated label component
     */
    public static Component createLabel(String key) {
        // Gives the same key as getButtonText; kept separate for label call sites.
        return TranslationManager.getInstance().translate("ui.intelligentvillagers." + key);
    }
    
    /**
     * Common button translations - shortcuts for frequent buttons
     */
    public static class CommonButtons {
        /**
         * Each shortcut maps one fixed short key to getButtonText, so send() resolves
         * "ui.intelligentvillagers.send".
         */
        public static Component send() { return getButtonText("send"); }
        public static Component cancel() { return getButtonText("cancel"); }
        public static Component confirm() { return getButtonText("confirm"); }
        public static Component ok() { return getButtonText("ok"); }
        public static Component yes() { return getButtonText("yes"); }
        public static Component no() { return getButtonText("no"); }
        public static Component close() { return getButtonText("close"); }
        public static Component next() { return getButtonText("next"); }
        public static Component previous() { return getButtonText("previous"); }
        public static Component save() { return getButtonText("save"); }
        public static Component delete() { return getButtonText("delete"); }
        public static Component edit() { return getButtonText("edit"); }
        public static Component upgrade() { return getButtonText("upgrade"); }
        public static Component assign() { return getButtonText("assign"); }
        public static Component unassign() { return getButtonText("unassign"); }
    }
    
    /**
     * Helper method to create common UI buttons with translations
     */
    public static Button createSendButton(int x, int y, int width, int height, Button.OnPress onPress) {
        // Labels come from CommonButtons, so these factories share keys with any other use of
        // those shortcuts.
        return Button.builder(CommonButtons.send(), onPress).bounds(x, y, width, height).build();
    }
    
    public static Button createCancelButton(int x, int y, int width, int height, Button.OnPress onPress) {
        return Button.builder(CommonButtons.cancel(), onPress).bounds(x, y, width, height).build();
    }
    
    public static Button createConfirmButton(int x, int y, int width, int height, Button.OnPress onPress) {
        return Button.builder(CommonButtons.confirm(), onPress).bounds(x, y, width, height).build();
    }
    
    public static Button createCloseButton(int x, int y, int width, int height, Button.OnPress onPress) {
        return Button.builder(CommonButtons.close(), onPress).bounds(x, y, width, height).build();
    }
}
