/*
 * Runs a restaurant waiter as a Minecraft AI goal through a full service cycle. The waiter claims
 * work from the restaurant's order manager, walks to seats and the kitchen, talks to customers,
 * puts dishes and drinks on table blocks and collects payment. tick() advances one state machine,
 * and each handler reads and writes shared fields (current order, target position, per-state
 * timer, dialog flags) before moving on. Every path ends back in IDLE after resetOrderState.
 * Players order through chat via onPlayerChat, NPC customers get a random order, and when the
 * waiter gives up, the claim is handed back with assignWaiter(null) so another waiter can take it.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.restaurant.CustomerOrder;
import com.fenravan.iv.restaurant.RestaurantMenu;
import com.fenravan.iv.restaurant.RestaurantMenuItem;
import com.fenravan.iv.restaurant.RestaurantOrderManager;
import com.fenravan.iv.restaurant.RestaurantOrderParser;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.level.block.DiningGlassBlock;
import com.fenravan.iv.world.level.block.DiningPlateBlock;
import com.fenravan.iv.world.level.block.PlaceSettingBlock;
import com.fenravan.iv.world.level.block.entity.DiningPlateBlockEntity;
import com.fenravan.iv.world.level.block.entity.PlaceSettingBlockEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * AI-Goal fuer die komplette Kellner-Logik:
 * Begruessung, Speisekarte, Bestellaufnahme, Kuechenabholung,
 * Servieren, Rechnung und Bezahlung.
 */
public class WaiterServiceGoal extends Goal {
    
    /**
     * States of the service cycle. Walking states finish when navigation reports arrival, and
     * timed states count stateTimer ticks at 20 ticks per second. The normal path is IDLE,
     * customer, menu, order, kitchen, table, IDLE, then later checking, bill, payment, thanks and
     * back to IDLE.
     */
    public enum WaiterState {
        IDLE,                       // Wartet am Service-Punkt
        WALKING_TO_CUSTOMER,        // Geht zum Tisch des Kunden
        GREETING,                   // Begruesst den Kunden
        PRESENTING_MENU,            // Praesentiert die Speisekarte
        TAKING_ORDER,               // Nimmt Bestellung auf
        WALKING_TO_KITCHEN,         // Geht zur Kueche
        WAITING_AT_KITCHEN,         // Wartet an der Kueche
        WALKING_TO_TABLE_WITH_FOOD, // Geht mit Essen zum Tisch
        SERVING_FOOD,               // Serviert Essen
        CHECKING_ON_TABLE,          // Schaut nach dem Essen
        WALKING_TO_TABLE_FOR_BILL,  // Geht zum Tisch fuer Rechnung
        PRESENTING_BILL,            // Praesentiert die Rechnung
        PROCESSING_PAYMENT,         // Bearbeitet die Zahlung
        THANKING_CUSTOMER           // Bedankt sich
    }

    /**
     * The waiter entity this goal steers. It supplies the restaurant position, duty and needs
     * checks, the look control and the carried-item display.
     */
    private final WaiterEntity waiter;
    /**
     * Parses chat messages into menu items and builds the confirmation sentences spoken back to
     * players and NPCs.
     */
    private final RestaurantOrderParser orderParser = new RestaurantOrderParser();
    
    /**
     * Current state, dispatched once per tick by tick(). Every handler that gives up or finishes
     * sets it back to IDLE itself, because resetOrderState leaves it untouched.
     */
    private WaiterState state = WaiterState.IDLE;
    /**
     * Order claimed from the manager for the running cycle, or null while idle. Handlers that need
     * it fall back to IDLE when it is null.
     */
    private CustomerOrder currentOrder;
    /**
     * Destination of the current walking state: the seat for table visits, or the kitchen position
     * from getKitchenPassWindowPos.
     */
    private BlockPos targetPos;
    /**
     * Ticks since the last state change. tick() increments it before dispatch, so a handler sees 1
     * on its first tick after a transition that set it to 0, which is why several handlers speak
     * on stateTimer == 1.
     */
    private int stateTimer;
    /**
     * Idle tick counter that only start() resets. Its modulo checks decide when to poll for work
     * and when to walk back to the service station.
     */
    private int idleTimer;
    
    // Dialog-State
    private boolean hasGreeted;
    /**
     * One-shot flags, each making a state's opening action (question, food placement, bill) happen
     * once per entry. resetOrderState clears them all.
     */
    private boolean hasAskedForOrder;
    private boolean hasDeliveredFood;
    private boolean hasPresentedBill;
    /**
     * UUID of the player whose chat is accepted as the order. It is set only when a Player sits at
     * the seat while taking the order.
     */
    private java.util.UUID listeningToPlayer;
    /**
     * Game time of the last accepted chat or of the order question, used to measure the chat
     * timeout.
     */
    private long lastChatTime;
    /**
     * Compared against the difference between game times, so the wait restarts with each accepted
     * message from the listened player.
     */
    private static final int CHAT_TIMEOUT_TICKS = 600; // 30 Sekunden Timeout
    
    // Bestellte Items waehrend der Unterhaltung
    private final java.util.List<RestaurantMenuItem> pendingItems = new ArrayList<>();
    private boolean waitingForMoreItems = false;

    // Navigationsgeschwindigkeit auf dem Weg zu Tisch und Kueche
    private static final double NAV_SPEED_GENERAL = 0.6;

    /**
     * MOVE and LOOK flags make the goal selector stop other goals that use these controls while
     * this goal runs.
     */
    public WaiterServiceGoal(WaiterEntity waiter) {
        this.waiter = waiter;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Runs only while on duty, awake, not told to stop working, not yielding to needs, and within
     * 30 blocks of the restaurant block. 900 is 30 squared, so a waiter 31 blocks away fails.
     */
    @Override
    public boolean canUse() {
        if (!waiter.isOnDuty()) {
            return false;
        }
        // Block during sleep or when another system should be in control
        if (waiter.isSleeping()) {
            return false;
        }
        if (waiter.shouldStopWorking()) {
            return false;
        }
        if (waiter.shouldYieldForNeeds()) {
            return false;
        }
        BlockPos restaurantPos = waiter.getRestaurantPos();
        if (restaurantPos == null) {
            return false;
        }
        // Squared distance to the center of the restaurant block. This avoids a square root each
        // check.
        if (waiter.distanceToSqr(Vec3.atCenterOf(restaurantPos)) > 900) {
            return false;
        }
        return true;
    }

    /**
     * Repeats the sleep, stop-working and needs checks, then defers to canUse, so going off duty
     * or wandering beyond 30 blocks also ends the goal.
     */
    @Override
    public boolean canContinueToUse() {
        // If another goal should be in control, stop
        if (waiter.isSleeping()) {
            return false;
        }
        if (waiter.shouldStopWorking()) {
            return false;
        }
        if (waiter.shouldYieldForNeeds()) {
            return false;
        }
        return canUse();
    }

    /**
     * Every activation starts in IDLE with a fresh idle counter. That puts the first work poll 40
     * ticks later.
     */
    @Override
    public void start() {
        this.state = WaiterState.IDLE;
        this.idleTimer = 0;
        // Reports the activation to the debug tracker, using game time 0 when the level is null.
        GoalTracker.getInstance().onGoalStart(
            waiter.getId(),
            waiter.getWaiterName(),
            waiter.getClass().getSimpleName(),
            "WaiterServiceGoal",
            waiter.level() != null ? waiter.level().getGameTime() : 0L
        );
    }

    /**
     * Releases any claimed order back to the manager, then clears carried item, dialog state and
     * navigation. An interrupted waiter therefore leaves nothing half-claimed for the next
     * activation.
     */
    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
            waiter.getId(),
            "WaiterServiceGoal",
            waiter.level() != null ? waiter.level().getGameTime() : 0L
        );
        this.state = WaiterState.IDLE;
        // Only an order still held is released, and assignWaiter with null makes it claimable by
        // any waiter again.
        if (this.currentOrder != null) {
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null) {
                manager.assignWaiter(currentOrder.getOrderId(), null);
            }
        }
        waiter.clearCarriedItem();
        resetOrderState();
        this.currentOrder = null;
        this.targetPos = null;
        this.listeningToPlayer = null;
        // Stops any route issued by a walking state, so the entity does not keep moving after the
        // goal ends.
        NavigationCommandRouter.stop(waiter);
    }

    @Override
    public void tick() {
        // Incremented before the switch, so the first handler call after a transition observes 1.
        stateTimer++;
        
        switch (state) {
            case IDLE -> handleIdle();
            case WALKING_TO_CUSTOMER -> handleWalkingToCustomer();
            case GREETING -> handleGreeting();
            case PRESENTING_MENU -> handlePresentingMenu();
            case TAKING_ORDER -> handleTakingOrder();
            case WALKING_TO_KITCHEN -> handleWalkingToKitchen();
            case WAITING_AT_KITCHEN -> handleWaitingAtKitchen();
            case WALKING_TO_TABLE_WITH_FOOD -> handleWalkingToTableWithFood();
            case SERVING_FOOD -> handleServingFood();
            case CHECKING_ON_TABLE -> handleCheckingOnTable();
            case WALKING_TO_TABLE_FOR_BILL -> handleWalkingToTableForBill();
            case PRESENTING_BILL -> handlePresentingBill();
            case PROCESSING_PAYMENT -> handleProcessingPayment();
            case THANKING_CUSTOMER -> handleThankingCustomer();
        }
    }

    /**
     * Polls the manager every 40 idle ticks and claims at most one order per poll. The order of
     * checks sets priority: food ready at the kitchen, then a finished eater, then a bill request,
     * then a new customer. Cooked food is therefore delivered before new guests are greeted.
     */
    private void handleIdle() {
        idleTimer++;
        
        // Alle 2 Sekunden nach Arbeit suchen
        if (idleTimer % 40 == 0) {
            // Without a loaded restaurant block entity there is no manager, so the poll is
            // skipped. The service-station walk further down is skipped too, because of the
            // return.
            RestaurantOrderManager manager = getOrderManager();
            if (manager == null) {
                return;
            }
            
            // Pruefe alle Uebergabemomente
            
            // 1. Bestellung fertig in Kueche?
            CustomerOrder readyOrder = manager.claimReadyOrderForWaiter(waiter.getUUID());
            // A ready order goes straight to the kitchen walk. The waiting state then sees READY
            // and picks the food up.
            if (readyOrder != null) {
                currentOrder = readyOrder;
                targetPos = getKitchenPassWindowPos();
                state = WaiterState.WALKING_TO_KITCHEN;
                stateTimer = 0;
                return;
            }
            
            // 2. Kunde fertig mit Essen?
            CustomerOrder eatingOrder = manager.claimEatingDoneOrderForWaiter(waiter.getUUID());
            // CHECKING_ON_TABLE only speaks and waits. Its targetPos is set for consistency with
            // the other table states.
            if (eatingOrder != null) {
                currentOrder = eatingOrder;
                targetPos = currentOrder.getSeatPos();
                state = WaiterState.CHECKING_ON_TABLE;
                stateTimer = 0;
                return;
            }
            
            // 3. Rechnung gewuenscht?
            CustomerOrder billOrder = manager.claimBillOrderForWaiter(waiter.getUUID());
            if (billOrder != null) {
                currentOrder = billOrder;
                targetPos = currentOrder.getSeatPos();
                state = WaiterState.WALKING_TO_TABLE_FOR_BILL;
                stateTimer = 0;
                return;
            }
            
            // 4. Neuer Kunde vorhanden?
            CustomerOrder newOrder = manager.claimNewCustomerForWaiter(waiter.getUUID());
            if (newOrder != null) {
                currentOrder = newOrder;
                targetPos = currentOrder.getSeatPos();
                // Clears the dialog flags so a new customer is greeted and asked again even if a
                // previous cycle left them set.
                hasGreeted = false;
                hasAskedForOrder = false;
                state = WaiterState.WALKING_TO_CUSTOMER;
                stateTimer = 0;
                return;
            }
        }
        
        // Alle 5 Sekunden: Geh zum Service Station
        if (idleTimer % 100 == 0) {
            // Reached only when no order was claimed this tick. At idleTimer 200 both the 40 and
            // 100 checks fire, and the walk happens only if the poll found nothing.
            BlockPos servicePos = getServiceStationPos();
            // More than 4 blocks away (16 is 4 squared) triggers the walk. A null counter position
            // skips it.
            if (servicePos != null && waiter.distanceToSqr(Vec3.atCenterOf(servicePos)) > 16) {
                NavigationCommandRouter.moveToInteraction(waiter, servicePos, 0.5);
            }
        }
    }

    /**
     * Until the router reports arrival at the seat, the handler re-issues the move whenever no
     * navigation is in progress. Arrival switches to GREETING with the timer reset.
     */
    private void handleWalkingToCustomer() {
        if (targetPos == null) {
            state = WaiterState.IDLE;
            return;
        }
        
        if (!NavigationCommandRouter.isInProgress(waiter)) {
            // Checked only when the router is idle, so a route still running is never interrupted
            // by a new move command.
            if (NavigationCommandRouter.isAtInteraction(waiter, targetPos)) {
                state = WaiterState.GREETING;
                stateTimer = 0;
            } else {
                NavigationCommandRouter.moveToInteraction(waiter, targetPos, NAV_SPEED_GENERAL);
            }
        }
    }

    /**
     * Greets once on the first tick. If no customer is found near the seat, it stays silent but
     * still moves on to the menu after the wait.
     */
    private void handleGreeting() {
        if (currentOrder == null) {
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        if (!hasGreeted) {
            hasGreeted = true;
            // Suche Kunden am Sitzplatz
            Entity customer = findCustomerAtSeat(currentOrder.getSeatPos());
            if (customer != null) {
                // Turns the head toward the customer before speaking so the greeting faces the
                // guest.
                lookAtEntity(customer);
                String greeting = "Guten Tag " + currentOrder.getCustomerName() + "! Willkommen im Ristorante Italiano!";
                speak(greeting);
            }
            // Restarting the timer here makes the 60-tick wait count from the greeting. The state
            // is left at stateTimer 61, about 3 seconds.
            stateTimer = 0;
        }
        
        // Nach Begruessung, Menu praesentieren
        if (stateTimer > 60) { // 3 Sekunden warten
            state = WaiterState.PRESENTING_MENU;
            stateTimer = 0;
        }
    }

    /**
     * Announces the menu once on the first tick. Passing the day time lets RestaurantMenu vary the
     * announcement with the time of day. After 80 ticks it moves to TAKING_ORDER.
     */
    private void handlePresentingMenu() {
        if (stateTimer == 1) {
            // Erste Tick: Menu-Informationen ausgeben
            long gameTime = waiter.level().getDayTime();
            String menuAnnouncement = RestaurantMenu.getMenuAnnouncement(gameTime);
            speak(menuAnnouncement);
        }
        
        // Nach 4 Sekunden zur Bestellung fragen
        if (stateTimer > 80) {
            state = WaiterState.TAKING_ORDER;
            stateTimer = 0;
            // Cleared so the order question is asked on entry to TAKING_ORDER.
            hasAskedForOrder = false;
        }
    }

    /**
     * On the first tick, asks for the order and branches on who is at the seat. A player is
     * listened to through chat, a CitizenEntity gets an automatic order that already moves to the
     * kitchen, and an empty seat hands the order back to the manager.
     */
    private void handleTakingOrder() {
        if (currentOrder == null) {
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        if (!hasAskedForOrder) {
            hasAskedForOrder = true;
            speak("Was darf ich Ihnen bringen?");
            
            // Registriere, dass wir zuhoeren
            Entity customer = findCustomerAtSeat(currentOrder.getSeatPos());
            // Recording the UUID and time enables both onPlayerChat and the timeout check below.
            if (customer instanceof net.minecraft.world.entity.player.Player player) {
                listeningToPlayer = player.getUUID();
                lastChatTime = waiter.level().getGameTime();
            } else if (customer instanceof CitizenEntity citizen) {
                // Fuer NPCs: Automatisch eine Bestellung auswaehlen
                autoOrderForNPC(citizen);
            } else {
                // Kein Kunde am Platz: Order an Manager zurueckgeben
                RestaurantOrderManager manager = getOrderManager();
                if (manager != null) {
                    // Releasing the claim lets the order be handed out again in a later poll
                    // instead of staying bound to this waiter.
                    manager.assignWaiter(currentOrder.getOrderId(), null);
                }
                resetOrderState();
                state = WaiterState.IDLE;
                return;
            }
            // Also runs after the NPC branch. autoOrderForNPC has already switched the state, so
            // this only zeroes the timer again.
            stateTimer = 0;
        }
        
        // Timeout: Wenn zu lange keine Antwort, abbrechen
        if (listeningToPlayer != null && 
            waiter.level().getGameTime() - lastChatTime > CHAT_TIMEOUT_TICKS) {
            // Applies only while a player is listened to. For example, asked at game time 1000
            // with no further chat, the waiter gives up at 1601, releases the order and goes idle.
            speak("Ich komme gleich wieder, wenn Sie sich entschieden haben.");
            // Gib Order an Manager zurueck damit sie neu vergeben werden kann
            if (currentOrder != null) {
                RestaurantOrderManager manager = getOrderManager();
                if (manager != null) {
                    manager.assignWaiter(currentOrder.getOrderId(), null);
                }
            }
            resetOrderState();
            state = WaiterState.IDLE;
        }
    }
    
    /**
     * Wird aufgerufen, wenn ein Spieler mit dem Kellner spricht.
     * Verarbeitet die Bestellung basierend auf dem Chat-Text.
     */
    public void onPlayerChat(net.minecraft.world.entity.player.Player player, String message) {
        // Chat outside TAKING_ORDER, or from anyone other than the recorded player, is ignored.
        // Neither case refreshes the timeout.
        if (state != WaiterState.TAKING_ORDER) {
            return; // Nur waehrend der Bestellaufnahme reagieren
        }
        
        // Pruefe ob dieser Spieler der Kunde ist
        if (listeningToPlayer == null || !listeningToPlayer.equals(player.getUUID())) {
            return;
        }
        
        // Any accepted message restarts the 600-tick timeout, even one the parser cannot use.
        lastChatTime = waiter.level().getGameTime();
        
        // Pruefe ob Bestellung abgeschlossen werden soll
        if (orderParser.isOrderComplete(message)) {
            // A completion phrase with nothing collected is answered with a prompt. The waiter
            // keeps listening in TAKING_ORDER.
            if (pendingItems.isEmpty()) {
                speak("Sie haben noch nichts bestellt. Was darf ich Ihnen bringen?");
                return;
            }
            
            // Finale Bestaetigung
            String finalConfirmation = orderParser.generateFinalConfirmation(pendingItems, true);
            speak(finalConfirmation);
            
            // Sende Bestellung an den Manager
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null) {
                // Sends a copy because pendingItems is cleared right after. If the manager is
                // missing, nothing is submitted, but the waiter still walks to the kitchen.
                manager.submitOrder(currentOrder.getOrderId(), new ArrayList<>(pendingItems));
            }
            
            // Zuruecksetzen und zur Kueche gehen
            pendingItems.clear();
            waitingForMoreItems = false;
            // Clearing the listener ends chat handling for this order. The next state change means
            // later messages are ignored anyway.
            listeningToPlayer = null;
            state = WaiterState.WALKING_TO_KITCHEN;
            targetPos = getKitchenPassWindowPos();
            stateTimer = 0;
            return;
        }
        
        // Parse Bestellung
        java.util.List<RestaurantMenuItem> items = orderParser.parseOrder(message);
        
        // Ohne Parser-Ergebnis das Tagesgericht nehmen
        if (items == null) {
            // A null result from the parser is treated as a request for the day's special, chosen
            // from the current day time.
            RestaurantMenuItem specialItem = RestaurantMenu.getDailySpecial(waiter.level().getDayTime());
            items = java.util.List.of(specialItem);
        }
        
        // Kein Gericht erkannt
        if (items.isEmpty()) {
            // For an empty result, a suggestion is spoken only if the message looks like an
            // attempted order. Other chat gets no reply and adds nothing.
            if (orderParser.looksLikeOrder(message)) {
                // Vorschlag machen statt Fehlermeldung
                String suggestion = orderParser.getSuggestion(message);
                speak(suggestion);
            }
            return;
        }
        
            // Fuege Items zur Bestellung hinzu
            for (RestaurantMenuItem item : items) {
                // An item already pending is not added again, so naming the same dish twice yields
                // one entry.
                if (!pendingItems.contains(item)) {
                    pendingItems.add(item);
                }
            }
            
            // Generiere Bestaetigung
            if (items.size() == 1) {
                // A single item gets a per-item confirmation followed by the question whether
                // anything else is wanted.
                String itemConfirmation = orderParser.generateItemAddedConfirmation(items.get(0), true);
                speak(itemConfirmation + " " + orderParser.generateAnythingElseQuestion(true));
            } else {
                // Joins several item names with commas and " und " before the last one, so three
                // items A, B, C give "A, B und C".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        sb.append(i == items.size() - 1 ? " und " : ", ");
                    }
                    sb.append(items.get(i).germanName());
                }
                speak(sb.toString() + ", sehr gerne! " + orderParser.generateAnythingElseQuestion(true));
            }
        
        waitingForMoreItems = true;
    }
    
    /**
     * Automatische Bestellung fuer NPCs.
     */
    private void autoOrderForNPC(CitizenEntity citizen) {
        // Waehle passendes Gericht basierend auf Koch-Level
        int chefLevel = getActualChefLevel();
        // The menu is limited to what the best present chef can cook, so NPCs never order dishes
        // above that level.
        List<RestaurantMenuItem> availableItems = RestaurantMenu.getItemsForChefLevel(chefLevel);
        
        // Wuerfel ein paar Items aus
        RandomSource random = waiter.level().random;
        List<RestaurantMenuItem> order = new ArrayList<>();
        // nextInt(2) returns 0 or 1, so the NPC orders one or two dishes.
        int numItems = 1 + random.nextInt(2); // 1-2 Gerichte
        
        // Picks with replacement, so the same dish can appear twice. An empty menu leaves the
        // order empty and nothing is submitted.
        for (int i = 0; i < numItems && !availableItems.isEmpty(); i++) {
            RestaurantMenuItem item = availableItems.get(random.nextInt(availableItems.size()));
            order.add(item);
        }
        
        if (!order.isEmpty()) {
            String confirmation = orderParser.generateConfirmation(order, true);
            speak(confirmation);
            
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null) {
                manager.submitOrder(currentOrder.getOrderId(), order);
            }
        }
        
        // Gehe zur Kueche
        state = WaiterState.WALKING_TO_KITCHEN;
        targetPos = getKitchenPassWindowPos();
        stateTimer = 0;
    }

    /**
     * Walks with indoor waypoint navigation and treats being within 2 blocks of the target's
     * center (4 squared) as arrival. It does not use the interaction check of the table walks.
     */
    private void handleWalkingToKitchen() {
        if (targetPos == null) {
            state = WaiterState.IDLE;
            return;
        }
        
        if (!NavigationCommandRouter.isInProgress(waiter)) {
            if (waiter.distanceToSqr(Vec3.atCenterOf(targetPos)) < 4) {
                state = WaiterState.WAITING_AT_KITCHEN;
                stateTimer = 0;
            } else {
                // Re-issued whenever navigation has stopped short, so a route that ended early is
                // retried on the next tick.
                NavigationCommandRouter.moveToIndoorWaypoint(waiter, targetPos, NAV_SPEED_GENERAL);
            }
        }
    }

    /**
     * Polls the order's status each tick. Cancellation drops the order, READY starts delivery, and
     * 2400 ticks (2 minutes) without either hands the order back to the manager.
     */
    private void handleWaitingAtKitchen() {
        if (currentOrder == null) {
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        CustomerOrder.OrderStatus status = currentOrder.getStatus();
        
        // Pruefe ob Bestellung storniert wurde
        if (status == CustomerOrder.OrderStatus.CANCELLED) {
            speak("Die Bestellung wurde storniert.");
            // A cancelled order is not handed back with assignWaiter, only dropped locally.
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        // Pruefe ob Bestellung fertig ist
        if (status == CustomerOrder.OrderStatus.READY) {
            hasDeliveredFood = false;
            // The destination switches to the seat before pickup, so the delivery walk starts on
            // the next tick with the food shown as carried.
            targetPos = currentOrder.getSeatPos();
            state = WaiterState.WALKING_TO_TABLE_WITH_FOOD;
            stateTimer = 0;
            // Setze das Item, das getragen wird
            pickUpOrderFromKitchen();
            return;
        }
        
        // Timeout: 2 Minuten warten
        if (stateTimer > 2400) {
            speak("Das dauert zu lange in der Kueche...");
            // Order zurueck an pool
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null) {
                manager.assignWaiter(currentOrder.getOrderId(), null);
            }
            resetOrderState();
            state = WaiterState.IDLE;
        }
    }

    /**
     * Only the first ordered item is shown in the waiter's hands. Its id and category choose the
     * carry style, for example an id containing "soup" shows a soup bowl. A drink that matches no
     * keyword still becomes "drink" through its DRINK category.
     */
    private void pickUpOrderFromKitchen() {
        // Setze das erste bestellte Item als getragen (fuer Visualisierung)
        if (currentOrder != null && !currentOrder.getItems().isEmpty()) {
            RestaurantMenuItem firstItem = currentOrder.getItems().get(0);
            // Lower-casing makes the keyword checks case-insensitive.
            String itemId = firstItem.id().toLowerCase();
            String type = "plate";

            // Determine type: soup, pizza, plate, or drink
            if (itemId.contains("pizza")) {
                type = "pizza";
            } else if (itemId.contains("soup") || itemId.contains("suppe")) {
                type = "soup";
            } else if (itemId.contains("drink") || itemId.contains("water") || itemId.contains("wasser") ||
                       firstItem.category() == com.fenravan.iv.restaurant.RestaurantMenuItem.MenuCategory.DRINK) {
                type = "drink";
            } else {
                type = "plate"; // Default for main dishes, salads, desserts, etc.
            }

            waiter.setCarriedItem(firstItem.result(), type);
        }
    }

    /**
     * Same pattern as the walk to the customer. The move is repeated until the router reports the
     * waiter at the seat, then SERVING_FOOD begins.
     */
    private void handleWalkingToTableWithFood() {
        if (targetPos == null) {
            state = WaiterState.IDLE;
            return;
        }
        
        if (!NavigationCommandRouter.isInProgress(waiter)) {
            if (NavigationCommandRouter.isAtInteraction(waiter, targetPos)) {
                state = WaiterState.SERVING_FOOD;
                stateTimer = 0;
            } else {
                NavigationCommandRouter.moveToInteraction(waiter, targetPos, NAV_SPEED_GENERAL);
            }
        }
    }

    /**
     * Checks each tick that someone is still near the seat. If the seat is empty, the order is
     * cancelled and the carried item is dropped from view.
     */
    private void handleServingFood() {
        if (currentOrder != null) {
            // Pruefe ob Kunde noch am Tisch ist
            Entity customer = findCustomerAtSeat(currentOrder.getSeatPos());
            if (customer == null) {
                // Customer ist weg, verwerfe Order
                speak("Der Kunde ist gegangen!");
                waiter.clearCarriedItem();
                RestaurantOrderManager manager = getOrderManager();
                if (manager != null) {
                    manager.cancelOrder(currentOrder.getOrderId());
                }
                resetOrderState();
                state = WaiterState.IDLE;
                return;
            }
        }
        
        // Runs once. It removes the carried item, places food and drink on nearby table blocks,
        // and reports the order as served and eating even when no plate or glass was found.
        if (!hasDeliveredFood) {
            hasDeliveredFood = true;
            waiter.clearCarriedItem();
            
            // Stelle Essen auf den Tisch
            boolean placed = placeFoodOnTable();
            
            // Wenn kein Teller auf dem Tisch, beschwere dich
            if (!placed) {
                speak("Entschuldigung, es fehlt ein Teller am Tisch!");
            } else {
                speak("Bitte sehr! Guten Appetit!");
            }
            
            // Bestellung als serviert markieren
            RestaurantOrderManager manager = getOrderManager();
            // Served then eating: the eating status is what a later claimEatingDoneOrderForWaiter
            // poll in IDLE picks up.
            if (manager != null && currentOrder != null) {
                manager.markOrderServed(currentOrder.getOrderId());
                manager.markCustomerEating(currentOrder.getOrderId());
            }
            
            waiter.serveCustomer();
            stateTimer = 0;
        }
        
        // Nach 2 Sekunden zurueck in den Leerlauf
        if (stateTimer > 40) {
            // Plane spaeteres Nachfragen (nachdem er fertig gegessen hat)
            scheduleCheckOnTable();
            // The order is released locally only. The manager keeps it in its eating status for
            // the later check-on-table claim.
            resetOrderState();
            state = WaiterState.IDLE;
        }
    }

    private void handleCheckingOnTable() {
        // Nachfragen, ob alles in Ordnung ist
        if (stateTimer == 1) {
            speak("Ist alles in Ordnung? Darf es noch etwas sein?");
        }
        
        // After the question and 80 ticks, the order is marked as waiting for the bill. A later
        // IDLE poll can then claim it for the bill walk.
        if (stateTimer > 80) {
            // Markiere, dass Rechnung gewuenscht ist
            if (currentOrder != null) {
                RestaurantOrderManager manager = getOrderManager();
                if (manager != null) {
                    manager.markWaitingForBill(currentOrder.getOrderId());
                }
            }
            resetOrderState();
            state = WaiterState.IDLE;
        }
    }

    /**
     * Walks to the seat like the other table walks. On arrival it clears hasPresentedBill so the
     * amount is announced once in PRESENTING_BILL.
     */
    private void handleWalkingToTableForBill() {
        if (targetPos == null) {
            state = WaiterState.IDLE;
            return;
        }
        
        if (!NavigationCommandRouter.isInProgress(waiter)) {
            if (NavigationCommandRouter.isAtInteraction(waiter, targetPos)) {
                state = WaiterState.PRESENTING_BILL;
                stateTimer = 0;
                hasPresentedBill = false;
            } else {
                NavigationCommandRouter.moveToInteraction(waiter, targetPos, NAV_SPEED_GENERAL);
            }
        }
    }

    /**
     * Announces the total once, restarts the timer, then gives the customer 60 more ticks before
     * payment is attempted.
     */
    private void handlePresentingBill() {
        if (currentOrder == null) {
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        if (!hasPresentedBill) {
            hasPresentedBill = true;
            int total = currentOrder.calculateTotal();
            speak("Das macht " + total + " V, bitte.");
            stateTimer = 0;
        }
        
        // Lasse dem Kunden Zeit zum Zahlen
        if (stateTimer > 60) {
            state = WaiterState.PROCESSING_PAYMENT;
            stateTimer = 0;
        }
    }

    /**
     * Makes exactly one payment attempt on its first tick. An empty seat or a failed payment
     * cancels the order and goes idle. Success records the payment and moves to thanks.
     */
    private void handleProcessingPayment() {
        if (currentOrder == null) {
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        // Pruefe ob Kunde noch da ist
        Entity customer = findCustomerAtSeat(currentOrder.getSeatPos());
        if (customer == null) {
            speak("Der Kunde ist gegangen ohne zu bezahlen!");
            // Storniere Order
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null) {
                manager.cancelOrder(currentOrder.getOrderId());
            }
            resetOrderState();
            state = WaiterState.IDLE;
            return;
        }
        
        // Versuche Zahlung
        boolean paymentSuccess = processPaymentFrom(customer, currentOrder.calculateTotal());
        
        // Thanks happen only when a manager exists and the payment succeeded. Every other outcome
        // takes the cancel branch.
        RestaurantOrderManager manager = getOrderManager();
        if (manager != null && paymentSuccess) {
            manager.processPayment(currentOrder.getOrderId());
            state = WaiterState.THANKING_CUSTOMER;
            stateTimer = 0;
        } else {
            speak("Die Bezahlung konnte nicht abgeschlossen werden.");
            // Zahlung fehlgeschlagen - storniere Order
            if (manager != null) {
                manager.cancelOrder(currentOrder.getOrderId());
            }
            resetOrderState();
            state = WaiterState.IDLE;
        }
    }

    /**
     * Thanks the guest and completes the order once on the first tick, then returns to idle after
     * 40 ticks.
     */
    private void handleThankingCustomer() {
        if (stateTimer == 1) {
            speak("Vielen Dank! Kommen Sie bald wieder!");
            // Markiere Bestellung als abgeschlossen
            if (currentOrder != null) {
                RestaurantOrderManager manager = getOrderManager();
                if (manager != null) {
                    manager.completeOrder(currentOrder.getOrderId());
                }
            }
        }
        if (stateTimer > 40) {
            resetOrderState();
            state = WaiterState.IDLE;
        }
    }

    /**
     * Routes every line through the citizen speech system under the waiter's name.
     */
    private void speak(String message) {
        CitizenSpeechSystem.speak(waiter, waiter.getWaiterName(), message);
    }

    /**
     * 30 degrees is the maximum head turn per tick for yaw and pitch, so the turn is gradual.
     */
    private void lookAtEntity(Entity entity) {
        waiter.getLookControl().setLookAt(entity, 30f, 30f);
    }

    /**
     * Returns the first player or CitizenEntity near the seat, excluding the waiter itself. It is
     * not necessarily the person who placed the order. It returns null for a null seat or on a
     * client-side level.
     */
    private Entity findCustomerAtSeat(BlockPos seatPos) {
        if (seatPos == null) {
            return null;
        }
        
        if (waiter.level() instanceof ServerLevel serverLevel) {
            // A box grown by 3 blocks around the seat bounds the entity query. The predicate then
            // narrows it to block positions strictly closer than 2 blocks to the seat.
            AABB searchBox = new AABB(seatPos).inflate(3.0);
            return serverLevel.getEntities(waiter, searchBox, e -> 
                (e instanceof Player || e instanceof CitizenEntity) && 
                e.blockPosition().closerThan(seatPos, 2.0)
            ).stream().findFirst().orElse(null);
        }
        
        return null;
    }

    /**
     * The manager lives in the restaurant block entity. It is null when the restaurant position is
     * unset, its chunk is not loaded, or the block entity is of another type.
     */
    private RestaurantOrderManager getOrderManager() {
        Level level = waiter.level();
        BlockPos restaurantPos = waiter.getRestaurantPos();
        BlockEntity be = getLoadedBlockEntity(level, restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            return restaurant.getOrderManager();
        }
        return null;
    }

    private CustomerOrder findReadyOrder(RestaurantOrderManager manager) {
        // Suche nach fertigen Orders die noch keinen Kellner haben
        return manager.getAllActiveOrders().stream()
            .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.READY)
            .filter(o -> o.getAssignedWaiterId() == null)
            .findFirst()
            .orElse(null);
    }

    private CustomerOrder findOrderWaitingForBill(RestaurantOrderManager manager) {
        // Suche nach Orders die auf Rechnung warten
        return manager.getAllActiveOrders().stream()
            .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.WAITING_FOR_BILL)
            .filter(o -> o.getAssignedWaiterId() == null)
            .findFirst()
            .orElse(null);
    }
    
    private CustomerOrder findOrderDoneEating(RestaurantOrderManager manager) {
        // Suche nach Orders deren Kunde fertig mit Essen ist (lange genug serviert)
        long currentTime = System.currentTimeMillis();
        return manager.getAllActiveOrders().stream()
            .filter(o -> o.getStatus() == CustomerOrder.OrderStatus.EATING)
            .filter(o -> o.getServingTime() > 0 && currentTime - o.getServingTime() > 30000) // 30s nach Servieren
            .findFirst()
            .orElse(null);
    }

    /**
     * Fallback chain for the kitchen destination: the block east of the pass window (x + 1), then
     * the kitchen, then the counter, then the restaurant block itself. That last one is also
     * returned when the block entity is missing.
     */
    private BlockPos getKitchenPassWindowPos() {
        Level level = waiter.level();
        BlockPos restaurantPos = waiter.getRestaurantPos();
        BlockEntity be = getLoadedBlockEntity(level, restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            BlockPos passWindow = restaurant.getPassWindowPos();
            if (passWindow != null) {
                return passWindow.east();
            }
            BlockPos kitchenPos = restaurant.getKitchenPos();
            if (kitchenPos != null) {
                return kitchenPos;
            }
            BlockPos counterPos = restaurant.getCounterPos();
            if (counterPos != null) {
                return counterPos;
            }
        }
        return restaurantPos;
    }

    /**
     * The counter serves as the idle station. It may be null even when the restaurant exists,
     * which handleIdle checks before walking.
     */
    private BlockPos getServiceStationPos() {
        Level level = waiter.level();
        BlockPos restaurantPos = waiter.getRestaurantPos();
        BlockEntity be = getLoadedBlockEntity(level, restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            return restaurant.getCounterPos();
        }
        return restaurantPos;
    }

    /**
     * Searches a 5 by 5 area around the seat, at seat height and one above, ring by ring outward
     * by Chebyshev distance. The closest table blocks are therefore served first. At most one dish
     * and one drink are placed per call, and it returns true if either was placed.
     */
    private boolean placeFoodOnTable() {
        if (currentOrder == null || currentOrder.getSeatPos() == null) {
            return false;
        }
        
        Level level = waiter.level();
        BlockPos seatPos = currentOrder.getSeatPos();
        
        // Suche nach Place Settings oder DiningPlates um Essen zu platzieren
        boolean placedFood = false;
        
        boolean foodDone = false;
        boolean drinkDone = false;
        // Offsets rund um den Sitzplatz, nach Abstand sortiert
        for (int r = 0; r <= 2; r++) {
        // For r = 1, only offsets whose larger coordinate magnitude is 1 pass, so the eight cells
        // around the seat are checked before the ring at distance 2.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                    continue;
                }
                // dy 0 and 1 cover table blocks placed level with the seat or one block above it.
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos checkPos = seatPos.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(checkPos);
                    
                    // PlaceSettingBlock Verarbeitung
                    if (state.getBlock() instanceof PlaceSettingBlock) {
                        // The block entity is read only if loaded. A setting without its block
                        // entity is skipped.
                        BlockEntity entity = getLoadedBlockEntity(level, checkPos);
                        if (entity instanceof PlaceSettingBlockEntity setting) {
                            // Setze Essen wenn verfuegbar
                            if (!foodDone && !setting.hasFood() && !currentOrder.getItems().isEmpty()) {
                                // Finde passendes Main Course Item
                                RestaurantMenuItem bestFood = null;
                                // Chooses the first non-drink item, then lets any MAIN_COURSE
                                // replace it. For items [side dish, main course, drink], the main
                                // course is placed, and with no main course the first non-drink
                                // wins.
                                for (RestaurantMenuItem item : currentOrder.getItems()) {
                                    if (item.category() != RestaurantMenuItem.MenuCategory.DRINK) {
                                        // Bevorzuge Hauptgerichte
                                        if (bestFood == null || item.category() == RestaurantMenuItem.MenuCategory.MAIN_COURSE) {
                                            // The copy keeps the menu item's stack unchanged when
                                            // the setting stores it.
                                            bestFood = item;
                                        }
                                    }
                                }
                                if (bestFood != null) {
                                    setting.setFoodItem(bestFood.result().copy());
                                    placedFood = true;
                                    foodDone = true;
                                }
                            }
                            
                            // Fuelle Glas mit Getraenk
                            int fillLevel = state.getValue(PlaceSettingBlock.FILL_LEVEL);
                            // Only an empty glass (fill level 0) is filled, using the first DRINK
                            // item in the order. A half-full glass is left alone.
                            if (!drinkDone && fillLevel == 0) {
                                for (RestaurantMenuItem item : currentOrder.getItems()) {
                                    if (item.category() == RestaurantMenuItem.MenuCategory.DRINK) {
                                        PlaceSettingBlock.DrinkType drinkType = getPlaceSettingDrinkType(item);
                                        setting.setDrinkType(drinkType);
                                        // Sets the fill level to 4 in the block state. Flag 3 both
                                        // notifies neighbours and sends the change to clients.
                                        level.setBlock(checkPos, state.setValue(PlaceSettingBlock.FILL_LEVEL, 4), 3);
                                        placedFood = true;
                                        drinkDone = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // DiningPlateBlock Verarbeitung
                        if (state.getBlock() instanceof DiningPlateBlock) {
                            BlockEntity entity = getLoadedBlockEntity(level, checkPos);
                            if (entity instanceof DiningPlateBlockEntity plate) {
                                // Plates use the same dish selection as place settings, and a
                                // plate that already holds food is skipped.
                                if (!foodDone && !plate.hasFood() && !currentOrder.getItems().isEmpty()) {
                                    // Finde passendes Main Course Item
                                    RestaurantMenuItem bestFood = null;
                                    for (RestaurantMenuItem item : currentOrder.getItems()) {
                                        if (item.category() != RestaurantMenuItem.MenuCategory.DRINK) {
                                            if (bestFood == null || item.category() == RestaurantMenuItem.MenuCategory.MAIN_COURSE) {
                                                bestFood = item;
                                            }
                                        }
                                    }
                                    if (bestFood != null) {
                                        plate.setFoodItem(bestFood.result().copy());
                                        placedFood = true;
                                        foodDone = true;
                                    }
                                }
                            }
                        }
                        
                        // DiningGlassBlock (alternatives Glas)
                        if (state.getBlock() instanceof DiningGlassBlock) {
                            // Standalone glasses are filled through DiningGlassBlock.fillGlass
                            // with the drink type chosen for that block's own enum.
                            int fillLevel = state.getValue(DiningGlassBlock.FILL_LEVEL);
                            if (!drinkDone && fillLevel == 0) {
                                for (RestaurantMenuItem item : currentOrder.getItems()) {
                                    if (item.category() == RestaurantMenuItem.MenuCategory.DRINK) {
                                        DiningGlassBlock.DrinkType drinkType = getDrinkTypeFromMenuItem(item);
                                        DiningGlassBlock.fillGlass(level, checkPos, drinkType);
                                        placedFood = true;
                                        drinkDone = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        }
        // True when at least one dish or drink was placed anywhere in the searched area.
        return placedFood;
    }
    
    /**
     * Maps a drink id to the place-setting glass contents by English or German keywords, checked
     * in a fixed order. Water is the default, so an unknown drink id still yields a filled glass
     * of water.
     */
    private PlaceSettingBlock.DrinkType getPlaceSettingDrinkType(RestaurantMenuItem item) {
        String id = item.id().toLowerCase();
        if (id.contains("water") || id.contains("wasser")) {
            return PlaceSettingBlock.DrinkType.WATER;
        }
        if (id.contains("milk") || id.contains("milch")) {
            return PlaceSettingBlock.DrinkType.MILK;
        }
        if (id.contains("apple") || id.contains("juice") || id.contains("saft")) {
            return PlaceSettingBlock.DrinkType.APPLE_JUICE;
        }
        if (id.contains("red_wine") || id.contains("rotwein")) {
            return PlaceSettingBlock.DrinkType.RED_WINE;
        }
        if (id.contains("white_wine") || id.contains("weisswein")) {
            return PlaceSettingBlock.DrinkType.WHITE_WINE;
        }
        if (id.contains("beer") || id.contains("bier")) {
            return PlaceSettingBlock.DrinkType.BEER;
        }
        return PlaceSettingBlock.DrinkType.WATER;
    }
    
    /**
     * Same mapping for standalone glasses, matching "water", "milk", "apple" and "juice" only in
     * English. Other ids fall through to the wine and beer checks and then the water default.
     */
    private DiningGlassBlock.DrinkType getDrinkTypeFromMenuItem(RestaurantMenuItem item) {
        String id = item.id().toLowerCase();
        if (id.contains("water")) return DiningGlassBlock.DrinkType.WATER;
        if (id.contains("milk")) return DiningGlassBlock.DrinkType.MILK;
        if (id.contains("apple") || id.contains("juice")) return DiningGlassBlock.DrinkType.APPLE_JUICE;
        if (id.contains("red_wine") || id.contains("rotwein")) return DiningGlassBlock.DrinkType.RED_WINE;
        if (id.contains("white_wine") || id.contains("weisswein")) return DiningGlassBlock.DrinkType.WHITE_WINE;
        if (id.contains("beer") || id.contains("bier")) return DiningGlassBlock.DrinkType.BEER;
        return DiningGlassBlock.DrinkType.WATER;
    }
    
    private void scheduleCheckOnTable() {
        // Plane spaeteres Nachfragen
        // Wird automatisch durch CHECKING_ON_TABLE State gemacht
    }

    // ==================== PAYMENT HANDLING ====================
    
    private boolean processPaymentFrom(Entity customer, int amount) {
        // Players must hold the full amount, checked before anything is deducted. Otherwise the
        // waiter announces name, balance and amount, and nothing is taken. Any other entity, such
        // as a CitizenEntity, is treated as paid.
        if (customer instanceof Player player) {
            if (OnlineSafeCurrencyV39.hasBalance(player, amount)) {
                OnlineSafeCurrencyV39.removeBalance(player, amount);
                return true;
            } else {
                long balance = OnlineSafeCurrencyV39.getBalance(player);
                speak((currentOrder != null ? currentOrder.getCustomerName() : "Kunde") + 
                      " hat nicht genug Geld! (" + balance + " V vorhanden, " + amount + " V benoetigt)");
                return false;
            }
        }
        // NPCs zahlen immer
        return true;
    }

    /**
     * Takes the highest level among the restaurant's chefs that can be found as ChefEntity on the
     * server. It never returns less than 1, and chefs that are missing or unloaded are skipped.
     */
    private int getActualChefLevel() {
        Level level = waiter.level();
        BlockPos restaurantPos = waiter.getRestaurantPos();
        BlockEntity be = getLoadedBlockEntity(level, restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            int maxLevel = 1;
            for (java.util.UUID chefId : restaurant.getChefIds()) {
                if (level instanceof ServerLevel sl) {
                    net.minecraft.world.entity.Entity chef = sl.getEntity(chefId);
                    if (chef instanceof ChefEntity c) {
                        maxLevel = Math.max(maxLevel, c.getLevel());
                    }
                }
            }
            return maxLevel;
        }
        return 1;
    }

    /**
     * Clears all per-order fields but not state, stateTimer or the manager-side assignment.
     * Callers set the next state and release the order themselves where needed.
     */
    private void resetOrderState() {
        currentOrder = null;
        targetPos = null;
        listeningToPlayer = null;
        hasGreeted = false;
        hasAskedForOrder = false;
        hasDeliveredFood = false;
        hasPresentedBill = false;
        pendingItems.clear();
        waitingForMoreItems = false;
    }

    private static BlockEntity getLoadedBlockEntity(Level level, net.minecraft.core.BlockPos pos) {
        // Returns null for a missing level or position, or for an unloaded chunk. Lookups
        // therefore never load chunks.
        return level == null || pos == null || !level.isLoaded(pos) ? null : level.getBlockEntity(pos);
    }

    public WaiterState getState() {
        return state;
    }

    public CustomerOrder getCurrentOrder() {
        return currentOrder;
    }
    
    /**
     * Lets outside code check whether a chat sender is the player this waiter is currently taking
     * an order from.
     */
    public boolean isListeningToPlayer(java.util.UUID playerId) {
        return listeningToPlayer != null && listeningToPlayer.equals(playerId);
    }
}
