/*
 * Declares the mod's key bindings as static KeyMapping constants and hands each of them to
 * NeoForge in onRegisterKeys. Each one is built from a translation key, the KEYSYM input type, a
 * default GLFW key and the shared category string. Nothing here reacts to presses; other client
 * classes read these constants, and MinerDrillSetupManager, for example, asks two of them for
 * their current key name. Loading the class builds the constants, and the register event then
 * makes them visible in the controls screen and saved with the game options.
 */
package com.fenravan.iv.client.input;

import com.mojang.blaze3d.platform.InputConstants.Type;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Holds only static constants and the event handler; the mappings are created when the class is
 * first loaded, before registration reads them.
 */
public class ModKeyMappings {
    /**
     * Category translation key shared by every mapping below, which groups them under one heading
     * in the controls screen.
     */
    public static final String CAT = "key.categories.intelligentvillagers";

    // Keys
    public static final KeyMapping SET_HOME    = new KeyMapping("key.iv.set_home", Type.KEYSYM, GLFW.GLFW_KEY_H, CAT);
    /**
     * The first constructor argument is the mapping's translation key and also the name under
     * which Minecraft saves the player's chosen key in its options, so renaming it makes a
     * player's rebinding fall back to the default given here.
     */
    public static final KeyMapping SET_FIELD   = new KeyMapping("key.iv.set_field", Type.KEYSYM, GLFW.GLFW_KEY_J, CAT);
    /**
     * Type.KEYSYM tells the mapping to read the int as a GLFW key code rather than a scancode or
     * mouse button.
     */
    public static final KeyMapping SET_MINE    = new KeyMapping("key.iv.set_mine",  Type.KEYSYM, GLFW.GLFW_KEY_K, CAT);
    public static final KeyMapping SET_LUMBER_AREA = new KeyMapping("key.iv.set_lumber_area", Type.KEYSYM, GLFW.GLFW_KEY_L, CAT);
    /**
     * KP_1 and KP_2 are numeric-keypad keys, not the top-row digits. MinerDrillSetupManager puts
     * this mapping's and SET_DRILL_WORK_AREA's current key name into its prompts through
     * getTranslatedKeyMessage, so a rebinding shows up in those prompts.
     */
    public static final KeyMapping ASSIGN_MINER_DRILL = new KeyMapping("key.iv.assign_miner_drill", Type.KEYSYM, GLFW.GLFW_KEY_KP_1, CAT);
    public static final KeyMapping SET_DRILL_WORK_AREA = new KeyMapping("key.iv.set_drill_work_area", Type.KEYSYM, GLFW.GLFW_KEY_KP_2, CAT);
    public static final KeyMapping SET_WELL_CRANK = new KeyMapping("key.iv.set_well_crank", Type.KEYSYM, GLFW.GLFW_KEY_U, CAT);
    public static final KeyMapping SET_BASIN = new KeyMapping("key.iv.set_basin", Type.KEYSYM, GLFW.GLFW_KEY_Y, CAT);

    public static final KeyMapping ORDER_MOVE      = new KeyMapping("key.iv.order_move", Type.KEYSYM, GLFW.GLFW_KEY_M, CAT);
    public static final KeyMapping FINISH_TRANSPORTER_ROUTE = new KeyMapping("key.iv.finish_transporter_route", Type.KEYSYM, GLFW.GLFW_KEY_ENTER, CAT);
    public static final KeyMapping CYCLE_FORMATION = new KeyMapping("key.iv.cycle_formation", Type.KEYSYM, GLFW.GLFW_KEY_N, CAT);
    public static final KeyMapping STATION_GUARD   = new KeyMapping("key.iv.station_guard", Type.KEYSYM, GLFW.GLFW_KEY_G, CAT);
    /**
     * KP_ADD and KP_SUBTRACT are the keypad plus and minus keys, separate from the main-row keys.
     */
    public static final KeyMapping MORTAR_ASSIGN     = new KeyMapping("key.iv.mortar_assign", Type.KEYSYM, GLFW.GLFW_KEY_KP_ADD, CAT);
    public static final KeyMapping MORTAR_MANAGE = new KeyMapping("key.iv.mortar_manage", Type.KEYSYM, GLFW.GLFW_KEY_KP_SUBTRACT, CAT);
    public static final KeyMapping OCCUPY_POSITION = new KeyMapping("key.iv.occupy_position", Type.KEYSYM, GLFW.GLFW_KEY_KP_5, CAT);
    public static final KeyMapping CATAPULT_FIRE    = new KeyMapping("key.iv.catapult_fire", Type.KEYSYM, GLFW.GLFW_KEY_C, CAT);
    public static final KeyMapping GUN_RELOAD       = new KeyMapping("key.iv.gun_reload", Type.KEYSYM, GLFW.GLFW_KEY_R, CAT);
    public static final KeyMapping GUN_SCOPE_MENU = new KeyMapping("key.iv.gun_scope_menu", Type.KEYSYM, GLFW.GLFW_KEY_Z, CAT);
    public static final KeyMapping WEAPON_AAA_TOGGLE = new KeyMapping("key.iv.weapon_aaa_toggle", Type.KEYSYM, GLFW.GLFW_KEY_V, CAT);
    public static final KeyMapping OPEN_INV = new KeyMapping("key.iv.open_inventory", Type.KEYSYM, GLFW.GLFW_KEY_I, CAT);
    public static final KeyMapping TOGGLE_MINIMAP = new KeyMapping("key.iv.toggle_minimap", Type.KEYSYM, GLFW.GLFW_KEY_O, CAT);
    public static final KeyMapping OPEN_MAP = new KeyMapping("key.iv.open_map", Type.KEYSYM, GLFW.GLFW_KEY_P, CAT);
    public static final KeyMapping TOGGLE_MAP_DETAIL = new KeyMapping("key.iv.toggle_map_detail",Type.KEYSYM, GLFW.GLFW_KEY_COMMA, CAT);
    public static final KeyMapping ARCHITECTURE_MENU = new KeyMapping("key.iv.architecture_menu", Type.KEYSYM, GLFW.GLFW_KEY_F4, CAT);
    public static final KeyMapping OPEN_GROUPS_SCREEN = new KeyMapping("key.iv.open_groups", Type.KEYSYM, GLFW.GLFW_KEY_F7, CAT);
    public static final KeyMapping OPEN_KICK_COMMUNITY = new KeyMapping("key.iv.open_kick_community", Type.KEYSYM, GLFW.GLFW_KEY_SEMICOLON, CAT);
    public static final KeyMapping VEHICLE_DISMOUNT = new KeyMapping("key.iv.vehicle_dismount", Type.KEYSYM, GLFW.GLFW_KEY_X, CAT);
    public static final KeyMapping VEHICLE_ENGINE_START = new KeyMapping("key.iv.vehicle_engine_start", Type.KEYSYM, GLFW.GLFW_KEY_V, CAT);
    public static final KeyMapping VEHICLE_BRAKE = new KeyMapping("key.iv.vehicle_brake", Type.KEYSYM, GLFW.GLFW_KEY_B, CAT);
    public static final KeyMapping VEHICLE_HANDBRAKE = new KeyMapping("key.iv.vehicle_handbrake", Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, CAT);
    /**
     * -1 equals GLFW_KEY_UNKNOWN, so this mapping starts unbound until the player assigns a key in
     * the controls screen.
     */
    public static final KeyMapping VEHICLE_PRECISION = new KeyMapping("key.iv.vehicle_precision", Type.KEYSYM, -1, CAT); // No default
    public static final KeyMapping VEHICLE_INVENTORY = new KeyMapping("key.iv.vehicle_inventory", Type.KEYSYM, GLFW.GLFW_KEY_TAB, CAT);
    public static final KeyMapping PLANE_UP = new KeyMapping("key.iv.plane_up", Type.KEYSYM, GLFW.GLFW_KEY_SPACE, CAT);
    public static final KeyMapping PLANE_DOWN = new KeyMapping("key.iv.plane_down", Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, CAT);
    /**
     * Keypad 0 and keypad Enter; KP_ENTER is a different key code from the main ENTER used by
     * FINISH_TRANSPORTER_ROUTE.
     */
    public static final KeyMapping PIPE_ADD_WAYPOINT = new KeyMapping("key.iv.pipe_add_waypoint", Type.KEYSYM, GLFW.GLFW_KEY_KP_0, CAT);
    public static final KeyMapping PIPE_CONFIRM_ROUTE = new KeyMapping("key.iv.pipe_confirm_route", Type.KEYSYM, GLFW.GLFW_KEY_KP_ENTER, CAT);
    public static final KeyMapping OPEN_TUTORIAL = new KeyMapping("key.iv.open_tutorial", Type.KEYSYM, GLFW.GLFW_KEY_F6, CAT);
    public static final KeyMapping OPEN_VIDEO_TUTORIAL = new KeyMapping("key.iv.open_video_tutorial", Type.KEYSYM, GLFW.GLFW_KEY_F12, CAT);

    // Walk Mode Footage keys (Backslash + Period, Comma, Apostrophe)
    public static final KeyMapping WALK_MODE_CLOSE = new KeyMapping("key.iv.walk_mode_close", Type.KEYSYM, GLFW.GLFW_KEY_BACKSLASH, CAT);
    /**
     * Each default is only a starting binding. Minecraft stores the player's choice for each
     * mapping, so changing a default here affects only players whose options have no saved entry
     * for that mapping.
     */
    public static final KeyMapping WALK_MODE_SEEK_FWD = new KeyMapping("key.iv.walk_mode_seek_fwd", Type.KEYSYM, GLFW.GLFW_KEY_PERIOD, CAT);
    public static final KeyMapping WALK_MODE_SEEK_BACK = new KeyMapping("key.iv.walk_mode_seek_back", Type.KEYSYM, GLFW.GLFW_KEY_COMMA, CAT);
    public static final KeyMapping WALK_MODE_PAUSE = new KeyMapping("key.iv.walk_mode_pause", Type.KEYSYM, GLFW.GLFW_KEY_APOSTROPHE, CAT);
    public static final KeyMapping TOGGLE_WAYPOINT_DEBUG = new KeyMapping("key.iv.toggle_waypoint_debug", Type.KEYSYM, GLFW.GLFW_KEY_F9, CAT);
    public static final KeyMapping TOGGLE_COLLISION_DEBUG = new KeyMapping("key.iv.toggle_collision_debug", Type.KEYSYM, GLFW.GLFW_KEY_F10, CAT);
    public static final KeyMapping ADMIN_SAFE_ZONE_MARK = new KeyMapping("key.iv.admin_safe_zone_mark", Type.KEYSYM, GLFW.GLFW_KEY_F8, CAT);

    /**
     * Runs when NeoForge posts RegisterKeyMappingsEvent on a bus this class is subscribed to. Each
     * constant declared above is passed to register once; a constant left out of this list would
     * still exist but would not appear in the controls screen or be saved with the options.
     */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent e) {
        // The list matches the declarations apart from order, so a new mapping needs both a
        // constant and a line here.
        e.register(SET_HOME);
        e.register(SET_FIELD);
        e.register(SET_MINE);
        e.register(SET_LUMBER_AREA);
        e.register(ASSIGN_MINER_DRILL);
        e.register(SET_DRILL_WORK_AREA);
        e.register(SET_WELL_CRANK);
        e.register(SET_BASIN);
        e.register(ORDER_MOVE);
        e.register(FINISH_TRANSPORTER_ROUTE);
        e.register(CYCLE_FORMATION);
        e.register(STATION_GUARD);
        e.register(MORTAR_ASSIGN);
        e.register(MORTAR_MANAGE);
        e.register(OCCUPY_POSITION);
        e.register(CATAPULT_FIRE);
        e.register(WEAPON_AAA_TOGGLE);
        e.register(GUN_RELOAD);
        e.register(GUN_SCOPE_MENU);
        e.register(OPEN_INV);
        e.register(TOGGLE_MINIMAP);
        e.register(OPEN_MAP);
        e.register(TOGGLE_MAP_DETAIL);
        e.register(ARCHITECTURE_MENU);
        e.register(OPEN_GROUPS_SCREEN);
        e.register(OPEN_KICK_COMMUNITY);
        e.register(VEHICLE_DISMOUNT);
        e.register(VEHICLE_ENGINE_START);
        e.register(VEHICLE_BRAKE);
        e.register(VEHICLE_HANDBRAKE);
        e.register(VEHICLE_PRECISION);
        e.register(VEHICLE_INVENTORY);
        e.register(PLANE_UP);
        e.register(PLANE_DOWN);
        e.register(PIPE_ADD_WAYPOINT);
        e.register(PIPE_CONFIRM_ROUTE);
        e.register(OPEN_TUTORIAL);
        e.register(OPEN_VIDEO_TUTORIAL);
        e.register(WALK_MODE_CLOSE);
        e.register(WALK_MODE_SEEK_FWD);
        e.register(WALK_MODE_SEEK_BACK);
        e.register(WALK_MODE_PAUSE);
        e.register(TOGGLE_WAYPOINT_DEBUG);
        e.register(TOGGLE_COLLISION_DEBUG);
        e.register(ADMIN_SAFE_ZONE_MARK);
    }
}
