/*
 * Holds translation keys as string constants grouped into nested static classes, plus one static
 * formatting helper. Keys live in several namespaces: "msg.iv.<group>." for the Errors, Success,
 * Info and Vehicle groups, "button.iv.", "ui.iv.", "screen.iv." and "tooltip.iv." for interface
 * text, and "handler.<area>.<action>.<outcome>" for the Handlers group. The class keeps no state
 * and needs no call order: callers read a constant and hand it to whatever resolves translations.
 * The format helper either returns a key untouched or runs it through String.format.
 */
package com.fenravan.iv.translation;

/**
 * Zentrale Registry für alle verwendeten Übersetzungsschlüssel
 */
public class TranslationKeyRegistry {
    
    // ===== ERROR MESSAGES =====
    public static class Errors {
        /**
         * Each constant is a compile-time constant String, so Java copies its value into every
         * class that reads it; a changed key reaches callers only after they are recompiled, and
         * the matching entry in every language file has to be renamed with it.
         */
        public static final String BLOCK_NOT_FOUND = "msg.iv.error.block_not_found";
        public static final String WRONG_BLOCK_TYPE = "msg.iv.error.wrong_block_type";
        public static final String CAPACITY_FULL = "msg.iv.error.capacity_full";
        public static final String INSUFFICIENT_RESOURCES = "msg.iv.error.insufficient_resources";
        /**
         * INSUFFICIENT_EMERALDS, INSUFFICIENT_EMERALDS_FOR_CLAIM below, and the emerald keys under
         * Handlers are all different strings. Each needs its own translation entry, and editing
         * one text leaves the others unchanged.
         */
        public static final String INSUFFICIENT_EMERALDS = "msg.iv.error.insufficient_emeralds";
        public static final String ENTITY_NOT_FOUND = "msg.iv.error.entity_not_found";
        public static final String POPULATION_LIMIT = "msg.iv.error.population_limit";
        public static final String NO_FREE_SLOTS = "msg.iv.error.no_free_slots";
        public static final String POSITION_NOT_SET = "msg.iv.error.position_not_set";
        public static final String INSUFFICIENT_PERMISSIONS = "msg.iv.error.insufficient_permissions";
        /**
         * INVALID_STRUCTURE here, Vehicle.STRUCTURE_INVALID and
         * Handlers.HANDLER_VEHICLE_STRUCTURE_INVALID are three separate keys. They differ only in
         * namespace and word order ("msg.iv.error.invalid_structure" against
         * "msg.iv.vehicle.structure_invalid"), so a language entry written for one does not cover
         * the others.
         */
        public static final String INVALID_STRUCTURE = "msg.iv.error.invalid_structure";
        public static final String PLAYER_NOT_SEATED = "msg.iv.error.player_not_seated";
        /**
         * STEERING_WHEEL_TOO_FAR and Handlers.HANDLER_VEHICLE_STEERING_TOO_FAR are likewise
         * distinct keys in different namespaces.
         */
        public static final String STEERING_WHEEL_TOO_FAR = "msg.iv.error.steering_wheel_too_far";
        public static final String STEERING_WHEEL_NOT_FOUND = "msg.iv.error.steering_wheel_not_found";
        public static final String MOTOR_NOT_FOUND = "msg.iv.error.motor_not_found";
        public static final String VEHICLE_ACTIVATION_FAILED = "msg.iv.error.vehicle_activation_failed";
        public static final String INVALID_VEHICLE_TYPE = "msg.iv.error.invalid_vehicle_type";
        public static final String NOT_ENOUGH_BLOCKS = "msg.iv.error.not_enough_blocks";
        public static final String TOO_MANY_BLOCKS = "msg.iv.error.too_many_blocks";
        public static final String CHUNK_ALREADY_CLAIMED = "msg.iv.error.chunk_already_claimed";
        public static final String INSUFFICIENT_EMERALDS_FOR_CLAIM = "msg.iv.error.insufficient_emeralds_for_claim";
        public static final String CHUNK_LIMIT_REACHED = "msg.iv.error.chunk_limit_reached";
        public static final String CANNOT_UNCLAIM = "msg.iv.error.cannot_unclaim";
        public static final String ALLIANCE_NOT_FOUND = "msg.iv.error.alliance_not_found";
        public static final String PLAYER_NOT_IN_ALLIANCE = "msg.iv.error.player_not_in_alliance";
        public static final String INSUFFICIENT_ALLIANCE_PERMISSIONS = "msg.iv.error.insufficient_alliance_permissions";
        public static final String WAR_NOT_ACTIVE = "msg.iv.error.war_not_active";
        public static final String CANNOT_ATTACK_ALLY = "msg.iv.error.cannot_attack_ally";
        public static final String PEACE_TREATY_ACTIVE = "msg.iv.error.peace_treaty_active";
        public static final String PLAYER_NOT_ATTACKED = "msg.iv.error.player_not_attacked";
        public static final String INVALID_AMOUNT = "msg.iv.error.invalid_amount";
        public static final String INVALID_COORDINATE = "msg.iv.error.invalid_coordinate";
        /**
         * These constants are complete keys. ChatMessageTranslator.getErrorMessage prepends
         * "message.intelligentvillagers." to whatever it receives, so passing DATABASE_ERROR there
         * looks up "message.intelligentvillagers.msg.iv.error.database_error".
         */
        public static final String DATABASE_ERROR = "msg.iv.error.database_error";
        public static final String NETWORK_ERROR = "msg.iv.error.network_error";
        public static final String TIMEOUT = "msg.iv.error.timeout";
    }
    
    // ===== SUCCESS MESSAGES =====
    public static class Success {
        /**
         * Success keys share the "msg.iv.success." prefix, which makes them siblings of the error
         * keys. ITEM_PURCHASED and ITEM_SOLD, for example, become "msg.iv.success.item_purchased"
         * and "msg.iv.success.item_sold".
         */
        public static final String ITEM_PURCHASED = "msg.iv.success.item_purchased";
        public static final String ITEM_SOLD = "msg.iv.success.item_sold";
        public static final String ENTITY_ASSIGNED = "msg.iv.success.entity_assigned";
        public static final String ENTITY_UNASSIGNED = "msg.iv.success.entity_unassigned";
        public static final String POSITION_SET = "msg.iv.success.position_set";
        public static final String BUILDING_UPGRADED = "msg.iv.success.building_upgraded";
        public static final String BUILDING_CREATED = "msg.iv.success.building_created";
        public static final String BUILDING_DESTROYED = "msg.iv.success.building_destroyed";
        public static final String CHUNK_CLAIMED = "msg.iv.success.chunk_claimed";
        public static final String CHUNK_UNCLAIMED = "msg.iv.success.chunk_unclaimed";
        public static final String ALLIANCE_CREATED = "msg.iv.success.alliance_created";
        public static final String ALLIANCE_DISBANDED = "msg.iv.success.alliance_disbanded";
        public static final String PLAYER_JOINED_ALLIANCE = "msg.iv.success.player_joined_alliance";
        public static final String PLAYER_LEFT_ALLIANCE = "msg.iv.success.player_left_alliance";
        public static final String WAR_DECLARED = "msg.iv.success.war_declared";
        public static final String PEACE_TREATY_SIGNED = "msg.iv.success.peace_treaty_signed";
        public static final String TRIBUTE_PAID = "msg.iv.success.tribute_paid";
        public static final String TRIBUTE_RECEIVED = "msg.iv.success.tribute_received";
        /**
         * VEHICLE_ACTIVATED and VEHICLE_DEACTIVATED are separate from
         * Handlers.HANDLER_VEHICLE_ACTIVATION_SUCCESS, which sits under
         * "handler.vehicle.activation.", so each needs its own entry.
         */
        public static final String VEHICLE_ACTIVATED = "msg.iv.success.vehicle_activated";
        public static final String VEHICLE_DEACTIVATED = "msg.iv.success.vehicle_deactivated";
        public static final String WORKER_HIRED = "msg.iv.success.worker_hired";
        public static final String WORKER_FIRED = "msg.iv.success.worker_fired";
        public static final String ACTION_COMPLETED = "msg.iv.success.action_completed";
        public static final String SAVED = "msg.iv.success.saved";
        public static final String DELETED = "msg.iv.success.deleted";
        public static final String CONFIRMED = "msg.iv.success.confirmed";
    }
    
    // ===== INFO MESSAGES =====
    public static class Info {
        /**
         * Info keys use "msg.iv.info.". STATUS_ACTIVE and STATUS_INACTIVE are not the same entries
         * as UI.ACTIVE and UI.INACTIVE, which resolve under "ui.iv.".
         */
        public static final String CAPACITY_STATUS = "msg.iv.info.capacity_status";
        public static final String DISTANCE_DISPLAY = "msg.iv.info.distance_display";
        public static final String TIME_DISPLAY = "msg.iv.info.time_display";
        public static final String SPEED_DISPLAY = "msg.iv.info.speed_display";
        public static final String LEVEL_DISPLAY = "msg.iv.info.level_display";
        public static final String COST_DISPLAY = "msg.iv.info.cost_display";
        public static final String PROGRESS_DISPLAY = "msg.iv.info.progress_display";
        public static final String STATUS_ACTIVE = "msg.iv.info.status_active";
        public static final String STATUS_INACTIVE = "msg.iv.info.status_inactive";
        public static final String OPERATION_IN_PROGRESS = "msg.iv.info.operation_in_progress";
        public static final String WAITING_FOR_PLAYER = "msg.iv.info.waiting_for_player";
    }
    
    // ===== VEHICLE MESSAGES =====
    public static class Vehicle {
        /**
         * Vehicle keys use "msg.iv.vehicle.", a sibling of the error and success groups rather
         * than a subgroup of either.
         */
        public static final String ACTIVATION_CONTROLS = "msg.iv.vehicle.activation_controls";
        public static final String STRUCTURE_INVALID = "msg.iv.vehicle.structure_invalid";
        public static final String SUBMARINE_REQUIREMENT = "msg.iv.vehicle.submarine_requirement";
        public static final String SHIP_REQUIREMENT = "msg.iv.vehicle.ship_requirement";
        public static final String CAR_REQUIREMENT = "msg.iv.vehicle.car_requirement";
        public static final String AIRPLANE_REQUIREMENT = "msg.iv.vehicle.airplane_requirement";
        public static final String BLOCK_LIMIT_WARNING = "msg.iv.vehicle.block_limit_warning";
    }
    
    // ===== BUTTON TEXTS =====
    public static class Buttons {
        /**
         * Button keys drop the "msg." part and start with "button.iv.". CONFIRM here
         * ("button.iv.confirm") and Success.CONFIRMED ("msg.iv.success.confirmed") are therefore
         * unrelated entries.
         */
        public static final String CONFIRM = "button.iv.confirm";
        public static final String CANCEL = "button.iv.cancel";
        public static final String SAVE = "button.iv.save";
        public static final String DELETE = "button.iv.delete";
        public static final String UPGRADE = "button.iv.upgrade";
        public static final String HIRE = "button.iv.hire";
        public static final String FIRE = "button.iv.fire";
        public static final String CLAIM = "button.iv.claim";
        public static final String UNCLAIM = "button.iv.unclaim";
        public static final String SELECT = "button.iv.select";
        public static final String CREATE = "button.iv.create";
        public static final String EDIT = "button.iv.edit";
        public static final String START = "button.iv.start";
        public static final String STOP = "button.iv.stop";
        public static final String PAUSE = "button.iv.pause";
        public static final String RESUME = "button.iv.resume";
        public static final String RESET = "button.iv.reset";
        public static final String NEXT = "button.iv.next";
        public static final String PREVIOUS = "button.iv.previous";
        public static final String YES = "button.iv.yes";
        public static final String NO = "button.iv.no";
        public static final String OK = "button.iv.ok";
        public static final String CLOSE = "button.iv.close";
        public static final String SEND = "button.iv.send";
    }
    
    // ===== UI LABELS =====
    public static class UI {
        /**
         * UI labels resolve under "ui.iv.". Several field names repeat across nested classes:
         * ALLIANCE exists in UI, Screens and Tooltips with three different values. A bare ALLIANCE
         * becomes ambiguous when more than one of these classes is static-imported, so the
         * qualified form such as UI.ALLIANCE picks the intended key.
         */
        public static final String LEVEL = "ui.iv.level";
        public static final String COST = "ui.iv.cost";
        public static final String BALANCE = "ui.iv.balance";
        public static final String EMERALDS = "ui.iv.emeralds";
        public static final String PROGRESS = "ui.iv.progress";
        public static final String STATUS = "ui.iv.status";
        public static final String ACTIVE = "ui.iv.active";
        public static final String INACTIVE = "ui.iv.inactive";
        public static final String EMPTY = "ui.iv.empty";
        public static final String FULL = "ui.iv.full";
        public static final String WORKING = "ui.iv.working";
        public static final String IDLE = "ui.iv.idle";
        public static final String ERROR = "ui.iv.error";
        public static final String WARNING = "ui.iv.warning";
        public static final String INFO = "ui.iv.info";
        public static final String SUCCESS = "ui.iv.success";
        public static final String FAILED = "ui.iv.failed";
        public static final String LOADING = "ui.iv.loading";
        public static final String CONNECTING = "ui.iv.connecting";
        public static final String READY = "ui.iv.ready";
        public static final String UNAVAILABLE = "ui.iv.unavailable";
        public static final String DISTANCE = "ui.iv.distance";
        public static final String TIME = "ui.iv.time";
        public static final String SPEED = "ui.iv.speed";
        public static final String POWER = "ui.iv.power";
        public static final String ENERGY = "ui.iv.energy";
        public static final String STORAGE = "ui.iv.storage";
        public static final String INVENTORY = "ui.iv.inventory";
        public static final String WORKERS = "ui.iv.workers";
        public static final String CAPACITY = "ui.iv.capacity";
        public static final String OWNER = "ui.iv.owner";
        public static final String COUNTRY = "ui.iv.country";
        public static final String ALLIANCE = "ui.iv.alliance";
        public static final String ENEMY = "ui.iv.enemy";
        public static final String ALLY = "ui.iv.ally";
    }
    
    // ===== SCREEN TITLES =====
    public static class Screens {
        /**
         * Screen title keys resolve under "screen.iv.". Tooltips repeats most of these names under
         * "tooltip.iv.", so WAREHOUSE gives "screen.iv.warehouse" here and "tooltip.iv.warehouse"
         * there. CITIZEN, COLOR_PICKER, WORKER_SELECTION, ENGINE and VEHICLE have no same-named
         * tooltip constant; Tooltips uses VEHICLE_SYSTEM instead.
         */
        public static final String WAREHOUSE = "screen.iv.warehouse";
        public static final String TOWNHALL = "screen.iv.townhall";
        public static final String FARM = "screen.iv.farm";
        public static final String MINE = "screen.iv.mine";
        public static final String LUMBERJACK = "screen.iv.lumberjack";
        public static final String BUILDERS_HUT = "screen.iv.builders_hut";
        public static final String RANCHER = "screen.iv.rancher";
        public static final String DIPLOMACY = "screen.iv.diplomacy";
        public static final String ALLIANCE = "screen.iv.alliance";
        public static final String WAR = "screen.iv.war";
        public static final String CITIZEN = "screen.iv.citizen";
        public static final String COLOR_PICKER = "screen.iv.color_picker";
        public static final String WORKER_SELECTION = "screen.iv.worker_selection";
        public static final String AUTOSORTER = "screen.iv.autosorter";
        public static final String ENGINE = "screen.iv.engine";
        public static final String VEHICLE = "screen.iv.vehicle";
    }
    
    // ===== TOOLTIPS =====
    public static class Tooltips {
        /**
         * Tooltip keys follow the screen keys above with "tooltip.iv." in place of "screen.iv.".
         * Adding a screen constant does not add a tooltip constant or a tooltip language entry.
         */
        public static final String WAREHOUSE = "tooltip.iv.warehouse";
        public static final String TOWNHALL = "tooltip.iv.townhall";
        public static final String FARM = "tooltip.iv.farm";
        public static final String MINE = "tooltip.iv.mine";
        public static final String LUMBERJACK = "tooltip.iv.lumberjack";
        public static final String BUILDERS_HUT = "tooltip.iv.builders_hut";
        public static final String RANCHER = "tooltip.iv.rancher";
        public static final String DIPLOMACY = "tooltip.iv.diplomacy";
        public static final String ALLIANCE = "tooltip.iv.alliance";
        public static final String WAR = "tooltip.iv.war";
        public static final String AUTOSORTER = "tooltip.iv.autosorter";
        public static final String VEHICLE_SYSTEM = "tooltip.iv.vehicle_system";
    }
    
    // ===== HANDLER MESSAGES =====
    public static class Handlers {
        // Vehicle Activation
        public static final String HANDLER_VEHICLE_STEERING_TOO_FAR = "handler.vehicle.activation.steering_too_far";
        /**
         * Handler keys leave out the "iv" segment and follow "handler.<area>.<action>.<outcome>",
         * for example "handler.vehicle.activation.not_seated". A language file has to define that
         * full path.
         */
        public static final String HANDLER_VEHICLE_NOT_SEATED = "handler.vehicle.activation.not_seated";
        public static final String HANDLER_VEHICLE_STRUCTURE_INVALID = "handler.vehicle.activation.structure_invalid";
        public static final String HANDLER_VEHICLE_ACTIVATION_SUCCESS = "handler.vehicle.activation.success";
        public static final String HANDLER_VEHICLE_ACTIVATION_FAILED = "handler.vehicle.activation.failed";
        
        // Building Upgrades
        public static final String HANDLER_BUILDING_MAX_LEVEL = "handler.building.upgrade.max_level";
        /**
         * This key, "handler.building.upgrade.insufficient_emeralds", and
         * HANDLER_CLAIM_INSUFFICIENT_EMERALDS, "handler.claim.conquer.insufficient_emeralds",
         * share the last segment but are separate entries.
         */
        public static final String HANDLER_BUILDING_INSUFFICIENT_EMERALDS = "handler.building.upgrade.insufficient_emeralds";
        public static final String HANDLER_BUILDING_UPGRADE_SUCCESS = "handler.building.upgrade.success";
        public static final String HANDLER_BUILDING_UPGRADE_FAILED = "handler.building.upgrade.failed";
        
        // Worker/Hiring
        public static final String HANDLER_WORKER_HIRE_SUCCESS = "handler.worker.hire.success";
        public static final String HANDLER_WORKER_HIRE_FAILED = "handler.worker.hire.failed";
        public static final String HANDLER_WORKER_FIRE_SUCCESS = "handler.worker.fire.success";
        public static final String HANDLER_WORKER_FIRE_FAILED = "handler.worker.fire.failed";
        
        // War Declarations
        public static final String HANDLER_WAR_DECLARED = "handler.war.declare.declared";
        /**
         * War keys share "handler.war.declare.". The successful outcome in the line above ends in
         * "declared", not "success", just as the alliance creation key ends in "created".
         */
        public static final String HANDLER_WAR_CANNOT_ATTACK_ALLY = "handler.war.declare.cannot_attack_ally";
        public static final String HANDLER_WAR_PEACE_ACTIVE = "handler.war.declare.peace_active";
        
        // Alliance
        public static final String HANDLER_ALLIANCE_CREATED = "handler.alliance.create.created";
        public static final String HANDLER_ALLIANCE_CREATE_FAILED = "handler.alliance.create.failed";
        public static final String HANDLER_ALLIANCE_JOIN_SUCCESS = "handler.alliance.join.success";
        public static final String HANDLER_ALLIANCE_LEAVE_SUCCESS = "handler.alliance.leave.success";
        
        // Claim
        public static final String HANDLER_CLAIM_SUCCESS = "handler.claim.conquer.success";
        /**
         * Claim keys use the "conquer" action segment, so the entry a language file must define is
         * "handler.claim.conquer.already_owned".
         */
        public static final String HANDLER_CLAIM_ALREADY_OWNED = "handler.claim.conquer.already_owned";
        public static final String HANDLER_CLAIM_INSUFFICIENT_EMERALDS = "handler.claim.conquer.insufficient_emeralds";
        
        // Farm/Mine operations
        public static final String HANDLER_FARM_SCAN_SUCCESS = "handler.farm.scan.success";
        public static final String HANDLER_FARM_SCAN_FAILED = "handler.farm.scan.failed";
        public static final String HANDLER_FARM_HIRE_SUCCESS = "handler.farm.hire.success";
        public static final String HANDLER_FARM_HIRE_FAILED = "handler.farm.hire.failed";
        
        /**
         * Mine keys mirror the four farm keys above with "mine" in place of "farm".
         * HANDLER_FARM_HIRE_*, HANDLER_MINE_HIRE_* and HANDLER_WORKER_HIRE_* remain separate
         * entries.
         */
        public static final String HANDLER_MINE_SCAN_SUCCESS = "handler.mine.scan.success";
        public static final String HANDLER_MINE_SCAN_FAILED = "handler.mine.scan.failed";
        public static final String HANDLER_MINE_HIRE_SUCCESS = "handler.mine.hire.success";
        public static final String HANDLER_MINE_HIRE_FAILED = "handler.mine.hire.failed";
    }
    
    /**
     * Hilfsmethode um einen formatierten String zu erzeugen
     * Ohne Argumente wird der Schlüssel unverändert zurückgegeben
     */
    public static String format(String key, Object... args) {
        // With no extra arguments, the early return skips String.format, so a key containing a
        // literal '%' comes back as written instead of raising a format exception. A call such as
        // format(key, (Object[]) null) passes a null array and fails here with a
        // NullPointerException on args.length.
        if (args.length == 0) {
            // The same String reference is returned, so format(Errors.TIMEOUT) simply yields
            // "msg.iv.error.timeout".
            return key;
        }
        // With arguments, the key itself serves as the format pattern, using the default locale.
        // None of the keys above contains '%', so format(Errors.TIMEOUT, 30) still returns
        // "msg.iv.error.timeout", because Formatter ignores surplus arguments. Only a pattern with
        // specifiers such as "%d" would insert values, and a specifier without a matching argument
        // throws MissingFormatArgumentException.
        return String.format(key, args);
    }
}
