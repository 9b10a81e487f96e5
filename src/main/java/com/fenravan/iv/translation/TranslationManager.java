package com.fenravan.iv.translation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Simple Translation Manager
 * Uses direct translation calls like: TranslationManager.getInstance().translate("key")
 */
public class TranslationManager {
    
    private static final Logger LOGGER = Logger.getLogger(TranslationManager.class.getSimpleName());
    /**
     * Created eagerly during class loading, so every caller shares one instance and no locking is
     * needed.
     */
    private static final TranslationManager INSTANCE = new TranslationManager();
    
    // Language codes mapping for common locales
    private static final Map<String, String> LANGUAGE_CODES = new HashMap<>();
    
    static {
        // German variants
        LANGUAGE_CODES.put("de_de", "German");
        LANGUAGE_CODES.put("de_at", "German");
        LANGUAGE_CODES.put("de_ch", "German");
        
        // English variants
        LANGUAGE_CODES.put("en_us", "English");
        LANGUAGE_CODES.put("en_gb", "English");
        LANGUAGE_CODES.put("en_au", "English");
        LANGUAGE_CODES.put("en_nz", "English");
        LANGUAGE_CODES.put("en_ca", "English");
        
        // French variants
        LANGUAGE_CODES.put("fr_fr", "French");
        LANGUAGE_CODES.put("fr_ca", "French");
        
        // Spanish variants
        LANGUAGE_CODES.put("es_es", "Spanish");
        LANGUAGE_CODES.put("es_mx", "Spanish");
        LANGUAGE_CODES.put("es_ar", "Spanish");
        
        // Italian
        LANGUAGE_CODES.put("it_it", "Italian");
        
        // Portuguese variants
        LANGUAGE_CODES.put("pt_br", "Portuguese");
        LANGUAGE_CODES.put("pt_pt", "Portuguese");
        
        // Asian languages
        LANGUAGE_CODES.put("ja_jp", "Japanese");
        LANGUAGE_CODES.put("zh_cn", "Chinese");
        LANGUAGE_CODES.put("zh_tw", "Chinese");
        LANGUAGE_CODES.put("ko_kr", "Korean");
        
        // Slavic languages
        LANGUAGE_CODES.put("ru_ru", "Russian");
        LANGUAGE_CODES.put("pl_pl", "Polish");
        
        // Other European
        LANGUAGE_CODES.put("nl_nl", "Dutch");
        LANGUAGE_CODES.put("nl_be", "Dutch");
        LANGUAGE_CODES.put("sv_se", "Swedish");
        LANGUAGE_CODES.put("da_dk", "Danish");
        LANGUAGE_CODES.put("fi_fi", "Finnish");
        LANGUAGE_CODES.put("no_no", "Norwegian");
        
        // Other languages
        LANGUAGE_CODES.put("tr_tr", "Turkish");
        LANGUAGE_CODES.put("th_th", "Thai");
        LANGUAGE_CODES.put("vi_vn", "Vietnamese");
        LANGUAGE_CODES.put("uk_ua", "Ukrainian");
        LANGUAGE_CODES.put("cs_cz", "Czech");
        LANGUAGE_CODES.put("hu_hu", "Hungarian");
        LANGUAGE_CODES.put("ro_ro", "Romanian");
        LANGUAGE_CODES.put("bg_bg", "Bulgarian");
        LANGUAGE_CODES.put("hr_hr", "Croatian");
        LANGUAGE_CODES.put("sr_sp", "Serbian");
        LANGUAGE_CODES.put("el_gr", "Greek");
    }
    
    private TranslationManager() {
        // Private constructor for singleton
    }
    
    /**
     * Get the singleton instance of TranslationManager
     */
    public static TranslationManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Get current language code from Minecraft options
     */
    public String getCurrentLanguageCode() {
        Minecraft mc = Minecraft.getInstance();
        // Outside a running client the instance or its options may be absent; "en_us" is then
        // returned so callers never see null.
        if (mc != null && mc.options != null) {
            return mc.options.languageCode;
        }
        return "en_us"; // Default fallback
    }
    
    /**
     * Get language name from language code
     */
    public String getLanguageName(String languageCode) {
        // Lookup is case-insensitive on the input, so "DE_DE" maps to German; any code not in the
        // table, including an empty string, yields "English" rather than null. A null code throws.
        return LANGUAGE_CODES.getOrDefault(languageCode.toLowerCase(), "English");
    }
    
    /**
     * Get base language code (first part before underscore)
     */
    public String getBaseLanguage() {
        String code = getCurrentLanguageCode();
        // Takes everything before the first underscore, so "pt_br" gives "pt"; a code with no
        // underscore is returned whole, lowercased.
        return code.split("_")[0].toLowerCase();
    }
    
    /**
     * Translation method
     * Usage: translate("key")
     */
    public MutableComponent translate(String key) {
        // The key is not resolved here; the component is looked up against the active language
        // when it is rendered, so a language change applies to existing components.
        return Component.translatable(key);
    }
    
    /**
     * Translation method with parameters
     * Usage: translate("key", param1, param2)
     */
    public MutableComponent translate(String key, Object... args) {
        return Component.translatable(key, args);
    }
    
    /**
     * Literal text (no translation)
     * Usage: literal("text")
     */
    public MutableComponent literal(String text) {
        return Component.literal(text);
    }
    
    /**
     * Project-specific translation with ui prefix
     */
    public Component translateUI(String name) {
        return translate("ui.intelligentvillagers." + name);
    }
    
    /**
     * Project-specific screen title
     */
    public Component translateScreenTitle(String screenName) {
        return translate("screen.intelligentvillagers." + screenName + ".title");
    }
    
    /**
     * Project-specific block names
     */
    public Component translateBlock(String blockName) {
        return translate("block.intelligentvillagers." + blockName);
    }
    
    /**
     * Project-specific entity names
     */
    public Component translateEntity(String entityName) {
        return translate("entity.intelligentvillagers." + entityName);
    }
    
    /**
     * Project-specific UI messages
     */
    public Component translateMessage(String messageName, Object... args) {
        // An empty varargs array routes to the single-argument overload, so a message without
        // arguments produces a translatable component with no argument list.
        return args.length > 0 ? 
            translate("message.intelligentvillagers." + messageName, args) : 
            translate("message.intelligentvillagers." + messageName);
    }
    
    /**
     * Log current language information for debugging
     */
    public void logLanguageInfo() {
        String code = getCurrentLanguageCode();
        String name = getLanguageName(code);
        String base = getBaseLanguage();
        
        // The three values are read separately, so a language change between the calls could log a
        // name and base that disagree with the code.
        LOGGER.info("[Translation] Current Language: " + name + " (" + code + ") -> Base: " + base);
    }
    
    /**
     * Check if current language is German
     */
    public boolean isGerman() {
        // Compares only the base part, so every regional German variant such as "de_at" counts as
        // German.
        return getBaseLanguage().equals("de");
    }
    
    /**
     * Check if current language is English
     */
    public boolean isEnglish() {
        return getBaseLanguage().equals("en");
    }
    
    /**
     * Check if current language is French
     */
    public boolean isFrench() {
        return getBaseLanguage().equals("fr");
    }
    
    /**
     * Check if current language is Spanish
     */
    public boolean isSpanish() {
        return getBaseLanguage().equals("es");
    }
    
    /**
     * Check if current language is Croatian
     */
    public boolean isCroatian() {
        return getBaseLanguage().equals("hr");
    }
    
    /**
     * Get text format code (always white)
     */
    public String getTextFormat() {
        // Returns a section-sign colour code; text built with it carries that code inline and must
        // be stripped before anything reads it as plain text.
        return "§f"; // White color
    }
    
    /**
     * Format text as "[prefix] message" with the text format code
     */
    public String formatMessage(String prefix, String message) {
        String format = getTextFormat();
        // Example: prefix "IV" and message "Ready" give the white code followed by "[IV] Ready".
        return format + "[" + prefix + "] " + message;
    }
}
