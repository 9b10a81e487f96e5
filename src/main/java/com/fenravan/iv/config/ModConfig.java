/*
 * Builds one NeoForge config spec holding all of the mod's settings, grouped into five sections.
 * The static initialiser passes a single builder through the Costs, Client, Conversation, Online
 * and CountrySeller constructors in turn. Each constructor pushes its own section, defines its
 * values and pops, and only then is COMMON_SPEC built. The public final fields hold the value
 * handles, which callers read with get() once the spec is loaded.
 */
package com.fenravan.iv.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Central config singleton.
 *
 * <p>Sub-classes group values by feature. Public fields are
 * {@link ModConfigSpec} wrappers — call {@code .get()} at runtime to read
 * the current value.</p>
 */
public final class ModConfig {

    /**
     * The built spec. It must be registered with the mod for the handles in the section objects to
     * return values from the file.
     */
    public static final ModConfigSpec COMMON_SPEC;
    public static final Costs COSTS;
    public static final Client CLIENT;
    public static final Conversation CONVERSATION;
    public static final Online ONLINE;
    public static final CountrySeller COUNTRY_SELLER;

    static {
        // One builder is shared by all sections, so the constructor order here fixes the order of
        // sections in the generated file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        COSTS = new Costs(b);
        CLIENT = new Client(b);
        CONVERSATION = new Conversation(b);
        ONLINE = new Online(b);
        COUNTRY_SELLER = new CountrySeller(b);
        // Built last, after every constructor has defined its values. A value defined on the
        // builder afterwards would not belong to this spec.
        COMMON_SPEC = b.build();
    }

    /**
     * Private constructor: all access goes through the static fields.
     */
    private ModConfig() {}

    /** Costs and limits for the Barracks / soldier spawning system. */
    public static final class Costs {
        /**
         * Each IntValue carries the range given to defineInRange. For example, soldierCost accepts
         * 1 to 999999 with a default of 500.
         */
        public final ModConfigSpec.IntValue soldierCost;
        public final ModConfigSpec.IntValue archerCost;
        public final ModConfigSpec.IntValue crossbowCost;
        public final ModConfigSpec.IntValue maxUnitsPerBarracks;
        public final ModConfigSpec.IntValue maxUnitsNearby;
        public final ModConfigSpec.IntValue barracksCooldownSeconds;
        public final ModConfigSpec.IntValue barracksQueueSize;
        /**
         * Off by default. The two bread amounts below also default to 0, the bottom of their 0 to
         * 64 range.
         */
        public final ModConfigSpec.BooleanValue maintenanceEnabled;
        public final ModConfigSpec.IntValue maintenanceBreadPerSpawn;
        public final ModConfigSpec.IntValue perOwnerCap;
        public final ModConfigSpec.IntValue perVillageCap;
        public final ModConfigSpec.IntValue maintenanceBreadPerMinute;

        /**
         * The section constructors are package-private and are called from the static initialiser
         * above, which supplies the shared builder.
         */
        Costs(ModConfigSpec.Builder b) {
            // Every key in this class is stored under the barracks section, so the file key is
            // barracks.soldierCost, and likewise for the others.
            b.push("barracks");
            soldierCost = b.comment("Cost to hire a soldier (uses active currency from IVConfig. Default: 500 V)")
                    .defineInRange("soldierCost", 500, 1, 999999);
            archerCost = b.comment("Cost to hire an archer (uses active currency from IVConfig. Default: 750 V)")
                    .defineInRange("archerCost", 750, 1, 999999);
            crossbowCost = b.comment("Cost to hire a crossbowman (uses active currency from IVConfig. Default: 1000 V)")
                    .defineInRange("crossbowCost", 1000, 1, 999999);
            maxUnitsPerBarracks = b.comment("Hard limit of units per Barracks (nearby count)")
                    .defineInRange("maxUnitsPerBarracks", 6, 1, 128);
            maxUnitsNearby = b.comment("Radius for counting nearby units around Barracks")
                    .defineInRange("maxUnitsNearby", 24, 4, 128);
            barracksCooldownSeconds = b.comment("Cooldown after spawning a unit (seconds)")
                    .defineInRange("barracksCooldownSeconds", 5, 0, 600);
            barracksQueueSize = b.comment("Queue capacity per Barracks")
                    .defineInRange("barracksQueueSize", 5, 1, 64);
            // A boolean entry: unlike the int entries it has no range, only true or false.
            maintenanceEnabled = b.comment("Charge maintenance items on spawn")
                    .define("maintenanceEnabled", false);
            maintenanceBreadPerSpawn = b.comment("Bread cost per unit on spawn when maintenance is enabled")
                    .defineInRange("maintenanceBreadPerSpawn", 0, 0, 64);
            perOwnerCap = b.comment("Max units per Barracks owner in nearby radius")
                    .defineInRange("perOwnerCap", 6, 1, 128);
            // Allows up to 512, a wider range than the 128 ceiling of maxUnitsPerBarracks and
            // perOwnerCap.
            perVillageCap = b.comment("Approx global cap per village/area (near Barracks)")
                    .defineInRange("perVillageCap", 20, 1, 512);
            maintenanceBreadPerMinute = b.comment("Bread per minute for active units when maintenance is enabled")
                    .defineInRange("maintenanceBreadPerMinute", 0, 0, 64);
            // Closing the barracks section here is what lets the next constructor start its own
            // section at the top level.
            b.pop();
        }
    }

    /** Options that only make sense on the client. */
    public static final class Client {
        /**
         * A double handle whose file value must lie between 0.01 and 2.0, with a default of 0.25.
         */
        public final ModConfigSpec.DoubleValue groupsZoom;
        public final ModConfigSpec.IntValue kickChatRefreshSeconds;
        public final ModConfigSpec.BooleanValue kickReducedMotion;
        public final ModConfigSpec.BooleanValue kickStreamOpenInGame;
        /**
         * The only Client boolean that defaults to true; kickReducedMotion and
         * kickStreamOpenInGame default to false.
         */
        public final ModConfigSpec.BooleanValue kickStreamReminderInGame;

        Client(ModConfigSpec.Builder b) {
            // Keys here live under the client section of the same single spec the other sections
            // use.
            b.push("client");
            groupsZoom = b.comment("Initial zoom level for the Title Screen Groups panel.")
                    .defineInRange("groupsZoom", 0.25, 0.01, 2.0);
            // Bounded to 3 to 60 seconds, default 8.
            kickChatRefreshSeconds = b.comment("How often the KICK chat mirror is refetched, in seconds. The backend keeps the last 40 messages.")
                    .defineInRange("kickChatRefreshSeconds", 8, 3, 60);
            kickReducedMotion = b.comment("Disable the flying reaction effects in the KICK live-action screen. The counters and bars still update.")
                    .define("kickReducedMotion", false);
            kickStreamOpenInGame = b.comment("Where 'Watch the stream' goes when a remembered stream starts: true = the in-game KICK screen, false = kick.com in your browser, where you can also chat.")
                    .define("kickStreamOpenInGame", false);
            kickStreamReminderInGame = b.comment("Show a reminder in-game when a stream you remembered is about to start. The email reminder is separate and is opted into per stream on the website or in the KICK screen.")
                    .define("kickStreamReminderInGame", true);
            b.pop();
        }
    }

    /** Right-click conversation mode behaviour. */
    public static final class Conversation {
        /**
         * The key enabled also exists under onlineMode. The pushed section keeps the two apart as
         * conversation.enabled and onlineMode.enabled.
         */
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.IntValue cooldownSeconds;
        public final ModConfigSpec.DoubleValue chatRadius;
        public final ModConfigSpec.BooleanValue echoOwnMessages;

        Conversation(ModConfigSpec.Builder b) {
            b.push("conversation");
            enabled = b.comment("Enable right-click conversation mode with NPCs. " +
                            "When enabled, right-clicking a chat-NPC opens a conversation " +
                            "so the player can chat without typing the NPC's name.")
                    .define("enabled", true);
            // Bounded to 10 to 600 seconds, default 60.
            cooldownSeconds = b.comment("Seconds of chat inactivity before the conversation auto-ends.")
                    .defineInRange("cooldownSeconds", 60, 10, 600);
            // A double from 2.0 to 64.0 blocks, default 16.0.
            chatRadius = b.comment("Max distance in blocks to keep the conversation active. " +
                            "When the player walks further away, the conversation ends.")
                    .defineInRange("chatRadius", 16.0, 2.0, 64.0);
            echoOwnMessages = b.comment("Echo the player's own message back with '[Du -> Name]' prefix.")
                    .define("echoOwnMessages", true);
            b.pop();
        }
    }

    /** Online Mode settings. LOCAL remains default when false. */
    public static final class Online {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.BooleanValue globalMarketAi;
        /**
         * Plain define() without a range, so any string is accepted for this entry and for the
         * other string entries in Online.
         */
        public final ModConfigSpec.ConfigValue<String> backendBaseUrl;
        public final ModConfigSpec.ConfigValue<String> serverApiKey;
        public final ModConfigSpec.ConfigValue<String> worldId;
        public final ModConfigSpec.ConfigValue<String> serverId;
        /**
         * Held as free text: nothing here restricts it to the three names in its comment.
         */
        public final ModConfigSpec.ConfigValue<String> trustLevel;
        public final ModConfigSpec.BooleanValue strictSurvivalLock;
        public final ModConfigSpec.BooleanValue autoApplyClientOnlineToSingleplayer;
        public final ModConfigSpec.ConfigValue<String> allowedNamespacesCsv;
        public final ModConfigSpec.IntValue backendTimeoutSeconds;

        Online(ModConfigSpec.Builder b) {
            b.push("onlineMode");
            // Defaults to false, while globalMarketAi below defaults to true. Each is stored
            // independently of the other.
            enabled = b.comment("Master switch for VRRW Online Mode. LOCAL mode remains default when false.")
                    .define("enabled", false);
            globalMarketAi = b.comment("When onlineMode.enabled=true, use GLOBAL_MARKET_AI instead of GLOBAL_MARKET.")
                    .define("globalMarketAi", true);
            backendBaseUrl = b.comment("Wix _functions base URL. Never include admin secret here.")
                    .define("backendBaseUrl", "https://www.market-backend.example/_functions");
            serverApiKey = b.comment("Server secret for verified dedicated servers only. Leave empty on clients/singleplayer.")
                    .define("serverApiKey", "");
            worldId = b.comment("Stable ID for this world/server in the online market backend.")
                    .define("worldId", "local_world");
            serverId = b.comment("Stable ID for this dedicated server or singleplayer host.")
                    .define("serverId", "singleplayer");
            trustLevel = b.comment("SINGLEPLAYER, VERIFIED_SERVER, or OFFICIAL_SERVER. Backend still decides final trust.")
                    .define("trustLevel", "SINGLEPLAYER");
            // Defaults to true, like autoApplyClientOnlineToSingleplayer below.
            strictSurvivalLock = b.comment("Enable strict anti-cheat survival lock while online mode is active.")
                    .define("strictSurvivalLock", true);
            autoApplyClientOnlineToSingleplayer = b.comment("When the Title Screen Online Mode is activated on the client, automatically apply Online rules to newly created/opened singleplayer integrated worlds. Dedicated servers still use their own server config.")
                    .define("autoApplyClientOnlineToSingleplayer", true);
            // All namespaces live in one comma-separated string; splitting it is left to the code
            // that reads the value.
            allowedNamespacesCsv = b.comment("Comma separated mod namespaces allowed in Online Mode registry. Default blocks other mod items/entities.")
                    .define("allowedNamespacesCsv", "minecraft,intelligentvillagers,vrrw");
            // Bounded to 2 to 30 seconds, default 5.
            backendTimeoutSeconds = b.comment("Backend timeout for online economy calls.")
                    .defineInRange("backendTimeoutSeconds", 5, 2, 30);
            b.pop();
        }
    }

    /** country_seller: world spawn in a village and seller spacing. */
    public static final class CountrySeller {
        public final ModConfigSpec.BooleanValue spawnInVillage;
        public final ModConfigSpec.IntValue spawnSearchRadiusChunks;
        public final ModConfigSpec.IntValue minDistanceBetweenSellers;

        CountrySeller(ModConfigSpec.Builder b) {
            // Keys here use the section name country_seller, for example
            // country_seller.spawnInVillage.
            b.push("country_seller");
            spawnInVillage = b.comment("Place the world spawn of a newly created world in a village, so the player starts near a Country Seller. Online/Crossworld worlds are never moved.")
                    .define("spawnInVillage", true);
            // Bounded to 1 to 1000 chunks, default 100.
            spawnSearchRadiusChunks = b.comment("Search radius in chunks for the village used as world spawn")
                    .defineInRange("spawnSearchRadiusChunks", 100, 1, 1000);
            // Bounded to 16 to 2048 blocks, default 160.
            minDistanceBetweenSellers = b.comment("Minimum distance in blocks between two Country Seller houses. Villages that grew together, or one village larger than the flood-fill limit, get a single seller instead of several.")
                    .defineInRange("minDistanceBetweenSellers", 160, 16, 2048);
            b.pop();
        }
    }

}
