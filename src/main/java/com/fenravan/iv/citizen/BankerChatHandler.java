/*
 * Runs a player's banking conversation with a banker NPC: processMessage routes each chat message
 * to a robbery demand, a pending confirmation, a balance reply, a deposit or withdrawal request,
 * or an Ollama chat turn, and the replies are spoken through CitizenSpeechSystem. Per-player state
 * lives in three concurrent maps keyed by player UUID: the active banker id, the chat history and
 * the pending transaction. startSession fills the first two, and endSession clears all three
 * together with the open question in ConversationModeManager. Deposits and withdrawals run only
 * after a PendingTransaction has been stored and the player answers yes. Async results from the
 * backend and the model are passed back to the server thread with server.execute before they speak
 * or change state.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.character.CharacterPersonality;
import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.OpenQuestion;
import com.fenravan.iv.crime.RobberyDemandMatcher;
import com.fenravan.iv.crime.RobberyManager;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.BankerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages chat sessions between players and bankers.
 * Handles deposit/withdrawal requests and general banking conversations.
 *
 * When a player right-clicks a Banker NPC, this handler:
 * 1. Creates a chat session with context about the banker's personality
 * 2. Processes messages through Ollama
 * 3. Handles deposit/withdrawal requests by validating with the Banker
 * 4. Responds with the banker's TTS voice
 */
public class BankerChatHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BankerChatHandler.class);

    /**
     * Shared handler that getInstance creates. The sessions of every player live in this one
     * object's maps.
     */
    private static BankerChatHandler instance;

    // Active sessions: playerId -> bankerId
    private final Map<UUID, Integer> activeSessions = new ConcurrentHashMap<>();

    // Conversation histories: playerId -> conversation messages
    private final Map<UUID, List<OllamaClient.ConversationMessage>> conversationHistories = new ConcurrentHashMap<>();

    // Session timeout (5 minutes)
    private static final long SESSION_TIMEOUT = 6000; // 5 minutes in ticks

    // Pattern for deposit/withdrawal detection
    private static final Pattern DEPOSIT_PATTERN = Pattern.compile(
        "(?i)(einzahlen?|einlagern?|deposit|store|einlage|speichern?)\\s*(?:von\\s*)?(?:mir\\s*)?(\\d+[\\d.,]*\\s*(?:(?:k|m|tausend|million)(?!\\p{L}))?)?",
        Pattern.UNICODE_CASE);

    /**
     * Like the deposit pattern, group 1 is the keyword and group 2 is an optional amount that must
     * follow right after whitespace and an optional "von". The (?!\p{L}) lookahead stops a suffix
     * letter from being the start of a word: "withdraw 5 million" captures "5 million", while
     * "withdraw 5 months" captures only "5 ".
     */
    private static final Pattern WITHDRAW_PATTERN = Pattern.compile(
        "(?i)(abheben?|auszahlen?|withdraw|take out|abholen?)\\s*(?:von\\s*)?(\\d+[\\d.,]*\\s*(?:(?:k|m|tausend|million)(?!\\p{L}))?)?",
        Pattern.UNICODE_CASE);

    private static final Pattern BALANCE_PATTERN = Pattern.compile(
        "(?i)(kontostand|balance|guthaben|wie ?viel|wieviel|how much|saldo)",
        Pattern.UNICODE_CASE);

    // Pattern to extract amount from text
    private static final Pattern AMOUNT_PATTERN = Pattern.compile(
        "(\\d+[\\d.,]*)\\s*(?:(k|m|tausend|million|v)(?!\\p{L}))?",
        Pattern.CASE_INSENSITIVE);

    // Confirmation patterns
    private static final Pattern YES_PATTERN = Pattern.compile(
        "(?i)^\\s*(ja|yes|ok|okay|gut|sure|sicher|mach|bitte|genau|richtig|stimmt|klar|gerne|natuerlich)\\s*$");

    /**
     * Like YES_PATTERN, this is anchored to the whole message, so only a single listed word
     * counts, surrounding spaces allowed. "no thanks" is neither yes nor no.
     */
    private static final Pattern NO_PATTERN = Pattern.compile(
        "(?i)^\\s*(nein|no|nicht|stop|abbruch|cancel|abbrechen)\\s*$");

    // Pending transaction confirmations
    private final Map<UUID, PendingTransaction> pendingTransactions = new ConcurrentHashMap<>();

    // Ollama client
    private final OllamaClient ollamaClient;

    private BankerChatHandler() {
        // Fetched once. Every general-conversation turn goes through this client.
        this.ollamaClient = OllamaClient.getInstance();
    }

    /**
     * Creates the handler on the first call and returns the same object afterwards.
     */
    public static BankerChatHandler getInstance() {
        if (instance == null) {
            instance = new BankerChatHandler();
        }
        return instance;
    }

    /**
     * Start a chat session with a Banker
     */
    public void startSession(ServerPlayer player, BankerEntity banker) {
        UUID playerId = player.getUUID();
        // Records the banker entity id for this player. Starting again replaces an earlier banker,
        // and the put below replaces the earlier history.
        activeSessions.put(playerId, banker.getId());

        // Initialize conversation with system prompt including character profile
        List<OllamaClient.ConversationMessage> history = new ArrayList<>();

        // Get character personality and generate system prompt
        CharacterPersonality personality = banker.getPersonality();
        // The prompt language follows the global speech setting at session start. A later language
        // switch does not rewrite this system message.
        String language = CitizenSpeechSystem.isGerman() ? "de" : "en";
        String systemPrompt = personality.generateSystemPrompt(
            banker.getBankerName(),
            banker.getRankName(),
            language
        );

        // Both balances are read once here and built into the system message, so the model sees
        // the figures from the start of the session, not those after later transactions.
        long cashBalance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
        long bankBalance = banker.getPlayerBankBalance(player);

        // Add context about the customer
        String context;
        if (CitizenSpeechSystem.isGerman()) {
            context = "\nKundeninformation:\n" +
                      "- Bargeld bei sich: " + OnlineSafeCurrencyV39.format(cashBalance) + "\n" +
                      "- Kontostand: " + OnlineSafeCurrencyV39.format(bankBalance) + "\n" +
                      "Bei Transaktionsanfragen: Frage nach Bestaetigung wenn der Betrag nicht klar ist.";
        } else {
            context = "\nCustomer Information:\n" +
                      "- Cash on hand: " + OnlineSafeCurrencyV39.format(cashBalance) + "\n" +
                      "- Bank balance: " + OnlineSafeCurrencyV39.format(bankBalance) + "\n" +
                      "For transactions: Ask for confirmation if the amount is unclear.";
        }

        // The system message sits at index 0. The history trimming in handleGeneralConversation
        // removes index 1 so that this entry stays.
        history.add(new OllamaClient.ConversationMessage("system", systemPrompt + context));
        conversationHistories.put(playerId, history);

        LOGGER.info("[BankerChat] Started session for player {} with banker {}",
            player.getName().getString(), banker.getBankerName());
    }

    /**
     * End a chat session
     */
    public void endSession(UUID playerId) {
        // Clears every per-player map and the open question at once, so a later message starts a
        // fresh session with a new system prompt and no leftover confirmation.
        activeSessions.remove(playerId);
        conversationHistories.remove(playerId);
        pendingTransactions.remove(playerId);
        com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
            .clearOpenQuestion(playerId);
        LOGGER.debug("[BankerChat] Ended session for player {}", playerId);
    }

    /**
     * Process a message from the player to the Banker
     */
    public void processMessage(ServerPlayer player, BankerEntity banker, String message) {
        UUID playerId = player.getUUID();

        // Ensure session exists
        if (!activeSessions.containsKey(playerId)) {
            // Only the presence of a session is checked, not which banker it names. A player who
            // already has a session keeps the history and system prompt built for that earlier
            // banker.
            startSession(player, banker);
        }

        LOGGER.info("[BankerChat] Player {} says: '{}'", player.getName().getString(), message);

        // Check if player demanding money while robbing
        if (banker.getHeldUpBy() != null && banker.getHeldUpBy().equals(player.getUUID())) {
            // Robbery demands come first, but only while this banker is held up by this same
            // player. A message that does not match the demand falls through to normal banking.
            if (RobberyDemandMatcher.matches(message, player)) {
                banker.startRobbery(player);
                // Tell RobberyManager the money has been demanded
                com.fenravan.iv.crime.RobberyManager.getInstance().onPlayerDemandMoney(player);
                return;
            }
        }

        // Check if we have a pending transaction awaiting confirmation
        PendingTransaction pending = pendingTransactions.get(playerId);
        // While a transaction waits for a confirmation or an amount, every message is read as an
        // answer to it. Balance and transaction keywords are not checked, and any number in the
        // message becomes the pending amount.
        if (pending != null) {
            handlePendingTransaction(player, banker, message, pending);
            return;
        }

        // Check for balance inquiry
        if (BALANCE_PATTERN.matcher(message).find()) {
            handleBalanceInquiry(player, banker);
            return;
        }

        // Check for deposit request
        Matcher depositMatcher = DEPOSIT_PATTERN.matcher(message);
        if (depositMatcher.find()) {
            // Group 2 is null when no amount directly follows the keyword. The handler then scans
            // the whole message for a number.
            String amountStr = depositMatcher.group(2);
            handleDepositRequest(player, banker, message, amountStr);
            return;
        }

        // Check for withdrawal request
        Matcher withdrawMatcher = WITHDRAW_PATTERN.matcher(message);
        if (withdrawMatcher.find()) {
            String amountStr = withdrawMatcher.group(2);
            handleWithdrawalRequest(player, banker, message, amountStr);
            return;
        }

        // General conversation - use Ollama
        handleGeneralConversation(player, banker, message);
    }

    /**
     * Handle pending transaction confirmation
     */
    private void handlePendingTransaction(ServerPlayer player, BankerEntity banker,
                                          String message, PendingTransaction pending) {
        UUID playerId = player.getUUID();

        // YES_PATTERN is anchored, so "ja" counts but "ja bitte" does not. Such a message falls to
        // the amount branch below and, having no number, gets the yes/no reminder.
        if (YES_PATTERN.matcher(message).find()) {
            // Confirmed - execute transaction
            pendingTransactions.remove(playerId);
            // The pending entry was removed just above, and the open question is now cleared too,
            // both before the transaction starts. A second "yes" sent while an online call is
            // still running finds no pending entry and is handled as a fresh message.
            com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
                .clearOpenQuestion(playerId);

            // In online mode the banker first announces the check, and the async deposit or
            // withdrawal then decides the outcome. The future completes off the server thread, so
            // the result is posted back with server.execute before it is spoken.
            boolean onlineMode = OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel());
            if (onlineMode) {
                String waiting = CitizenSpeechSystem.isGerman()
                    ? "Ich pruefe die Online-Transaktion beim Backend. Einen Moment bitte."
                    : "I am verifying the online transaction with the backend. One moment, please.";
                CitizenSpeechSystem.speak(banker, banker.getBankerName(), waiting,
                    banker.getPersonality().getPreferredVoice(), player);

                CompletableFuture<Boolean> resultFuture = pending.isDeposit
                    ? banker.processDepositAsync(player, pending.amount)
                    : banker.processWithdrawalAsync(player, pending.amount);

                resultFuture.whenComplete((success, error) -> player.server.execute(() -> {
                    // An exception, a null result or false all count as failure. The failure
                    // sentence is the same as in offline mode.
                    boolean ok = error == null && Boolean.TRUE.equals(success);
                    if (!ok) {
                        LOGGER.info("[BankerChat] Online transaction failed for player {}", player.getName().getString());
                    }
                    speakTransactionResult(player, banker, pending, ok);
                }));
                return;
            }

            // Offline, the banker call returns at once, and its boolean picks the success or
            // failure sentence.
            boolean success = pending.isDeposit
                ? banker.processDeposit(player, pending.amount)
                : banker.processWithdrawal(player, pending.amount);

            if (!success) {
                LOGGER.info("[BankerChat] Transaction failed for player {}", player.getName().getString());
            }

            speakTransactionResult(player, banker, pending, success);

        } else if (NO_PATTERN.matcher(message).find()) {
            // Cancelled
            pendingTransactions.remove(playerId);
            com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
                .clearOpenQuestion(playerId);

            // Cancelling drops the pending entry and its open question and confirms aloud. No
            // banker call is made.
            String response = CitizenSpeechSystem.isGerman()
                ? "Alles klar, die Transaktion wurde abgebrochen. Kann ich sonst etwas fuer Sie tun?"
                : "Understood, the transaction has been cancelled. Is there anything else I can help with?";
            CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
                banker.getPersonality().getPreferredVoice(), player);
        } else {
            // Check if they specified a different amount
            Long newAmount = parseAmount(message);
            // Any other reply is scanned for a number, and a positive one replaces the pending
            // amount and restarts the confirmation. This is also how an entry waiting for an
            // amount (amount 0) is filled: after "How much would you like to deposit?", the reply
            // "2k" sets the amount to 2000 and asks for confirmation.
            if (newAmount != null && newAmount > 0) {
                // New amount - ask for confirmation again
                pending.amount = newAmount;
                askForConfirmation(player, banker, pending);
            } else {
                // Unclear - ask for yes/no
                String response = CitizenSpeechSystem.isGerman()
                    ? "Bitte antworten Sie mit 'Ja' zum Bestaetigen oder 'Nein' zum Abbrechen."
                    : "Please respond with 'Yes' to confirm or 'No' to cancel.";
                // The reply was neither yes, no nor a number. The pending entry stays unchanged
                // and only the reminder is spoken.
                CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
                    banker.getPersonality().getPreferredVoice(), player);
            }
        }
    }

    /**
     * Picks one of eight fixed sentences by language, direction and outcome. Only the success
     * sentences include the formatted amount.
     */
    private void speakTransactionResult(ServerPlayer player, BankerEntity banker,
                                        PendingTransaction pending, boolean success) {
        String response;
        if (CitizenSpeechSystem.isGerman()) {
            if (success) {
                response = pending.isDeposit
                    ? "Die Einzahlung ueber " + OnlineSafeCurrencyV39.format(pending.amount) + " wurde gebucht."
                    : "Die Auszahlung ueber " + OnlineSafeCurrencyV39.format(pending.amount) + " wurde gebucht.";
            } else {
                response = pending.isDeposit
                    ? "Die Einzahlung konnte nicht gebucht werden. Bitte pruefen Sie Guthaben und Online-Verbindung."
                    : "Die Auszahlung konnte nicht gebucht werden. Bitte pruefen Sie Kontostand und Online-Verbindung.";
            }
        } else {
            if (success) {
                response = pending.isDeposit
                    ? "The deposit of " + OnlineSafeCurrencyV39.format(pending.amount) + " has been booked."
                    : "The withdrawal of " + OnlineSafeCurrencyV39.format(pending.amount) + " has been booked.";
            } else {
                response = pending.isDeposit
                    ? "The deposit could not be booked. Please check your balance and online connection."
                    : "The withdrawal could not be booked. Please check your bank balance and online connection.";
            }
        }
        CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
            banker.getPersonality().getPreferredVoice(), player);
    }

    /**
     * Handle balance inquiry
     */
    private void handleBalanceInquiry(ServerPlayer player, BankerEntity banker) {
        // Cash is read synchronously from the currency store, while the bank balance comes from
        // the banker's async lookup. The reply is built on the server thread once the lookup
        // finishes.
        long cashBalance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
        banker.getPlayerBankBalanceAsync(player).whenComplete((bankBalance, error) -> player.server.execute(() -> {
            // A failed or null lookup is reported as a balance of 0, not as an error.
            long resolvedBankBalance = error == null && bankBalance != null ? bankBalance : 0L;
            String response;
            if (CitizenSpeechSystem.isGerman()) {
                response = "Ihr Kontostand betraegt " + OnlineSafeCurrencyV39.format(resolvedBankBalance) +
                           ". Sie haben ausserdem " + OnlineSafeCurrencyV39.format(cashBalance) + " Bargeld dabei.";
            } else {
                response = "Your account balance is " + OnlineSafeCurrencyV39.format(resolvedBankBalance) +
                           ". You also have " + OnlineSafeCurrencyV39.format(cashBalance) + " cash on hand.";
            }
            CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
                banker.getPersonality().getPreferredVoice(), player);
        }));
    }

    /**
     * Handle deposit request
     */
    private void handleDepositRequest(ServerPlayer player, BankerEntity banker,
                                      String message, String amountStr) {
        // Parses the captured group first and falls back to the whole message. For example,
        // "deposit please 500" leaves group 2 null because "please" sits between the keyword and
        // the digits, so the whole message is scanned and 500 is found.
        Long amount = parseAmount(amountStr != null ? amountStr : message);

        if (amount != null && amount > 0) {
            // Have an amount - ask for confirmation
            PendingTransaction pending = new PendingTransaction(true, amount, false);
            // Stored before asking, so the player's next message goes to handlePendingTransaction.
            pendingTransactions.put(player.getUUID(), pending);
            askForConfirmation(player, banker, pending);
        } else {
            // No amount specified - ask how much
            long cashBalance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
            String response;
            // With no usable amount (none found, or 0), the banker asks how much and quotes the
            // cash the player carries.
            if (CitizenSpeechSystem.isGerman()) {
                response = "Wie viel moechten Sie einzahlen? Sie haben " +
                           OnlineSafeCurrencyV39.format(cashBalance) + " Bargeld dabei.";
            } else {
                response = "How much would you like to deposit? You have " +
                           OnlineSafeCurrencyV39.format(cashBalance) + " cash on hand.";
            }
            CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
                banker.getPersonality().getPreferredVoice(), player);

            // Mark as awaiting amount
            pendingTransactions.put(player.getUUID(),
                new PendingTransaction(true, 0, true));
            // An open number question from 1 to Long.MAX_VALUE is registered next to the amount-0
            // entry, so the next reply is expected to be a number.
            com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
                .registerOpenQuestion(player.getUUID(), OpenQuestion.numberRange(1, Long.MAX_VALUE));
        }
    }

    /**
     * Handle withdrawal request
     */
    private void handleWithdrawalRequest(ServerPlayer player, BankerEntity banker,
                                         String message, String amountStr) {
        // Same flow as handleDepositRequest, except that the no-amount prompt quotes the bank
        // balance, read synchronously, instead of the cash on hand.
        Long amount = parseAmount(amountStr != null ? amountStr : message);

        if (amount != null && amount > 0) {
            // Have an amount - ask for confirmation
            PendingTransaction pending = new PendingTransaction(false, amount, false);
            pendingTransactions.put(player.getUUID(), pending);
            askForConfirmation(player, banker, pending);
        } else {
            // No amount specified - ask how much
            long bankBalance = banker.getPlayerBankBalance(player);
            String response;
            if (CitizenSpeechSystem.isGerman()) {
                response = "Wie viel moechten Sie abheben? Ihr Kontostand betraegt " +
                           OnlineSafeCurrencyV39.format(bankBalance) + ".";
            } else {
                response = "How much would you like to withdraw? Your balance is " +
                           OnlineSafeCurrencyV39.format(bankBalance) + ".";
            }
            CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
                banker.getPersonality().getPreferredVoice(), player);

            // Mark as awaiting amount
            pendingTransactions.put(player.getUUID(),
                new PendingTransaction(false, 0, true));
            com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
                .registerOpenQuestion(player.getUUID(), OpenQuestion.numberRange(1, Long.MAX_VALUE));
        }
    }

    /**
     * Ask for transaction confirmation
     */
    private void askForConfirmation(ServerPlayer player, BankerEntity banker,
                                    PendingTransaction pending) {
        // Registers a yes/no open question before speaking. Each caller stores or updates the
        // pending entry itself.
        com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
            .registerOpenQuestion(player.getUUID(), OpenQuestion.yesNo());

        String response;
        if (CitizenSpeechSystem.isGerman()) {
            if (pending.isDeposit) {
                response = "Sie moechten " + OnlineSafeCurrencyV39.format(pending.amount) +
                           " einzahlen. Ist das korrekt?";
            } else {
                response = "Sie moechten " + OnlineSafeCurrencyV39.format(pending.amount) +
                           " abheben. Ist das korrekt?";
            }
        } else {
            if (pending.isDeposit) {
                response = "You want to deposit " + OnlineSafeCurrencyV39.format(pending.amount) +
                           ". Is that correct?";
            } else {
                response = "You want to withdraw " + OnlineSafeCurrencyV39.format(pending.amount) +
                           ". Is that correct?";
            }
        }
        CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
            banker.getPersonality().getPreferredVoice(), player);
    }

    /**
     * Handle general conversation using Ollama
     */
    private void handleGeneralConversation(ServerPlayer player, BankerEntity banker, String message) {
        UUID playerId = player.getUUID();
        // This list is also used by the async callback below, which appends the assistant reply on
        // the server thread.
        List<OllamaClient.ConversationMessage> history = conversationHistories.computeIfAbsent(
            playerId, k -> new ArrayList<>());

        // Add user message to history
        history.add(new OllamaClient.ConversationMessage("user", message));

        // Trim history if too long (keep system + last 20 messages)
        while (history.size() > 21) {
            // Index 0 holds the system prompt, so removing index 1 drops the oldest message. With
            // a cap of 21, the list keeps the system prompt plus the 20 latest messages: a
            // 22-entry list loses its second entry.
            history.remove(1); // Remove oldest non-system message
        }

        // Send to Ollama
        String language = CitizenSpeechSystem.isGerman() ? "de" : "en";

        // The callback hands its work back to the server thread before it changes the history list
        // and pendingTransactions.
        ollamaClient.chat(banker.getBankerName(), message, history, "banker")
            .thenAccept(reply -> player.server.execute(() -> {
                String response = reply;
                // A null or empty reply is replaced by a fixed prompt about deposits and
                // withdrawals. That fallback is then stored in history and scanned for amounts
                // like any model reply.
                if (response == null || response.isEmpty()) {
                    response = CitizenSpeechSystem.isGerman()
                        ? "Entschuldigung, ich habe Sie nicht verstanden. Kann ich Ihnen bei einer Einzahlung oder Auszahlung helfen?"
                        : "Sorry, I didn't understand. Can I help you with a deposit or withdrawal?";
                }

                // Check if response mentions a monetary amount for potential quick action
                Long parsedAmount = parseAmount(response);
                // Any number in the model's reply together with a deposit or withdraw keyword
                // creates a pending transaction and asks the player to confirm it, so the player's
                // next message is read as the answer. A match on both keywords counts as a
                // deposit.
                PendingTransaction detected = null;
                if (parsedAmount != null && parsedAmount > 0) {
                    // Check if it seems like a deposit or withdrawal intent from banker's confirmation
                    boolean isDeposit = response.toLowerCase().contains("einzahl") ||
                                       response.toLowerCase().contains("deposit");
                    boolean isWithdraw = response.toLowerCase().contains("abheb") ||
                                        response.toLowerCase().contains("auszahl") ||
                                        response.toLowerCase().contains("withdraw");

                    if (isDeposit || isWithdraw) {
                        // This might be a confirmation from the banker
                        detected = new PendingTransaction(isDeposit, parsedAmount, false);
                        pendingTransactions.put(playerId, detected);
                    }
                }

                // Add response to history
                history.add(new OllamaClient.ConversationMessage("assistant", response));

                // Speak the response
                CitizenSpeechSystem.speak(banker, banker.getBankerName(), response,
                    banker.getPersonality().getPreferredVoice(), player);

                LOGGER.debug("[BankerChat] Banker {} responds: '{}'", banker.getBankerName(), response);

                // The confirmation question is spoken after the model's own reply, so the player
                // hears both before answering.
                if (detected != null) {
                    askForConfirmation(player, banker, detected);
                }
            }))
            .exceptionally(ex -> {
                // Handles a failed chat call. The fallback sentence is posted to the server
                // thread, because this handler may run on another thread.
                LOGGER.error("[BankerChat] Ollama error: {}", ex.getMessage());

                String errorResponse = CitizenSpeechSystem.isGerman()
                    ? "Entschuldigung, einen Moment bitte. Wie kann ich Ihnen helfen?"
                    : "Sorry, one moment please. How can I help you?";

                player.server.execute(() -> CitizenSpeechSystem.speak(banker, banker.getBankerName(), errorResponse,
                    banker.getPersonality().getPreferredVoice(), player));
                return null;
            });
    }

    /**
     * Parse amount from text (handles k, M, tausend notation)
     */
    private Long parseAmount(String text) {
        // Returns null for null or empty text, for text with no digits, and for digit strings too
        // long for a long. Otherwise it returns the first number in the text with its separators
        // removed.
        if (text == null || text.isEmpty()) return null;

        Matcher matcher = AMOUNT_PATTERN.matcher(text);
        if (matcher.find()) {
            try {
                // Remove thousand separators and parse
                String numStr = matcher.group(1).replace(".", "").replace(",", "");
                // The last '.' or ',' decides how many digits count as a fraction. "1.5" has sep 1
                // and fractionDigits 1, while "1.000" has fractionDigits 3.
                int sep = Math.max(matcher.group(1).lastIndexOf('.'), matcher.group(1).lastIndexOf(','));
                int fractionDigits = sep >= 0 ? matcher.group(1).length() - sep - 1 : 0;
                long amount = Long.parseLong(numStr);

                // Handle multipliers
                String suffix = matcher.group(2);
                // Without a suffix, separators are always treated as thousands marks: "1.5" parses
                // as 15 and "1.000" as 1000.
                if (suffix != null) {
                    // The pattern is case-insensitive, so "K" or "M" match and are lowercased here
                    // before the comparisons.
                    suffix = suffix.toLowerCase();
                    if (suffix.equals("k") || suffix.equals("tausend")) {
                        amount *= 1000;
                    } else if (suffix.equals("m") || suffix.equals("million")) {
                        amount *= 1000000;
                    }
                    // With a multiplier, a last separator followed by one or two digits is a decimal point.
                    if (!suffix.equals("v") && (fractionDigits == 1 || fractionDigits == 2)) {
                        // Examples: "1.5k" gives 15 × 1000 = 15000, then divided by 10 gives 1500.
                        // "2,50m" gives 250 × 1000000 divided by 100 = 2500000. "1.000k" has three
                        // fraction digits and stays at 1000000. A "v" suffix skips both scaling
                        // steps.
                        amount /= fractionDigits == 1 ? 10 : 100;
                    }
                }

                return amount;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ================= Session Helpers =================

    public boolean hasActiveSession(UUID playerId) {
        return activeSessions.containsKey(playerId);
    }

    /**
     * Returns the banker entity id, or null when the player has no session.
     */
    public Integer getActiveBankerId(UUID playerId) {
        return activeSessions.get(playerId);
    }

    // ================= Inner Classes =================

    private static class PendingTransaction {
        /**
         * Mutable: handlePendingTransaction overwrites amount in place when the player names a new
         * figure.
         */
        boolean isDeposit;
        long amount;
        /**
         * True, with amount 0, when the banker has asked how much and is waiting for a number.
         */
        boolean awaitingAmount;

        PendingTransaction(boolean isDeposit, long amount, boolean awaitingAmount) {
            this.isDeposit = isDeposit;
            this.amount = amount;
            this.awaitingAmount = awaitingAmount;
        }
    }
}
