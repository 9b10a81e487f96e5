/*
 * Runs a chat-driven dialog in which a player buys land chunks from a seller entity. The seller
 * answers through its text-to-speech call and translated chat lines, in a language taken from
 * config. showOffers greets the player and lists prices. handleChatMessage then reads a typed
 * amount, checks it against the 1–50 range and the player's balance, and stores it in a per-player
 * pending map. The player's next message is routed to handleConfirmation, which on yes checks the
 * balance again and sends a packet carrying the amount and price. All state sits in one eagerly
 * created singleton with two in-memory collections keyed by player UUID, which reset empties for
 * everyone and clearPendingConfirmation trims for one player.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.OpenQuestion;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.OpenCountrySellerScreenS2C;
import com.fenravan.iv.world.entity.CountrySellerEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple chat-based dialog system for Country Seller.
 * Uses the standard chat input.
 * 
 * Flow:
 * 1. Player interacts with seller
 * 2. Seller shows offers in chat
 * 3. Player writes a number (1, 5, 10, 25, 50) in chat
 * 4. Seller asks for confirmation
 * 5. Player writes "ja" or "yes" to confirm
 * 6. Country Selection Screen opens
 */
public class CountrySellerChatManager {
    
    /**
     * In the code shown, the logger is written to only by reset.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("IV/CountrySellerChat");
    /**
     * Created once when the class loads. Every caller reaches the same pending map and met-before
     * set through getInstance, so the dialog state is shared by all sellers.
     */
    private static final CountrySellerChatManager INSTANCE = new CountrySellerChatManager();
    
    // First-time player special price for 25 chunks
    private static final long FIRST_TIME_PRICE = 750000L; // 750,000 V for 25 chunks (70% discount!)
    /**
     * Chunk count that unlocks FIRST_TIME_PRICE. calculatePrice and getDiscountPercent both
     * compare against it, and showOffers tells first-time buyers to type this number. At 100,000
     * per chunk the normal price is 2,500,000, and 750,000 is 30 percent of that, which matches
     * the fixed 70 returned by getDiscountPercent.
     */
    private static final int FIRST_TIME_CHUNKS = 25;
    
    // =====================================================================
    // PRICING: 1 Chunk = 100k, Discounts for larger purchases!
    // =====================================================================
    private static final long BASE_CHUNK_PRICE = 100_000L; // 100k V per chunk (base price)
    
    // Discount packages (always active)
    private static final Map<Integer, Long> DISCOUNT_PACKAGES = new HashMap<>();
    static {
        // Package prices replace chunkAmount * BASE_CHUNK_PRICE only for these exact keys; any
        // other amount, such as 6, is charged the base rate of 600,000. The keys also drive the
        // package lines in showOffers, which appear in HashMap iteration order rather than the
        // order of these puts. Example: 5 chunks normally cost 500,000, and 475,000 / 500,000 =
        // 0.95.
        DISCOUNT_PACKAGES.put(5, 475_000L);    // 5 chunks = 475,000 V (5% discount!)
        DISCOUNT_PACKAGES.put(10, 910_000L);   // 10 chunks = 910,000 V (9% discount!)
        // 50 chunks normally cost 5,000,000, and 4,200,000 / 5,000,000 = 0.84, which the
        // percentage code turns into a displayed discount of 16.
        DISCOUNT_PACKAGES.put(50, 4_200_000L); // 50 chunks = 4,200,000 V (16% discount!)
    }
    
    // Pending confirmations: playerId -> chunk amount they want
    private final Map<UUID, Integer> pendingConfirmations = new HashMap<>();
    
    // Players who have already met (to avoid repeating first-time intro)
    private final Set<UUID> playersMetBefore = new HashSet<>();
    
    /**
     * Private so that INSTANCE stays the only object holding the dialog state.
     */
    private CountrySellerChatManager() {}
    
    public static CountrySellerChatManager getInstance() {
        // Every public entry point should be called on this instance, since the collections are
        // instance fields and not static.
        return INSTANCE;
    }
    
    /**
     * Get the current language code from config.
     */
    private static String getLanguage() {
        // Takes the language code from the prefix of the configured default voice name. It falls
        // back to "de" for a null or empty name, an unrecognised prefix, or any exception while
        // reading config. Callers therefore always get one of five codes: en, de, fr, es or hr.
        try {
            String ttsVoice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
            if (ttsVoice == null || ttsVoice.isEmpty()) return "de";
            // Lowercasing first lets a prefix such as "EN_" match the same branch as "en_".
            String voiceLower = ttsVoice.toLowerCase();
            if (voiceLower.startsWith("en_")) return "en";
            if (voiceLower.startsWith("de_")) return "de";
            if (voiceLower.startsWith("fr_")) return "fr";
            if (voiceLower.startsWith("es_")) return "es";
            if (voiceLower.startsWith("hr_")) return "hr";
            return "de";
        } catch (Exception e) {
            return "de";
        }
    }
    
    /**
     * Formats a large amount in a spoken-friendly way for TTS.
     * Converts 2000000 to "2 million V" instead of "2 000 000"
     */
    private String formatAmountSpoken(long amount) {
        // Chooses the number wording for the current language. Any code other than the four
        // checked, including "de", gets the German wording.
        String lang = getLanguage();
        if ("en".equals(lang)) return formatAmountEn(amount);
        if ("fr".equals(lang)) return formatAmountFr(amount);
        if ("es".equals(lang)) return formatAmountEs(amount);
        if ("hr".equals(lang)) return formatAmountHr(amount);
        return formatAmountDe(amount);
    }
    
    /**
     * Splits amounts of a million or more into whole millions and whole thousands by integer
     * division. For example, 4,200,000 gives 4 and 200, read as "4 Millionen 200 Tausend V", while
     * 750,000 gives "750 Tausend V". Anything below a thousand is dropped, so 1,250 reads as "1
     * Tausend V".
     */
    private String formatAmountDe(long amount) {
        if (amount >= 1_000_000) {
            long millions = amount / 1_000_000;
            long remainder = amount % 1_000_000;
            if (remainder == 0) {
                // Only an exact single million uses the singular phrase. Two or more, or a million
                // with a remainder, use the plural word with the digit count.
                return millions == 1 ? "eine Million V" : millions + " Millionen V";
            }
            return millions + " Millionen " + (remainder / 1000) + " Tausend V";
        }
        if (amount >= 1_000) return (amount / 1000) + " Tausend V";
        return amount + " V";
    }
    
    /**
     * Same split and truncation as formatAmountDe, using English words. 2,000,000 gives "2 million
     * V" and 910,000 gives "910 thousand V".
     */
    private String formatAmountEn(long amount) {
        if (amount >= 1_000_000) {
            long millions = amount / 1_000_000;
            long remainder = amount % 1_000_000;
            if (remainder == 0) return millions == 1 ? "one million V" : millions + " million V";
            return millions + " million " + (remainder / 1000) + " thousand V";
        }
        if (amount >= 1_000) return (amount / 1000) + " thousand V";
        return amount + " V";
    }
    
    /**
     * Same split as formatAmountDe, using French words. The exact-million forms add "de" before V;
     * mixed amounts do not.
     */
    private String formatAmountFr(long amount) {
        if (amount >= 1_000_000) {
            long millions = amount / 1_000_000;
            long remainder = amount % 1_000_000;
            if (remainder == 0) return millions == 1 ? "un million de V" : millions + " millions de V";
            return millions + " millions " + (remainder / 1000) + " mille V";
        }
        if (amount >= 1_000) return (amount / 1000) + " mille V";
        return amount + " V";
    }
    
    /**
     * Same split as formatAmountDe, using Spanish words. 1,000,000 gives "un millón de V".
     */
    private String formatAmountEs(long amount) {
        if (amount >= 1_000_000) {
            long millions = amount / 1_000_000;
            long remainder = amount % 1_000_000;
            if (remainder == 0) return millions == 1 ? "un millón de V" : millions + " millones de V";
            return millions + " millones " + (remainder / 1000) + " mil V";
        }
        if (amount >= 1_000) return (amount / 1000) + " mil V";
        return amount + " V";
    }
    
    /**
     * Same split as formatAmountDe, using Croatian words. Every count of two or more millions uses
     * the same plural word.
     */
    private String formatAmountHr(long amount) {
        if (amount >= 1_000_000) {
            long millions = amount / 1_000_000;
            long remainder = amount % 1_000_000;
            if (remainder == 0) return millions == 1 ? "jedan milijun V" : millions + " milijuna V";
            return millions + " milijuna " + (remainder / 1000) + " tisuća V";
        }
        if (amount >= 1_000) return (amount / 1000) + " tisuća V";
        return amount + " V";
    }
    
    /**
     * Handles a chat message from a player talking to the seller.
     */
    public void handleChatMessage(ServerPlayer player, CountrySellerEntity seller, String message) {
        // Entry point for every chat line a player sends while talking to the seller. The outcome
        // depends on whether an amount is already pending for this UUID.
        UUID playerId = player.getUUID();
        // Trims and lowercases once, so the integer parse below and the yes/no string comparisons
        // in handleConfirmation both see normalised text; handleConfirmation does not normalise
        // again.
        String messageLower = message.toLowerCase().trim();
        String lang = getLanguage();
        
        // Check if player is confirming a purchase
        if (pendingConfirmations.containsKey(playerId)) {
            handleConfirmation(player, seller, messageLower);
            return;
        }
        
        // Try to parse as number (chunk amount)
        try {
            // parseInt accepts an optional sign, so "+5" becomes 5 and "-3" reaches the branch
            // below. Words, decimals and values outside the int range throw, which ends in
            // showOffers.
            int chunkAmount = Integer.parseInt(messageLower);
            
            // Zero or negative amounts get a spoken hint only. Nothing is stored, so the next
            // message is parsed as a fresh amount.
            if (chunkAmount <= 0) {
                String ttsText;
                switch (lang) {
                    case "en" -> ttsText = "You need to buy at least one chunk!";
                    case "fr" -> ttsText = "Tu dois acheter au moins un chunk!";
                    case "es" -> ttsText = "Tienes que comprar al menos un chunk!";
                    case "hr" -> ttsText = "Moraš kupiti barem jedan chunk!";
                    default -> ttsText = "Du musst mindestens einen Chunk kaufen!";
                }
                seller.speakWithTTS(player, ttsText);
                return;
            }
            
            // The upper bound equals the largest package and the numberRange(1, 50) question
            // registered in showOffers. First-time buyers may also enter amounts other than 25;
            // those are priced by the normal rules.
            if (chunkAmount > 50) {
                String ttsText;
                switch (lang) {
                    case "en" -> ttsText = "Maximum 50 chunks per purchase, my friend!";
                    case "fr" -> ttsText = "Maximum 50 chunks par achat, mon ami!";
                    case "es" -> ttsText = "Máximo 50 chunks por compra, amigo!";
                    case "hr" -> ttsText = "Maksimalno 50 chunkova po kupnji, prijatelju!";
                    default -> ttsText = "Maximal 50 Chunks pro Kauf, mein Freund!";
                }
                seller.speakWithTTS(player, ttsText);
                return;
            }
            
            // Examples: 7 chunks give 700,000, 10 give 910,000, and 25 for a first-time buyer give
            // 750,000.
            long price = calculatePrice(playerId, chunkAmount);
            long balance = OnlineSafeCurrencyV39.getBalance(player);
            
            // An early check so that no confirmation is asked for when the player clearly cannot
            // pay. Example: a price of 475,000 and a balance of 400,000 leave 75,000 missing,
            // spoken in English as "75 thousand V".
            if (balance < price) {
                long missing = price - balance;
                String ttsText;
                switch (lang) {
                    case "en" -> ttsText = String.format("Hmm, you don't have enough money. You need %s more.", formatAmountSpoken(missing));
                    case "fr" -> ttsText = String.format("Hmm, tu n'as pas assez d'argent. Il te manque encore %s.", formatAmountSpoken(missing));
                    case "es" -> ttsText = String.format("Hmm, no tienes suficiente dinero. Te faltan %s.", formatAmountSpoken(missing));
                    case "hr" -> ttsText = String.format("Hmm, nemaš dovoljno novca. Nedostaje ti još %s.", formatAmountSpoken(missing));
                    default -> ttsText = String.format("Hmm, du hast nicht genug Geld. Dir fehlen noch %s.", formatAmountSpoken(missing));
                }
                seller.speakWithTTS(player, ttsText);
                seller.sendTranslatedMessage(player, "countryseller.chat.not_enough_money",
                    OnlineSafeCurrencyV39.format(price), OnlineSafeCurrencyV39.format(missing));
                return;
            }
            
            // Ask for confirmation
            pendingConfirmations.put(playerId, chunkAmount);
            ConversationModeManager.getInstance().registerOpenQuestion(playerId, OpenQuestion.yesNo());
            
            // Uses the same first-time and package rules as calculatePrice, so the spoken
            // percentage belongs to the price just quoted. A value of 0 selects the plain wording
            // below.
            int discount = getDiscountPercent(playerId, chunkAmount);
            String ttsText;
            if (discount > 0) {
                switch (lang) {
                    case "en" -> ttsText = String.format("Excellent choice! %d chunks for %s. That's %d percent discount! Do you agree? Say yes or no.", chunkAmount, formatAmountSpoken(price), discount);
                    case "fr" -> ttsText = String.format("Excellent choix! %d chunks pour %s. C'est %d pour cent de réduction! Tu es d'accord? Dis oui ou non.", chunkAmount, formatAmountSpoken(price), discount);
                    case "es" -> ttsText = String.format("Excelente elección! %d chunks por %s. Eso es %d por ciento de descuento! Estás de acuerdo? Di sí o no.", chunkAmount, formatAmountSpoken(price), discount);
                    case "hr" -> ttsText = String.format("Odličan izbor! %d chunkova za %s. To je %d posto popusta! Slažeš se? Reci da ili ne.", chunkAmount, formatAmountSpoken(price), discount);
                    default -> ttsText = String.format("Ausgezeichnete Wahl! %d Chunks für %s. Das sind %d Prozent Rabatt! Bist du einverstanden? Sag ja oder nein.", chunkAmount, formatAmountSpoken(price), discount);
                }
            } else {
                switch (lang) {
                    case "en" -> ttsText = String.format("%d chunks would cost %s. Do you agree? Say yes or no.", chunkAmount, formatAmountSpoken(price));
                    case "fr" -> ttsText = String.format("%d chunks coûteraient %s. Tu es d'accord? Dis oui ou non.", chunkAmount, formatAmountSpoken(price));
                    case "es" -> ttsText = String.format("%d chunks costarían %s. Estás de acuerdo? Di sí o no.", chunkAmount, formatAmountSpoken(price));
                    case "hr" -> ttsText = String.format("%d chunkova bi koštalo %s. Slažeš se? Reci da ili ne.", chunkAmount, formatAmountSpoken(price));
                    default -> ttsText = String.format("%d Chunks würden %s kosten. Bist du einverstanden? Sag ja oder nein.", chunkAmount, formatAmountSpoken(price));
                }
            }
            seller.speakWithTTS(player, ttsText);
            // getDiscountInfo computes the same percentage again and turns it into a coloured chat
            // suffix, or an empty string when there is no discount.
            String discountInfo = getDiscountInfo(playerId, chunkAmount);
            seller.sendTranslatedMessage(player, "countryseller.chat.cost_confirm",
                OnlineSafeCurrencyV39.format(price), discountInfo);
            seller.sendTranslatedMessage(player, "countryseller.chat.yes_or_no");
            
        } catch (NumberFormatException e) {
            // Not a number - re-show offers in chat
            showOffers(player, seller);
        }
    }
    
    /**
     * Handle confirmation message (ja/yes/nein/no)
     */
    private void handleConfirmation(ServerPlayer player, CountrySellerEntity seller, String message) {
        UUID playerId = player.getUUID();
        // Read before any branch, so the amount stays available after the entry is removed on a
        // yes.
        Integer chunkAmount = pendingConfirmations.get(playerId);
        String lang = getLanguage();
        
        // Guards direct calls. When reached through handleChatMessage, the key is already known to
        // be present.
        if (chunkAmount == null) {
            return; // No pending confirmation
        }
        
        // Check for confirmation - support German, English, French, Spanish, Croatian
        if (message.equals("ja") || message.equals("yes") || message.equals("oui") || 
            message.equals("sí") || message.equals("si") || message.equals("da") ||
            message.equals("j") || message.equals("y") || message.equals("o") || message.equals("s") || message.equals("d")) {
            
            // Confirmed - open Country Selection Screen
            pendingConfirmations.remove(playerId);
            // The pending entry and open question are removed before the balance recheck. A player
            // who can no longer pay must start again by typing an amount.
            ConversationModeManager.getInstance().clearOpenQuestion(playerId);
            // The price is recomputed rather than stored, so it reflects the player's first-time
            // status at the moment of confirming.
            long price = calculatePrice(playerId, chunkAmount);
            long balance = OnlineSafeCurrencyV39.getBalance(player);
            
            // The balance may have dropped since the amount was accepted. This path sends no
            // packet and leaves no pending state. This method only reads the balance; the price
            // travels to the client in the packet.
            if (balance < price) {
                String ttsText;
                switch (lang) {
                    case "en" -> ttsText = "Oh no, you don't have enough money anymore!";
                    case "fr" -> ttsText = "Oh non, tu n'as plus assez d'argent!";
                    case "es" -> ttsText = "Oh no, ya no tienes suficiente dinero!";
                    case "hr" -> ttsText = "Oh ne, više nemaš dovoljno novca!";
                    default -> ttsText = "Oh nein, du hast nicht mehr genug Geld!";
                }
                seller.speakWithTTS(player, ttsText);
                return;
            }
            
            // Send packet to client to open Country Selection Screen
            boolean isFirstTime = OnlineSafeCurrencyV39.isFirstTimeCountrySeller(playerId);
            String ttsText;
            switch (lang) {
                case "en" -> ttsText = String.format("Perfect! Select your %d chunks on the map now. Good luck with your empire!", chunkAmount);
                case "fr" -> ttsText = String.format("Parfait! Sélectionne tes %d chunks sur la carte maintenant. Bonne chance avec ton empire!", chunkAmount);
                case "es" -> ttsText = String.format("Perfecto! Selecciona tus %d chunks en el mapa ahora. Buena suerte con tu imperio!", chunkAmount);
                case "hr" -> ttsText = String.format("Savršeno! Odaberi svojih %d chunkova na karti sada. Sretno s tvojim carstvom!", chunkAmount);
                default -> ttsText = String.format("Perfekt! Wähl jetzt deine %d Chunks auf der Karte aus. Viel Erfolg mit deinem Reich!", chunkAmount);
            }
            seller.speakWithTTS(player, ttsText);
            
            // Send network packet to open the GUI screen
            PacketDistributor.sendToPlayer(player, 
                new OpenCountrySellerScreenS2C(isFirstTime, chunkAmount, price));
            
        } else if (message.equals("nein") || message.equals("no") || message.equals("non") || message.equals("ne") || message.equals("n")) {
            // A refusal clears the pending amount and the open question, so the player's next
            // message is parsed as a new amount.
            pendingConfirmations.remove(playerId);
            ConversationModeManager.getInstance().clearOpenQuestion(playerId);
            String ttsText;
            switch (lang) {
                case "en" -> ttsText = "No problem! Come back when you're ready.";
                case "fr" -> ttsText = "Pas de problème! Reviens quand tu es prêt.";
                case "es" -> ttsText = "Sin problema! Vuelve cuando estés listo.";
                case "hr" -> ttsText = "Nema problema! Vrati se kad budeš spreman.";
                default -> ttsText = "Kein Problem! Komm wieder wenn du bereit bist.";
            }
            seller.speakWithTTS(player, ttsText);
        } else {
            // Unclear response - ask again naturally
            String ttsText;
            // Any other reply, such as "maybe" or a number, leaves the pending amount and open
            // question in place, so the player stays in the yes/no step.
            switch (lang) {
                case "en" -> ttsText = "Please answer with yes or no.";
                case "fr" -> ttsText = "Réponds s'il te plaît par oui ou non.";
                case "es" -> ttsText = "Por favor responde con sí o no.";
                case "hr" -> ttsText = "Molim odgovori s da ili ne.";
                default -> ttsText = "Bitte antworte mit ja oder nein.";
            }
            seller.speakWithTTS(player, ttsText);
        }
    }
    
    /**
     * Shows the offers in chat when player wants to buy.
     */
    public void showOffers(ServerPlayer player, CountrySellerEntity seller) {
        UUID playerId = player.getUUID();
        // Three branches. The first-time buyer branch wins even when the player has met the seller
        // before, and it does not add them to playersMetBefore. Once they are no longer a
        // first-time buyer, their next visit gets the welcome-back greeting.
        boolean isFirstTime = OnlineSafeCurrencyV39.isFirstTimeCountrySeller(playerId);
        boolean hasMetBefore = playersMetBefore.contains(playerId);
        String lang = getLanguage();
        // The display name is inserted into every spoken greeting below.
        String playerName = player.getName().getString();
        
        if (isFirstTime) {
            // =====================================================
            // FIRST TIME BUYERS
            // get a special one-time offer for 25 chunks
            // =====================================================
            String ttsText;
            switch (lang) {
                case "en" -> ttsText = String.format("Hey %s! I'm Franzesco. Ah, you've spoken with Albert, haven't you? I can make you an offer. %d chunks for %s! That's a one-time deal, just for you! Write %d in the chat if you want to accept. And when I ask if you agree, just answer with yes or no.", playerName, FIRST_TIME_CHUNKS, formatAmountSpoken(FIRST_TIME_PRICE), FIRST_TIME_CHUNKS);
                case "fr" -> ttsText = String.format("Salut %s! Je suis Franzesco. Ah, tu as parlé avec Albert, n'est-ce pas? Je peux te faire une offre. %d chunks pour %s! C'est une offre unique, rien que pour toi! Écris %d dans le chat si tu veux accepter. Et quand je te demande si tu es d'accord, réponds simplement par oui ou non.", playerName, FIRST_TIME_CHUNKS, formatAmountSpoken(FIRST_TIME_PRICE), FIRST_TIME_CHUNKS);
                case "es" -> ttsText = String.format("Hola %s! Soy Franzesco. Ah, has hablado con Albert, verdad? Puedo hacerte una oferta. %d chunks por %s! Es una oferta única, solo para ti! Escribe %d en el chat si quieres aceptar. Y cuando te pregunte si estás de acuerdo, responde simplemente con sí o no.", playerName, FIRST_TIME_CHUNKS, formatAmountSpoken(FIRST_TIME_PRICE), FIRST_TIME_CHUNKS);
                case "hr" -> ttsText = String.format("Hej %s! Ja sam Franzesco. Ah, razgovarao si s Albertom, zar ne? Mogu ti ponuditi nešto. %d chunkova za %s! To je jednokratna ponuda, samo za tebe! Napiši %d u chat ako želiš prihvatiti. I kad te pitam jesi li suglasan, jednostavno odgovori s da ili ne.", playerName, FIRST_TIME_CHUNKS, formatAmountSpoken(FIRST_TIME_PRICE), FIRST_TIME_CHUNKS);
                default -> ttsText = String.format("Hey %s! Ich bin Franzesco. Ah, du hast mit Albert gesprochen, oder? Ich kann dir ein Angebot machen. %d Chunks für %s! Das ist einmalig, nur für dich! Schreib %d in den Chat wenn du annehmen willst. Und wenn ich dich dann frage ob du einverstanden bist, antworte einfach mit ja oder nein.", playerName, FIRST_TIME_CHUNKS, formatAmountSpoken(FIRST_TIME_PRICE), FIRST_TIME_CHUNKS);
            }
            seller.speakWithTTS(player, ttsText);
            seller.sendMessageToPlayer(player, "");
            // FIRST_TIME_CHUNKS * BASE_CHUNK_PRICE is 2,500,000, shown as the normal price beside
            // the 750,000 offer. The multiplication is done in long because BASE_CHUNK_PRICE is
            // long.
            seller.sendTranslatedMessage(player, "countryseller.chat.first_time_deal", FIRST_TIME_CHUNKS, OnlineSafeCurrencyV39.format(FIRST_TIME_PRICE), OnlineSafeCurrencyV39.format(FIRST_TIME_CHUNKS * BASE_CHUNK_PRICE));
            seller.sendTranslatedMessage(player, "countryseller.chat.discount_70");
            seller.sendTranslatedMessage(player, "countryseller.chat.write_to_accept", FIRST_TIME_CHUNKS);
            
            // Register as number-only question
            ConversationModeManager.getInstance().registerOpenQuestion(playerId, OpenQuestion.number((long) FIRST_TIME_CHUNKS));
        } else if (!hasMetBefore) {
            // ========================================================
            // FIRST TIME TALKING but NOT first-time buyer
            // ========================================================
            playersMetBefore.add(playerId);
            // The player was added to playersMetBefore just above, so later calls take the shorter
            // returning-customer branch until reset empties the set.
            String ttsText;
            switch (lang) {
                case "en" -> ttsText = String.format("Welcome back, %s! Looking for more land? I have great discount packages for you. Just tell me how many chunks you want!", playerName);
                case "fr" -> ttsText = String.format("Content de te revoir, %s! Tu cherches plus de terrain? J'ai de super forfaits pour toi. Dis-moi combien de chunks tu veux!", playerName);
                case "es" -> ttsText = String.format("Bienvenido de vuelta, %s! Buscas más tierra? Tengo paquetes con descuento para ti. Dime cuántos chunks quieres!", playerName);
                case "hr" -> ttsText = String.format("Dobrodošao natrag, %s! Tražiš više zemlje? Imam odlične pakete s popustom za tebe. Reci mi koliko chunkova želiš!", playerName);
                default -> ttsText = String.format("Willkommen zurück, %s! Suchst du nach mehr Land? Ich hab tolle Rabatt-Pakete für dich. Sag mir einfach wie viele Chunks du willst!", playerName);
            }
            seller.speakWithTTS(player, ttsText);
            seller.sendMessageToPlayer(player, "");
            // The single-chunk line shows BASE_CHUNK_PRICE, the rate that calculatePrice uses for
            // any amount without a package.
            seller.sendTranslatedMessage(player, "countryseller.chat.single_chunk", OnlineSafeCurrencyV39.format(BASE_CHUNK_PRICE));
            seller.sendMessageToPlayer(player, "");
            seller.sendTranslatedMessage(player, "countryseller.chat.discount_packages");
            for (Map.Entry<Integer, Long> entry : DISCOUNT_PACKAGES.entrySet()) {
                int chunks = entry.getKey();
                long price = entry.getValue();
                long normalPrice = chunks * BASE_CHUNK_PRICE;
                // Example: for the 5-chunk package, 475,000 / 500,000 = 0.95, so (1 - 0.95) * 100
                // is about 5, and the int cast truncates it to 5.
                int discount = (int)((1.0 - (double)price / normalPrice) * 100);
                seller.sendTranslatedMessage(player, "countryseller.chat.package_line", chunks, OnlineSafeCurrencyV39.format(price), discount, OnlineSafeCurrencyV39.format(normalPrice));
            }
            seller.sendMessageToPlayer(player, "");
            seller.sendTranslatedMessage(player, "countryseller.chat.write_amount");
            
            // Register as number question (1-50)
            ConversationModeManager.getInstance().registerOpenQuestion(playerId, OpenQuestion.numberRange(1, 50));
        } else {
            // ========================================================
            // RETURNING CUSTOMER (greeted before) - show normal menu
            // ========================================================
            String ttsText;
            // Same price listing as the branch above, with a shorter greeting. playersMetBefore
            // lives only in memory, so after reset the player hears the longer greeting again.
            switch (lang) {
                case "en" -> ttsText = String.format("Ah, there you are again, %s! Need more chunks? Just tell me how many!", playerName);
                case "fr" -> ttsText = String.format("Ah, te revoilà, %s! Tu as besoin de plus de chunks? Dis-moi combien!", playerName);
                case "es" -> ttsText = String.format("Ah, aquí estás de nuevo, %s! Necesitas más chunks? Dime cuántos!", playerName);
                case "hr" -> ttsText = String.format("Ah, tu si opet, %s! Trebaš više chunkova? Reci mi koliko!", playerName);
                default -> ttsText = String.format("Ah, da bist du ja wieder, %s! Brauchst du mehr Chunks? Sag mir einfach wie viele!", playerName);
            }
            seller.speakWithTTS(player, ttsText);
            seller.sendMessageToPlayer(player, "");
            seller.sendTranslatedMessage(player, "countryseller.chat.single_chunk", OnlineSafeCurrencyV39.format(BASE_CHUNK_PRICE));
            seller.sendMessageToPlayer(player, "");
            seller.sendTranslatedMessage(player, "countryseller.chat.discount_packages");
            for (Map.Entry<Integer, Long> entry : DISCOUNT_PACKAGES.entrySet()) {
                int chunks = entry.getKey();
                long price = entry.getValue();
                long normalPrice = chunks * BASE_CHUNK_PRICE;
                // The same percentage formula as getDiscountPercent, so the listed discount
                // matches what is spoken when the player picks that package.
                int discount = (int)((1.0 - (double)price / normalPrice) * 100);
                seller.sendTranslatedMessage(player, "countryseller.chat.package_line", chunks, OnlineSafeCurrencyV39.format(price), discount, OnlineSafeCurrencyV39.format(normalPrice));
            }
            seller.sendMessageToPlayer(player, "");
            seller.sendTranslatedMessage(player, "countryseller.chat.write_amount");
            
            // Register as number question (1-50)
            ConversationModeManager.getInstance().registerOpenQuestion(playerId, OpenQuestion.numberRange(1, 50));
        }
    }
    
    /**
     * Calculate the price for a given chunk amount.
     */
    private long calculatePrice(UUID playerId, int chunkAmount) {
        // Reads the first-time flag on every call rather than caching it, so the price follows the
        // current status from the currency class.
        boolean isFirstTime = OnlineSafeCurrencyV39.isFirstTimeCountrySeller(playerId);
        
        // First time special price (only for 25 chunks)
        if (isFirstTime && chunkAmount == FIRST_TIME_CHUNKS) {
            // Checked before the packages so the first-time rule takes priority. With the current
            // keys, 25 is not a package anyway.
            return FIRST_TIME_PRICE;
        }
        
        // Check discount packages
        if (DISCOUNT_PACKAGES.containsKey(chunkAmount)) {
            // An exact key match is needed; 11 chunks do not use the 10-chunk price and cost
            // 1,100,000.
            return DISCOUNT_PACKAGES.get(chunkAmount);
        }
        
        // Regular price
        return chunkAmount * BASE_CHUNK_PRICE;
    }
    
    /**
     * Get the discount percentage for display.
     */
    private int getDiscountPercent(UUID playerId, int chunkAmount) {
        // Follows the same order as calculatePrice, so the percentage always describes the price
        // that calculatePrice returns for the same inputs.
        boolean isFirstTime = OnlineSafeCurrencyV39.isFirstTimeCountrySeller(playerId);
        
        // First time discount
        if (isFirstTime && chunkAmount == FIRST_TIME_CHUNKS) {
            // A fixed value rather than one computed from FIRST_TIME_PRICE. At the current
            // constants, 750,000 out of 2,500,000 works out to the same 70.
            return 70;
        }
        
        // Package discount
        if (DISCOUNT_PACKAGES.containsKey(chunkAmount)) {
            long price = DISCOUNT_PACKAGES.get(chunkAmount);
            long normalPrice = chunkAmount * BASE_CHUNK_PRICE;
            // Example: 50 chunks give 4,200,000 / 5,000,000 = 0.84, so (1 - 0.84) * 100 is about
            // 16, truncated to 16.
            return (int)((1.0 - (double)price / normalPrice) * 100);
        }
        
        // Ordinary amounts, for example 7, report 0. handleChatMessage then uses the wording
        // without a discount and getDiscountInfo returns an empty string.
        return 0;
    }
    
    /**
     * Get discount info string for cost display.
     */
    private String getDiscountInfo(UUID playerId, int chunkAmount) {
        int discount = getDiscountPercent(playerId, chunkAmount);
        // The § sequences are Minecraft formatting codes: §a switches to green and §l to bold
        // around the percentage.
        return discount > 0 ? " §a(§l" + discount + "% DISCOUNT§a!)" : "";
    }
    
    /**
     * Clears a pending confirmation (e.g., if player leaves).
     */
    public void clearPendingConfirmation(UUID playerId) {
        // Removes only this player's pending amount and open question. Their playersMetBefore
        // entry is kept, so they will not get the longer greeting again.
        pendingConfirmations.remove(playerId);
        ConversationModeManager.getInstance().clearOpenQuestion(playerId);
    }
    
    /**
     * Resets the manager for a new world/server restart.
     */
    public void reset() {
        // Empties both collections for all players. Open questions already registered with
        // ConversationModeManager are not cleared here.
        pendingConfirmations.clear();
        playersMetBefore.clear();
        // The log line is written after both collections have been emptied.
        LOGGER.info("[CountrySeller] Chat state has been reset for new world.");
    }
}
