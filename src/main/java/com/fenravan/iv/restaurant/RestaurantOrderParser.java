package com.fenravan.iv.restaurant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses natural language orders and maps them to menu items.
 * Supports multiple languages and handles various ways customers order.
 * 
 * Order detection works by keyword matching first, then pattern matching.
 */
public class RestaurantOrderParser {

    // Keyword to MenuItemId mapping - this is how we recognize orders
    private static final Map<String, String> KEYWORD_TO_ITEM = new LinkedHashMap<>();

    // Common order phrase patterns
    private static final List<Pattern> ORDER_PATTERNS = new ArrayList<>();

    static {
        // ===== STARTERS / BREAD =====
        addKeywords("bread_basket", "brot", "bread", "brotkorb", "pan", "pain", "pane", "chleb");
        addKeywords("bruschetta", "bruschetta", "toast");

        // ===== SOUPS =====
        addKeywords("soup", "suppe", "soup", "tomatensuppe", "tomato soup", "sopa", "soupe", "zuppa");

        // ===== MAIN DISHES - Pasta & Pizza =====
        addKeywords("pasta", "pasta", "spaghetti", "bolognese", "nudeln", "noodles", "nudel");
        addKeywords("pizza_margherita", "pizza", "margherita", "pizze", "käse pizza", "cheese pizza");
        addKeywords("pizza_salami", "pizza salami", "salami pizza", "pepperoni", "pepperoni pizza", "salamipizza");
        addKeywords("pizza_funghi", "pizza funghi", "pilz pizza", "pilzpizza", "mushroom pizza", "funghi");

        // ===== MAIN DISHES - Meat =====
        addKeywords("steak", "steak", "rindersteak", "beef", "rindfleisch", "rind", "bistec", "bifteck");
        addKeywords("pork_chop", "schweinekotelett", "kotelett", "pork", "schwein", "schweinefleisch", "pork chop", "cerdo", "porc", "maiale");
        addKeywords("chicken_schnitzel", "schnitzel", "hähnchen", "huhn", "chicken", "poulet", "pollo", "hühnchen", "geflügel", "hahn");
        addKeywords("fish_fillet", "fisch", "fischfilet", "fish", "poisson", "pesce", "pescado", "kabeljau", "cod", "dorsch");
        addKeywords("salmon_gourmet", "lachs", "salmon", "saumon", "salmone");
        addKeywords("rabbit_stew_gourmet", "hase", "hasenpfeffer", "kaninchen", "rabbit", "lapin", "conejo", "coniglio", "haseneintopf");

        // ===== DESSERTS =====
        addKeywords("apple_pie", "apfelkuchen", "kuchen", "apple pie", "pie", "torte", "apfeltorte", "tarte", "pastel");
        addKeywords("cookie_plate", "keks", "kekse", "cookie", "cookies", "plätzchen", "biscuit", "galleta", "biscotto");
        addKeywords("golden_apple_dessert", "goldener apfel", "golden apple", "gold apfel");

        // ===== DRINKS =====
        addKeywords("water", "wasser", "water", "mineralwasser", "agua", "eau", "acqua");
        addKeywords("milk", "milch", "milk", "lait", "latte", "leche");
        addKeywords("apple_juice", "apfelsaft", "saft", "apple juice", "juice", "jus", "zumo", "succo");
        addKeywords("wine_red", "rotwein", "red wine", "vin rouge", "vino rosso", "vino tinto");
        addKeywords("wine_white", "weißwein", "weisswein", "white wine", "vin blanc", "vino bianco", "vino blanco");
        addKeywords("beer", "bier", "beer", "cerveza", "bière", "birra");

        // ===== ANIMAL INGREDIENTS (raw/cooked) =====
        // Beef
        addKeywords("steak", "rindfleisch gebraten", "cooked beef", "gebratenes rindfleisch");
        // Pork
        addKeywords("pork_chop", "schweinefleisch gebraten", "cooked pork", "gebratenes schweinefleisch", "schweinekotelette");
        // Chicken
        addKeywords("chicken_schnitzel", "gebratenes huhn", "cooked chicken", "hühnerbrust", "hähnchenbrust", "chicken breast");
        // Fish
        addKeywords("fish_fillet", "kabeljau gebraten", "cooked cod", "gebratener fisch", "fischstäbchen", "fish sticks");
        addKeywords("salmon_gourmet", "lachs gebraten", "cooked salmon", "gebratener lachs");
        // Raw meat
        addKeywords("steak", "rohes rindfleisch", "raw beef", "beef raw");
        addKeywords("pork_chop", "rohes schweinefleisch", "raw pork", "pork raw");
        addKeywords("chicken_schnitzel", "rohes huhn", "raw chicken", "chicken raw");
        addKeywords("fish_fillet", "roher fisch", "raw fish", "raw cod");
        addKeywords("salmon_gourmet", "roher lachs", "raw salmon");
        // Mutton
        addKeywords("steak", "hammel", "hammelfleisch", "mutton", "lamm", "lammfleisch", "lamb", "schaf", "schaffleisch", "mouton", "agneau", "cordero");
        addKeywords("rabbit_stew_gourmet", "kaninchenfleisch", "rabbit meat", "hasenfleisch");

        // ===== PLANT INGREDIENTS =====
        addKeywords("soup", "karotte", "karotten", "carrot", "carrots", "möhre", "möhren", "zanahoria", "carotte");
        addKeywords("soup", "kartoffel", "kartoffeln", "potato", "potatoes", "erdapfel", "patata", "pomme de terre");
        addKeywords("soup", "rote beete", "rote bete", "beetroot", "rübe");
        addKeywords("apple_pie", "apfel", "äpfel", "apple", "apples", "manzana", "pomme", "mela");
        addKeywords("soup", "pilz", "pilze", "mushroom", "mushrooms", "champignon", "funghi", "seta");
        addKeywords("apple_pie", "kürbis", "pumpkin", "calabaza", "citrouille", "zucca");
        addKeywords("soup", "melone", "melon", "melón", "melon", "melone");
        addKeywords("bread_basket", "weizen", "wheat", "trigo", "blé", "grano");
        addKeywords("apple_pie", "zucker", "sugar", "azúcar", "sucre", "zucchero");
        addKeywords("cookie_plate", "kakao", "cocoa", "cacao", "kakaobohnen", "cocoa beans");
        addKeywords("apple_pie", "ei", "eier", "egg", "eggs", "huevo", "oeuf", "uovo");
        addKeywords("soup", "beeren", "berries", "beere", "berry", "bayas", "baies", "bacche");
        addKeywords("wine_red", "süße beeren", "sweet berries");
        addKeywords("wine_white", "leuchtbeeren", "glow berries", "glowberries");
        addKeywords("apple_pie", "honig", "honey", "miel", "miele");
        addKeywords("soup", "seetang", "kelp", "algen", "seaweed");
        addKeywords("apple_pie", "chorus frucht", "chorus fruit", "chorusfrucht");

        // ===== COOKED FOODS =====
        addKeywords("bread_basket", "baked potato", "ofenkartoffel", "gebackene kartoffel");
        addKeywords("soup", "pilzsuppe", "mushroom stew", "pilzeintopf", "champignonsuppe");
        addKeywords("soup", "eintopf", "stew", "gulasch", "goulash");
        addKeywords("rabbit_stew_gourmet", "kanincheneintopf", "rabbit stew", "haseneintopf");
        addKeywords("soup", "rote beete suppe", "beetroot soup", "borschtsch", "borscht");
        addKeywords("soup", "verdächtige suppe", "suspicious stew", "komische suppe");

        // ===== OTHER FOODS =====
        addKeywords("pasta", "getrockneter seetang", "dried kelp", "seetang getrocknet");
        addKeywords("apple_pie", "kürbiskuchen", "pumpkin pie", "kürbistorte");
        addKeywords("apple_pie", "torte", "cake", "kuchen", "gâteau", "pastel", "torta");
        addKeywords("golden_apple_dessert", "verzauberter goldapfel", "enchanted golden apple", "notch apfel", "notch apple", "god apple");
        addKeywords("golden_apple_dessert", "goldapfel", "golden apple", "goldener apfel");

        // ===== MEAT JERKY =====
        addKeywords("soup", "getrocknetes fleisch", "dried meat", "jerky", "trockenfleisch");

        // ===== ORDER PATTERNS (for natural speech) =====
        // German - with capturing groups for item extraction
        // Capture group 1 is the item name
        ORDER_PATTERNS.add(Pattern.compile("(?:ich )?(?:hätte|möchte|nehme|will|bestelle|bekomme|kriege)(?: gerne?)? (?:eine?n? )?(.+)", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:bitte )?(?:eine?n? )?(.+)(?: bitte)?", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:für mich )?(?:eine?n? )?(.+)", Pattern.CASE_INSENSITIVE));
        // Daily special pattern
        ORDER_PATTERNS.add(Pattern.compile("(?:das )?tagesgericht(?: bitte)?", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:bringt?|bring) (?:mir )?(?:eine?n? )?(.+)", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:einmal|1x|2x|3x) (.+)", Pattern.CASE_INSENSITIVE));

        // English - with capturing groups for item extraction
        ORDER_PATTERNS.add(Pattern.compile("(?:i(?:'d| would) like|i want|i'll have|give me|can i (?:get|have)|bring me)(?: a| an| the)? (.+)", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:please )?(?:a |an |the )?(.+)(?: please)?", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:one|two|three|1|2|3) (.+)", Pattern.CASE_INSENSITIVE));

        // Spanish - with capturing groups for item extraction
        ORDER_PATTERNS.add(Pattern.compile("(?:quiero|quisiera|me gustaría|dame|tráeme)(?: una?| el| la)? (.+)", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:por favor )?(?:una?|el|la)? ?(.+)(?: por favor)?", Pattern.CASE_INSENSITIVE));

        // French - with capturing groups for item extraction
        ORDER_PATTERNS.add(Pattern.compile("(?:je voudrais|je veux|j'aimerais|donnez-moi|apportez-moi)(?: une?| le| la)? (.+)", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:s'il vous plaît )?(?:une?|le|la)? ?(.+)(?: s'il vous plaît)?", Pattern.CASE_INSENSITIVE));

        // Italian - with capturing groups for item extraction
        ORDER_PATTERNS.add(Pattern.compile("(?:vorrei|voglio|mi porti|mi dia)(?: una?| il| la)? (.+)", Pattern.CASE_INSENSITIVE));
        ORDER_PATTERNS.add(Pattern.compile("(?:per favore )?(?:una?|il|la)? ?(.+)(?: per favore)?", Pattern.CASE_INSENSITIVE));
    }

    private static void addKeywords(String itemId, String... keywords) {
        for (String keyword : keywords) {
            // Only set if not already registered; first registration wins
            if (!KEYWORD_TO_ITEM.containsKey(keyword.toLowerCase())) {
                KEYWORD_TO_ITEM.put(keyword.toLowerCase(), itemId);
            }
        }
    }

    /**
     * Parse an order message and return matching menu items.
     * Returns null if the order is for the daily special.
     */
    public List<RestaurantMenuItem> parseOrder(String message) {
        List<RestaurantMenuItem> foundItems = new ArrayList<>();
        // A null message throws NullPointerException here. An empty or all-punctuation message
        // normalizes to "" and gives an empty list.
        String normalizedMessage = normalizeMessage(message);

        // Check if requesting daily special or empfehlung - return special marker
        // Checked BEFORE trying to find menu items
        if (isDailySpecialRequest(normalizedMessage)) {
            // Return null to signal daily special
            return null;
        }

        // First pass: look for all menu item keywords in the message
        foundItems.addAll(findItemsByKeywords(normalizedMessage));

        // Second pass: if no items found, try pattern matching
        if (foundItems.isEmpty()) {
            // Most patterns, such as "(?:bitte )?...(.+)", match any non-empty text, and every
            // matching pattern adds its results. Items are not yet deduplicated across patterns,
            // so the same item can be added many times here; line 192 collapses these. The pass
            // usually finds nothing new, because group 1 is a substring of a message whose keyword
            // search already found nothing.
            for (Pattern pattern : ORDER_PATTERNS) {
                Matcher matcher = pattern.matcher(normalizedMessage);
                if (matcher.find()) {
                    // Group 1 contains the item phrase
                    String orderPart = matcher.group(1);
                    // group(1) is null only for the "tagesgericht" pattern, which has no capture
                    // group. isDailySpecialRequest returns earlier for any message containing that
                    // word, so this guard is rarely hit.
                    if (orderPart != null) {
                        foundItems.addAll(findItemsByKeywords(orderPart.trim()));
                    }
                }
            }
        }

        // Remove duplicates while preserving order
        return new ArrayList<>(new LinkedHashSet<>(foundItems));
    }

    /**
     * Check if this is a request for the daily special or recommendation.
     */
    private boolean isDailySpecialRequest(String message) {
        // The message arrives already normalized: "í" is kept but "ä" became "ae", so the
        // house speciality is looked for as "hausspezialitaet".
        String lower = message.toLowerCase();
        // Daily special keywords in multiple languages
        if (lower.contains("tagesgericht") || lower.contains("daily special") ||
            lower.contains("special of the day") || lower.contains("plato del día") ||
            lower.contains("plat du jour") || lower.contains("piatto del giorno")) {
            return true;
        }
        // Empfehlung / recommendation keywords in multiple languages
        if (lower.contains("empfehlung") || lower.contains("recommendation") ||
            lower.contains("chef's choice") ||
            lower.contains("hausspezialitaet")) {
            return true;
        }
        return false;
    }

    /**
     * Check if the message looks like an order at all.
     */
    public boolean looksLikeOrder(String message) {
        // Unlike parseOrder, this method checks phrases against raw lowercase text without
        // normalizing. "möchte" matches only if the user typed the umlaut, and "bring" also
        // matches "bringt" or "bringe".
        String lower = message.toLowerCase();

        // Check for explicit order phrases
        if (lower.contains("hätte") || lower.contains("möchte") || lower.contains("nehme") ||
            lower.contains("bestelle") || lower.contains("bitte") || lower.contains("kriege") ||
            lower.contains("bring")) {
            return true;
        }
        if (lower.contains("i'd like") || lower.contains("i want") || lower.contains("i'll have") ||
            lower.contains("give me") || lower.contains("can i") || lower.contains("please")) {
            return true;
        }
        if (lower.contains("quiero") || lower.contains("quisiera") || lower.contains("dame") ||
            lower.contains("por favor")) {
            return true;
        }
        if (lower.contains("voudrais") || lower.contains("veux") || lower.contains("donnez") ||
            lower.contains("s'il vous")) {
            return true;
        }
        if (lower.contains("vorrei") || lower.contains("voglio") || lower.contains("per favore")) {
            return true;
        }

        // Check for any menu item keywords - if found, likely an order
        return hasAnyMenuKeyword(lower);
    }

    /**
     * Check if the message contains any keyword that could match a menu item.
     */
    public boolean hasAnyMenuKeyword(String message) {
        // Keys are normalized the same way as the message, and a key counts only as whole words,
        // as in findItemsByKeywords.
        String lower = normalizeMessage(message);

        for (String keyword : KEYWORD_TO_ITEM.keySet()) {
            if (hasWord(lower, normalizeMessage(keyword))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get a suggestion message for when an item isn't found.
     */
    public String getSuggestion(String failedMessage) {
        return "Entschuldigung, das haben wir leider nicht. Darf ich Ihnen vielleicht eine Pizza, Pasta oder ein Steak empfehlen?";
    }

    /**
     * Normalize the message for matching.
     * Removes special characters, normalizes case, etc.
     */
    private String normalizeMessage(String message) {
        // toLowerCase() uses the default locale, so results can differ under locales such as
        // Turkish. Punctuation becomes a space rather than being removed, so "pizza,pasta" stays
        // two words, "pizza pasta". Apostrophes and "'" are kept, so "i'd" survives.
        return message.toLowerCase()
            .replace("ä", "ae")
            .replace("ö", "oe")
            .replace("ü", "ue")
            .replace("ß", "ss")
            .replace("é", "e")
            .replace("è", "e")
            .replace("ê", "e")
            .replace("à", "a")
            .replace("â", "a")
            .replace("ù", "u")
            .replace("û", "u")
            .replace("ô", "o")
            .replace("î", "i")
            .replace("ñ", "n")
            .replace("ç", "c")
            .replaceAll("[.,!?¿¡]", " ")  // Replace punctuation with space so "kartoffeln?" -> "kartoffeln"
            .replaceAll("\\s+", " ")      // Normalize multiple spaces to single space
            .trim();
    }

    /**
     * Find menu items by matching keywords in the message.
     */
    private List<RestaurantMenuItem> findItemsByKeywords(String text) {
        List<RestaurantMenuItem> items = new ArrayList<>();
        String lower = text.toLowerCase();

        // Sort keywords by length descending so longer phrases are checked first
        List<String> sortedKeywords = new ArrayList<>(KEYWORD_TO_ITEM.keySet());
        // Longest-first order checks longer phrases before shorter keywords inside them. Each
        // matched phrase is blanked out of the text, so "pizza salami" yields only pizza_salami,
        // not also pizza_margherita through "pizza". A keyword counts only as whole words of the text, so short keys such
        // as "ei", "pan" or "rind" do not match inside other words ("einen", "spanisch").
        sortedKeywords.sort((a, b) -> b.length() - a.length());

        Set<String> foundItemIds = new HashSet<>();

        for (String keyword : sortedKeywords) {
            // Keys keep umlauts (lowercased only), and parseOrder hands this method text that
            // normalizeMessage has already rewritten ("ä" -> "ae"). Each key is normalized the
            // same way before matching, so keys like "hähnchen", "käse pizza" or "weißwein" match.
            Matcher keywordMatcher = Pattern.compile("(?<!\\p{L})" + Pattern.quote(normalizeMessage(keyword)) + "(?!\\p{L})").matcher(lower);
            if (keywordMatcher.find()) {
                String itemId = KEYWORD_TO_ITEM.get(keyword);
                lower = keywordMatcher.replaceAll(" ");
                if (!foundItemIds.contains(itemId)) {
                    // Ids that RestaurantMenu.getItem returns null for are skipped without error
                    // and are not marked found. A later keyword for the same id retries the
                    // lookup.
                    RestaurantMenuItem item = RestaurantMenu.getItem(itemId);
                    if (item != null) {
                        items.add(item);
                        foundItemIds.add(itemId);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Parse quantity from message (e.g., "zwei beers" -> 2).
     */
    public int parseQuantity(String message) {
        String lower = message.toLowerCase();

        // Digits such as "12 " or "12x"
        Matcher digits = Pattern.compile("(?<![\\p{L}\\d])(\\d+)(?:x|\\s)").matcher(lower);
        if (digits.find()) {
            try {
                int amount = Integer.parseInt(digits.group(1));
                if (amount > 0) return amount;
            } catch (NumberFormatException ignored) {
                // Too large for an int; fall through to the default
            }
        }

        // Check for German number words
        if (hasWord(lower, "zwei")) return 2;
        if (hasWord(lower, "drei")) return 3;
        if (hasWord(lower, "vier")) return 4;
        if (hasWord(lower, "f\u00fcnf")) return 5;

        // English
        if (hasWord(lower, "two")) return 2;
        if (hasWord(lower, "three")) return 3;
        if (hasWord(lower, "four")) return 4;
        if (hasWord(lower, "five")) return 5;

        // Spanish
        if (hasWord(lower, "dos")) return 2;
        if (hasWord(lower, "tres")) return 3;
        if (hasWord(lower, "cuatro")) return 4;
        if (hasWord(lower, "cinco")) return 5;

        // French
        if (hasWord(lower, "deux")) return 2;
        if (hasWord(lower, "trois")) return 3;
        if (hasWord(lower, "quatre")) return 4;
        if (hasWord(lower, "cinq")) return 5;

        // Unknown or zero quantities fall back to 1.
        return 1; // Default to 1
    }

    private static boolean hasWord(String text, String word) {
        return Pattern.compile("(?<!\\p{L})" + Pattern.quote(word) + "(?!\\p{L})").matcher(text).find();
    }

    /**
     * Generate order confirmation message.
     */
    public String generateConfirmation(List<RestaurantMenuItem> items, boolean german) {
        if (items.isEmpty()) {
            return german ?
                "Ich habe leider nichts verstanden. Könnten Sie das bitte wiederholen?" :
                "I'm sorry, I didn't understand. Could you please repeat that?";
        }

        StringBuilder sb = new StringBuilder();

        if (german) {
            if (items.size() == 1) {
                // Always "Eine", whatever the item's grammatical gender.
                sb.append("Eine ").append(items.get(0).germanName()).append(", sehr gerne!");
            } else {
                sb.append("Also ");
                // Items are joined as "A, B und C". Two items give "A und B", with no comma.
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        if (i == items.size() - 1) {
                            sb.append(" und ");
                        } else {
                            sb.append(", ");
                        }
                    }
                    sb.append(items.get(i).germanName());
                }
                sb.append(". Kommt sofort!");
            }
        } else {
            if (items.size() == 1) {
                sb.append("One ").append(items.get(0).englishName()).append(", excellent choice!");
            } else {
                sb.append("So, ");
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        if (i == items.size() - 1) {
                            sb.append(" and ");
                        } else {
                            sb.append(", ");
                        }
                    }
                    sb.append(items.get(i).englishName());
                }
                sb.append(". Coming right up!");
            }
        }

        return sb.toString();
    }

    /**
     * Get all registered keywords.
     */
    public static Set<String> getAllKeywords() {
        // This is a read-only view of the live map. It cannot be modified through the view, and it
        // reflects the map as filled by the static initializer.
        return Collections.unmodifiableSet(KEYWORD_TO_ITEM.keySet());
    }

    /**
     * Check if the response indicates order is complete (nein/nein danke/that's all).
     */
    public boolean isOrderComplete(String message) {
        // Exact equals checks see only the trimmed lowercase text, so "nein!" fails the equals
        // tests. Contains checks match anywhere, so "reicht", "genug" or "fertig" inside a longer
        // sentence (such as "nicht genug Brot") also end the order.
        String lower = message.toLowerCase().trim();

        // German "nein" variations
        if (lower.equals("nein") || lower.equals("nein danke") || lower.equals("nein, danke")) return true;
        if (lower.contains("das ist alles") || lower.contains("das wäre alles") || lower.contains("das war's")) return true;
        if (lower.contains("das wars") || lower.contains("das waer")) return true;
        if (lower.contains("nichts mehr") || lower.contains("nichts weiter")) return true;
        if (lower.contains("fertig") || lower.contains("reicht") || lower.contains("genug")) return true;
        if (lower.equals("danke") || lower.equals("dankeschön") || lower.equals("vielen dank")) return true;
        if (lower.contains("nur das") || lower.contains("das reicht")) return true;
        if (lower.contains("mehr nicht") || lower.contains("sonst nichts")) return true;

        // English "no" variations
        if (lower.equals("no") || lower.equals("no thanks") || lower.equals("no thank you")) return true;
        if (lower.contains("that's all") || lower.contains("thats all") || lower.contains("that is all")) return true;
        if (lower.contains("nothing else") || lower.contains("nothing more")) return true;
        if (lower.contains("i'm good") || lower.contains("im good") || lower.contains("i am good")) return true;
        if (lower.contains("all set") || lower.contains("we're good") || lower.contains("that'll be all")) return true;
        if (lower.contains("just that") || lower.contains("only that")) return true;

        // Spanish "no" variations
        if (lower.equals("no") || lower.contains("no gracias")) return true;
        if (lower.contains("eso es todo") || lower.contains("nada más") || lower.contains("nada mas")) return true;
        if (lower.contains("solo eso") || lower.contains("es todo")) return true;

        // French "no" variations
        if (lower.equals("non") || lower.contains("non merci")) return true;
        if (lower.contains("c'est tout") || lower.contains("rien d'autre") || lower.contains("rien de plus")) return true;

        // Italian "no" variations
        if (lower.contains("no grazie") || lower.equals("no")) return true;
        if (lower.contains("basta così") || lower.contains("è tutto") || lower.contains("nient'altro")) return true;

        return false;
    }

    /**
     * Generate a "anything else?" question in the appropriate language.
     */
    public String generateAnythingElseQuestion(boolean german) {
        if (german) {
            return "Noch etwas?";
        } else {
            return "Anything else?";
        }
    }

    /**
     * Generate final confirmation message listing all ordered items.
     */
    public String generateFinalConfirmation(List<RestaurantMenuItem> items, boolean german) {
        if (items.isEmpty()) {
            return german ?
                "Ich habe keine Bestellung erhalten." :
                "I didn't receive an order.";
        }

        StringBuilder sb = new StringBuilder();

        if (german) {
            sb.append("Alles klar! ");
            if (items.size() == 1) {
                // In the single-item case the text becomes "Eine X kommt sofort!". With several
                // items there is no leading article.
                sb.append("Eine ").append(items.get(0).germanName());
            } else {
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        if (i == items.size() - 1) {
                            sb.append(" und ");
                        } else {
                            sb.append(", ");
                        }
                    }
                    sb.append(items.get(i).germanName());
                }
            }
            sb.append(" kommt sofort!");
        } else {
            sb.append("Perfect! ");
            if (items.size() == 1) {
                sb.append("One ").append(items.get(0).englishName());
            } else {
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        if (i == items.size() - 1) {
                            sb.append(" and ");
                        } else {
                            sb.append(", ");
                        }
                    }
                    sb.append(items.get(i).englishName());
                }
            }
            sb.append(" coming right up!");
        }

        return sb.toString();
    }

    /**
     * Generate a short confirmation for a single item added.
     */
    public String generateItemAddedConfirmation(RestaurantMenuItem item, boolean german) {
        if (german) {
            return item.germanName() + ", sehr gerne!";
        } else {
            return item.englishName() + ", excellent choice!";
        }
    }
}
