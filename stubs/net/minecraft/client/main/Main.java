// The stand-in launcher: loads the mod as NeoForge does, starts the integrated server and plays a player's lines.
package net.minecraft.client.main;

import com.fenravan.iv.IntelligentVillagers;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.core.Direction;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Unlike the game's Main, which parses launch options and opens the game window, this one takes
 * only a world folder. It loads the mod once by posting its registration and setup events in turn,
 * then starts an integrated server with one opped player joined on both sides. It then plays lines
 * from standard input until .quit or the end of input. Each line runs as a slash command, as chat
 * or as a dot-prefixed action. Afterwards deliver hands queued payloads to their handlers, and
 * readClient copies server state straight onto the client objects and collects what the player
 * would see, with no network between the two sides.
 */
public final class Main {
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** NeoForge's order of filling the registries: fluid types, then the game's own order. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(NeoForgeRegistries.Keys.FLUID_TYPES,
            Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM,
            Registries.PARTICLE_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.FEATURE, Registries.CREATIVE_MODE_TAB);
    private static IEventBus modBus;
    private static RuntimeException loadFailure;

    private final IntegratedServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<String> out = new ArrayList<>();
    private boolean stopped;

    public static void main(String[] args) throws IOException {
        Main game = boot(Path.of(args.length > 0 ? args[0] : "run/world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !game.stopped && (line = in.readLine()) != null; ) {
            try {
                game.run(line).forEach(System.out::println);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        game.quit();
    }

    /** Loads the mod once per JVM, then starts a fresh integrated server on worldDir with the player joined. */
    public static Main boot(Path worldDir) {
        loadMod();
        return new Main(worldDir);
    }

    public IntegratedServer server() { return server; }

    public ServerLevel level() { return level; }

    public ServerPlayer player() { return player; }

    // ---- the mod's load, as FML does it ----

    private static synchronized void loadMod() {
        if (loadFailure != null) throw loadFailure;
        if (modBus != null) return;
        try {
            FMLEnvironment.dist = Dist.CLIENT;
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(IntelligentVillagers.MODID);
            new IntelligentVillagers(bus, container);
            loadConfigs(container);
            for (Class<?> c : subscribers()) {
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                try {
                    (s.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(c);
                } catch (RuntimeException e) {
                    throw new IllegalStateException("Mod loading failed registering " + c.getName() + ": " + e, e);
                }
            }
            // A RegisterEvent goes out only for the listed registries, whereas NeoForge fires one
            // for every registry; a mod registering into any other registry gets no event here.
            for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
                post(bus, new RegisterEvent(key, BuiltInRegistries.REGISTRY.get(key.location())));
            }
            Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
            post(bus, new EntityAttributeCreationEvent(attributes));
            attributes.forEach(DefaultAttributes::put);
            post(bus, new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
            post(bus, new RegisterPayloadHandlersEvent());
            post(bus, new RegisterKeyMappingsEvent());
            post(bus, new RegisterMenuScreensEvent());
            post(bus, new EntityRenderersEvent.RegisterLayerDefinitions());
            post(bus, new EntityRenderersEvent.RegisterRenderers());
            post(bus, new RegisterClientReloadListenersEvent());
            loadLanguage();
            loadBlockTags();
            post(bus, new FMLClientSetupEvent());
            modBus = bus;
        } catch (RuntimeException e) {
            loadFailure = e;
            throw e;
        }
    }

    /** The mod's configs, from config/<file name> where that file exists (key = value lines under [section] headers). */
    private static void loadConfigs(ModContainer container) {
        for (ModConfig config : container.getConfigs()) {
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            if (!Files.isRegularFile(file)) continue;
            Map<String, String> entries = new HashMap<>();
            String section = "";
            try {
                // Lines are read one by one here, not by a TOML parser as NeoForge does. A section
                // header becomes a key prefix, and a '#' counts only at the start of a line, so a
                // trailing comment after a value stays part of that value.
                for (String line : Files.readAllLines(file)) {
                    line = line.strip();
                    if (line.startsWith("[") && line.endsWith("]") && !line.contains("=")) section = line.substring(1, line.length() - 1).strip() + ".";
                    else if (!line.startsWith("#") && line.contains("=")) {
                        entries.put(section + line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Reading config " + file + " failed: " + e, e);
            }
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().values()) {
                String raw = entries.get(String.join(".", value.getPath()));
                if (raw != null) set(value, raw);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, String raw) {
        Object d = value.getDefault();
        String text = raw.replaceAll("^\"|\"$", "");
        // The text is parsed by the type of the default, and enum names are matched
        // case-sensitively. A malformed number or name throws and fails the load, where NeoForge
        // corrects an invalid entry when it loads the file.
        Object parsed = d instanceof Boolean ? Boolean.valueOf(text) : d instanceof Integer ? Integer.valueOf(text)
                : d instanceof Long ? Long.valueOf(text) : d instanceof Double ? Double.valueOf(text)
                : d instanceof Enum<?> e ? Enum.valueOf((Class) e.getDeclaringClass(), text)
                : d instanceof List<?> ? Arrays.stream(raw.replaceAll("^\\[|\\]$", "").split(","))
                        .map(s -> s.strip().replaceAll("^\"|\"$", "")).filter(s -> !s.isEmpty()).toList()
                : text;
        value.set((T) parsed);
    }

    /** The client's language: the mod's en_us entries, as the resource reload loads them. */
    private static void loadLanguage() {
        Map<String, String> entries = new HashMap<>();
        // Only this mod's en_us file is read, whereas the game merges every pack's file for the
        // chosen language; any other key gets its fallback.
        try (InputStream in = IntelligentVillagers.class.getResourceAsStream("/assets/intelligentvillagers/lang/en_us.json")) {
            if (in != null) {
                new com.google.gson.Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), com.google.gson.JsonObject.class)
                        .entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Reading the language failed: " + e, e);
        }
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

            @Override
            public boolean has(String key) { return entries.containsKey(key); }
        });
    }

    /** The mod's block tags from its data folder (data/<mod>/tags/block/*.json), bound onto the blocks they name. */
    @SuppressWarnings("unchecked")
    private static void loadBlockTags() {
        java.net.URL dir = IntelligentVillagers.class.getResource("/data/" + IntelligentVillagers.MODID + "/tags/block");
        // Tags are bound only when the data folder is a plain directory, so from a jar nothing is
        // bound. An unknown id is skipped silently, where the game's tag loader reports missing
        // required entries.
        if (dir == null || !"file".equals(dir.getProtocol())) return;
        try (var files = Files.list(Path.of(dir.toURI()))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                String name = file.getFileName().toString().replaceAll("\\.json$", "");
                TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(IntelligentVillagers.MODID, name));
                com.google.gson.JsonObject json = new com.google.gson.Gson().fromJson(Files.readString(file), com.google.gson.JsonObject.class);
                Set<Block> members = new HashSet<>();
                for (com.google.gson.JsonElement value : json.getAsJsonArray("values")) {
                    String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    if (id.startsWith("#")) {
                        TagKey<Block> ref = TagKey.create(Registries.BLOCK, ResourceLocation.parse(id.substring(1)));
                        // A '#' reference matches only tags already bound at this point. Files are
                        // taken in name order, so a reference to a later file of this mod finds no
                        // blocks.
                        for (Block block : BuiltInRegistries.BLOCK) if (BuiltInRegistries.BLOCK.wrapAsHolder(block).is(ref)) members.add(block);
                    } else if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(id))) {
                        members.add(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)));
                    }
                }
                for (Block block : members) {
                    Holder.Reference<Block> holder = (Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(block);
                    Set<TagKey<Block>> tags = new HashSet<>(holder.tags().toList());
                    tags.add(tag);
                    holder.bindTags(tags);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Reading the block tags failed: " + e, e);
        }
    }

    /** A listener that throws stops the load, naming the event, as the loading screen does. */
    private static <E extends Event> E post(IEventBus bus, E event) {
        try {
            return bus.post(event);
        } catch (RuntimeException | LinkageError e) {
            throw new IllegalStateException("Mod loading failed in " + event.getClass().getName() + ": " + e, e);
        }
    }

    /** The mod's classes annotated @EventBusSubscriber for this mod and this side. */
    private static List<Class<?>> subscribers() {
        ClassLoader loader = IntelligentVillagers.class.getClassLoader();
        List<String> names = new ArrayList<>();
        try {
            for (Enumeration<URL> roots = loader.getResources("com/fenravan/iv"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI()).resolve("../../..").normalize();
                    try (Stream<Path> files = Files.walk(Path.of(root.toURI()))) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            // Subscribers are found by searching each class's raw bytes for the
                            // annotation's type descriptor rather than by FML's annotation scan;
                            // any class that merely mentions the type is only a candidate,
                            // filtered by the real annotation below.
                            if (f.toString().endsWith(".class") && contains(Files.readAllBytes(f))) names.add(base.relativize(f).toString());
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    try (JarFile jar = new JarFile(Path.of(URI.create(root.getPath().substring(0, root.getPath().indexOf("!/")))).toFile())) {
                        for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (e.getName().startsWith("com/fenravan/iv/") && e.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    if (contains(in.readAllBytes())) names.add(e.getName());
                                }
                            }
                        }
                    }
                }
            }
            List<Class<?>> found = new ArrayList<>();
            for (String name : names) {
                Class<?> c = Class.forName(name.replace('\\', '/').replace('/', '.').replaceAll("\\.class$", ""), false, loader);
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                if (s != null && (s.modid().isEmpty() || s.modid().equals(IntelligentVillagers.MODID))
                        && Arrays.asList(s.value()).contains(FMLEnvironment.dist)) found.add(c);
            }
            return found;
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Scanning the mod's classes failed: " + e, e);
        }
    }

    private static boolean contains(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1).contains(SUBSCRIBER);
    }

    // ---- the integrated server and the player's join ----

    private Main(Path worldDir) {
        server = new IntegratedServer(worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        minecraft.setSingleplayerServer(server);
        chatSeen = minecraft.gui.getChat().messages().size();
        PacketDistributor.drain();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        vanillaCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(l));
        level = server.overworld();
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        // A normal world's ground: grass at 63 on three layers of dirt, stone below, bedrock at the bottom.
        Map<Integer, BlockState> floor = new HashMap<>();
        for (int y = level.getMinBuildHeight() + 1; y < 60; y++) floor.put(y, Blocks.STONE.defaultBlockState());
        for (int y = 60; y < 63; y++) floor.put(y, Blocks.DIRT.defaultBlockState());
        floor.put(level.getMinBuildHeight(), Blocks.BEDROCK.defaultBlockState());
        floor.put(63, Blocks.GRASS_BLOCK.defaultBlockState());
        level.setFlatLayers(floor);
        minecraft.level.setFlatLayers(floor);
        level.setDefaultSpawnPos(new BlockPos(0, 64, 0), 0.0F);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        GameProfile profile = new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName());
        player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        server.getPlayerList().op(profile);
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        minecraft.setConnection(new net.minecraft.client.multiplayer.ClientPacketListener());
        minecraft.level.addFreshEntity(minecraft.player);
        minecraft.setScreen(null);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
        deliver();
    }

    /** Plain versions of the game's /give, /setblock, /summon, /tp and /time set, to set up a scene. */
    private void vanillaCommands() {
        command("give", a -> {
            Item item = known(BuiltInRegistries.ITEM, a[1]);
            int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
            target(a[0]).getInventory().add(new ItemStack(item, count));
            return "Gave " + count + " [" + new ItemStack(item).getHoverName().getString() + "] to " + target(a[0]).getScoreboardName();
        });
        command("setblock", a -> {
            BlockPos pos = pos(a, 0);
            // Block properties in brackets are cut off and the default state is placed, unlike the
            // game's /setblock, which applies them; any words after the block are ignored.
            Block block = known(BuiltInRegistries.BLOCK, a[3].replaceAll("\\[.*", ""));
            level.setBlockAndUpdate(pos, block.defaultBlockState());
            return "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        });
        command("summon", a -> {
            EntityType<?> type = known(BuiltInRegistries.ENTITY_TYPE, a[0]);
            Entity entity = type.create(level);
            Vec3 at = a.length >= 4 ? new Vec3(coord(a[1], player.getX()), coord(a[2], player.getY()), coord(a[3], player.getZ())) : player.position();
            entity.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
            level.addFreshEntity(entity);
            return "Summoned new " + entity.getName().getString();
        });
        command("tp", a -> {
            ServerPlayer who = a.length == 4 ? target(a[0]) : player;
            int i = a.length == 4 ? 1 : 0;
            who.teleportTo(level, coord(a[i], who.getX()), coord(a[i + 1], who.getY()), coord(a[i + 2], who.getZ()), who.getYRot(), who.getXRot());
            return "Teleported " + who.getScoreboardName();
        });
        // Only the set form exists here, unlike the game's /time with add and query, and the first
        // word is never read. The named times are the game's values: day 1000, noon 6000, night
        // 13000, midnight 18000.
        command("time", a -> {
            long time = switch (a[1]) {
                case "day" -> 1000L;
                case "noon" -> 6000L;
                case "night" -> 13000L;
                case "midnight" -> 18000L;
                default -> Long.parseLong(a[1]);
            };
            for (ServerLevel l : server.getAllLevels()) l.setDayTime(time);
            return "Set the time to " + time;
        });
    }

    private interface Plain {
        String run(String[] args);
    }

    /**
     * Each of these commands takes one greedy string split on single spaces and needs permission
     * level 2. A parse error or a missing argument becomes a syntax failure; for example "/tp 5"
     * gives "Incomplete command: /tp". The game's commands parse typed arguments instead.
     */
    private void command(String name, Plain body) {
        dispatcher.register(Commands.literal(name).requires(s -> s.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(ctx -> {
                    String done;
                    try {
                        done = body.run(StringArgumentType.getString(ctx, "args").split(" "));
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                        throw new CommandSyntaxException(e instanceof IndexOutOfBoundsException ? "Incomplete command: /" + name : e.getMessage());
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal(done), true);
                    return 1;
                })));
    }

    private static <T> T known(Registry<T> registry, String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!registry.containsKey(key)) throw new IllegalArgumentException("Unknown " + registry.key().location().getPath() + " '" + id + "'");
        return registry.get(key);
    }

    private ServerPlayer target(String name) {
        // Any word starting with @ means the one player here, unlike the game's selectors, which
        // can pick other entities, several players or none.
        ServerPlayer p = name.startsWith("@") ? player : server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player was found");
        return p;
    }

    private BlockPos pos(String[] a, int i) {
        return BlockPos.containing(coord(a[i], player.getX()), coord(a[i + 1], player.getY()), coord(a[i + 2], player.getZ()));
    }

    private static double coord(String s, double base) {
        // Only absolute and ~ relative forms exist, so the game's ^ local coordinates fail to
        // parse. With a base of 10.5, "~2" gives 12.5, "~" gives 10.5 and "3" gives 3.0.
        return s.startsWith("~") ? base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0.0) : Double.parseDouble(s);
    }

    // ---- the player's lines ----

    /** Plays one input line and returns what reached the player. */
    public List<String> run(String line) {
        out.clear();
        String text = line.strip();
        String[] a = text.split("\\s+");
        if (text.isEmpty()) return List.copyOf(out);
        if (text.startsWith("/")) {
            runCommand(text.substring(1));
        } else if (!text.startsWith(".")) {
            chat(text);
        } else if (a[0].equals(".quit")) {
            quit();
        } else if (a[0].equals(".tick")) {
            int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
            for (int i = 0; i < n; i++) tick();
        } else if (a[0].equals(".use")) {
            if (a.length >= 4) {
                BlockHitResult hit = look(pos(a, 1));
                // The client's right-click event comes first: a listener that takes the click (a built vehicle's block) cancels the use.
                if (!NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND)).isCanceled()) {
                    InteractionResult client = useItemOn(minecraft.player, hit);
                    useItemOn(player, hit);
                    if (!client.consumesAction()) useItem();
                }
            } else {
                useItem();
            }
        } else if (a[0].equals(".hit")) {
            hit(look(pos(a, 1)).getBlockPos());
        } else if (a[0].equals(".place")) {
            BlockPos pos = pos(a, 1);
            look(pos);
            useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        } else if (a[0].equals(".interact")) {
            interact(rest(text));
        } else if (a[0].equals(".look")) {
            look(pos(a, 1));
        } else if (a[0].equals(".key")) {
            KeyMapping key = KeyMapping.byName(rest(text));
            if (key == null) throw new IllegalArgumentException("No key mapping " + rest(text));
            key.setDown(true);
            NeoForge.EVENT_BUS.post(new InputEvent.Key());
            minecraft.tick();
            key.setDown(false);
            NeoForge.EVENT_BUS.post(new InputEvent.Key());
        } else if (a[0].equals(".click")) {
            AbstractWidget w = widgets().stream().filter(x -> x.getMessage().getString().equalsIgnoreCase(rest(text))).findFirst().orElse(null);
            if (w == null && !(a.length == 3 && a[1].matches("\\d+") && a[2].matches("\\d+"))) {
                throw new IllegalArgumentException("No widget " + rest(text) + " on the screen");
            }
            double x = w != null ? w.getX() + w.getWidth() / 2.0 : Integer.parseInt(a[1]);
            double y = w != null ? w.getY() + w.getHeight() / 2.0 : Integer.parseInt(a[2]);
            // A frame is drawn at the mouse before the press, so what the screen draws itself knows what is under it.
            if (w == null) minecraft.screen.render(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), (int) x, (int) y, minecraft.getTimer().getGameTimeDeltaPartialTick(false));
            // The mouse handler posts the press to the screen's listeners first; a cancelled press never reaches the screen.
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(minecraft.screen, x, y, 0)).isCanceled()) minecraft.screen.mouseClicked(x, y, 0);
            if (minecraft.screen != null) minecraft.screen.mouseReleased(x, y, 0);
        } else if (a[0].equals(".type")) {
            List<AbstractWidget> widgets = widgets();
            EditBox box = minecraft.screen.getFocused() instanceof EditBox f ? f : widgets.stream()
                    .filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No edit box on the screen"));
            minecraft.screen.setFocused(box);
            for (char c : rest(text).toCharArray()) minecraft.screen.charTyped(c, 0);
        } else if (a[0].equals(".esc")) {
            if (minecraft.screen != null) minecraft.screen.keyPressed(256, 0, 0);
        } else {
            out.add("Unknown line: " + text);
        }
        deliver();
        return List.copyOf(out);
    }

    /** Turns the player to look at the block; the client's crosshair is on it. */
    private BlockHitResult look(BlockPos pos) {
        Vec3 d = Vec3.atCenterOf(pos).subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F);
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        player.setYHeadRot(player.getYRot());
        // The line of sight meets the block's shape where the game's pick would; a block without one is hit at its centre.
        BlockHitResult onShape = level.getBlockState(pos).getShape(level, pos).clip(player.getEyePosition(), player.getEyePosition().add(d.scale(2.0)), pos);
        BlockHitResult hit = onShape != null ? onShape : new BlockHitResult(Vec3.atCenterOf(pos), Direction.getNearest(-d.x, -d.y, -d.z), pos, false);
        minecraft.hitResult = hit;
        readClient();
        return hit;
    }

    /** Right-click on a block on one side: the event, the block's use with the item and without, then the item's. */
    private InteractionResult useItemOn(Player p, BlockHitResult hit) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit.getDirection()));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = p.getItemInHand(hand);
        BlockState state = p.level().getBlockState(hit.getBlockPos());
        if (!(p.isSecondaryUseActive() && !stack.isEmpty())) {
            ItemInteractionResult withItem = state.useItemOn(stack, p.level(), p, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult without = state.useWithoutItem(p.level(), p, hit);
                if (without.consumesAction()) return without;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : useOn(new UseOnContext(p, hand, hit));
    }

    /** The item's use on a block; on the server a block it placed is announced and taken back if a listener cancels. */
    private InteractionResult useOn(UseOnContext ctx) {
        if (ctx.getLevel().isClientSide || !(ctx.getItemInHand().getItem() instanceof BlockItem)) return ctx.getItemInHand().getItem().useOn(ctx);
        BlockPos at = new BlockPlaceContext(ctx).getClickedPos();
        BlockState before = level.getBlockState(at);
        ItemStack held = ctx.getItemInHand().copy();
        InteractionResult result = ctx.getItemInHand().getItem().useOn(ctx);
        if (level.getBlockState(at) != before && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level.dimension(), level, at, Block.UPDATE_ALL), level.getBlockState(at.below()), player)).isCanceled()) {
            level.setBlock(at, before, Block.UPDATE_ALL);
            player.setItemInHand(ctx.getHand(), held);
            return InteractionResult.FAIL;
        }
        return result;
    }

    /** Right-click in the air with the held item, on the client and then on the server. */
    private void useItem() {
        for (Player p : List.of(minecraft.player, player)) {
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)).isCanceled()) continue;
            ItemStack stack = p.getMainHandItem();
            ItemStack result = stack.isEmpty() ? stack : stack.getItem().use(p.level(), p, InteractionHand.MAIN_HAND).getObject();
            if (result != stack) p.setItemInHand(InteractionHand.MAIN_HAND, result);
            readClient();
        }
    }

    /** Left-click and break the block: the click event, the block's attack, the break event, its removal with drops. */
    private void hit(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos, Direction.UP));
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP)).isCanceled()) return;
        BlockState state = level.getBlockState(pos);
        state.attack(level, pos, player);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return;
        level.destroyBlock(pos, !player.isCreative(), player);
    }

    /** Right-click the nearest entity of that type id or name: the event, then the entity's own interaction. */
    private void interact(String what) {
        Entity target = null;
        for (Entity e : level.getAllEntities()) {
            String id = String.valueOf(EntityType.getKey(e.getType()));
            boolean match = e != player && (id.equals(what) || id.endsWith(":" + what) || e.getName().getString().equalsIgnoreCase(what));
            if (match && (target == null || e.distanceToSqr(player) < target.distanceToSqr(player))) target = e;
        }
        if (target == null) throw new IllegalArgumentException("No entity " + what + " in the level");
        look(target.blockPosition());
        if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled()) {
            player.interactOn(target, InteractionHand.MAIN_HAND);
        }
    }

    private static String rest(String text) {
        int space = text.indexOf(' ');
        return space < 0 ? "" : text.substring(space + 1).strip();
    }

    private List<AbstractWidget> widgets() {
        if (minecraft.screen == null) throw new IllegalArgumentException("No screen is open");
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : minecraft.screen.children()) if (child instanceof AbstractWidget w && w.visible) widgets.add(w);
        return widgets;
    }

    private void runCommand(String command) {
        CommandSourceStack source = new CommandSourceStack(new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) { player.sendSystemMessage(message); }

            @Override
            public boolean acceptsSuccess() { return true; }

            @Override
            public boolean acceptsFailure() { return true; }
        }, player.position(), level, player.hasPermissions(4) ? 4 : 0, player.getScoreboardName(), player.getDisplayName(), server, player);
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        try {
            if (event.getException() != null) throw event.getException();
            if (!event.isCanceled()) dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (Throwable e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /**
     * Chat is broadcast as a system message prefixed with the player's name, not as a signed
     * player chat message as in the game.
     */
    private void chat(String text) {
        ClientChatEvent typed = NeoForge.EVENT_BUS.post(new ClientChatEvent(text));
        if (typed.isCanceled()) return;
        text = typed.getMessage();
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (!event.isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("<" + player.getScoreboardName() + "> ").append(event.getMessage()), false);
        }
    }

    /** One game tick: the server's (levels, entities, block entities, players), then the client's. */
    private void tick() {
        server.tickServer(() -> true);
        deliver();
        minecraft.tick();
        deliver();
    }

    /** Hands the payloads waiting in the outbox to their registered handlers until none is left, then reads the client. */
    private void deliver() {
        for (List<PacketDistributor.Sent> sent = PacketDistributor.drain(); !sent.isEmpty(); sent = PacketDistributor.drain()) {
            for (PacketDistributor.Sent s : sent) handle(s);
        }
        readClient();
    }

    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> void handle(PacketDistributor.Sent sent) {
        // The payload object is handed over in process and never encoded, so its codec is not
        // exercised here as it would be over a real connection.
        PayloadRegistrar.Registration<T> reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().get(sent.payload().type().id());
        if (reg == null) {
            out.add("[unregistered payload " + sent.payload().type().id() + "]");
            return;
        }
        Player to = sent.player() == null ? player : minecraft.player;
        if (sent.player() != null && sent.player() != player) return;
        reg.handler().handle((T) sent.payload(), new IPayloadContext() {
            @Override
            public Player player() { return to; }

            @Override
            public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable task) {
                java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
                Runnable work = () -> {
                    task.run();
                    done.complete(null);
                };
                if (to == player) server.execute(work);
                else minecraft.execute(work);
                return done;
            }
        });
    }

    private int chatSeen;
    private Screen shown;

    /** What reached the player since the last look: chat, the action bar, the screen opened or closed. */
    private void readClient() {
        // Client state is copied straight from the server objects on each read: position, time,
        // inventory, entities and the open menu's data. This takes the place of the game's
        // packets.
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        minecraft.level.setGameTime(level.getGameTime());
        minecraft.level.setDayTime(level.getDayTime());
        trackEntities();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            minecraft.player.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        minecraft.player.getInventory().selected = player.getInventory().selected;
        if (minecraft.player.containerMenu != null && player.containerMenu != null && minecraft.player.containerMenu != player.containerMenu
                && minecraft.player.containerMenu.containerId == player.containerMenu.containerId) player.containerMenu.sendDataTo(minecraft.player.containerMenu);
        List<Component> chat = minecraft.gui.getChat().messages();
        for (; chatSeen < chat.size(); chatSeen++) out.add(chat.get(chatSeen).getString());
        Component overlay = minecraft.gui.takeOverlayMessage();
        if (overlay != null) out.add("[action bar] " + overlay.getString());
        if (minecraft.screen != shown) {
            if (shown != null) out.add("[screen closed] " + shown.getTitle().getString());
            shown = minecraft.screen;
            if (shown != null) {
                StringBuilder s = new StringBuilder("[screen] " + shown.getTitle().getString() + " (" + shown.getClass().getSimpleName() + ")");
                for (AbstractWidget w : widgets()) s.append(w instanceof EditBox box ? " {" + box.getValue() + "}" : " [" + w.getMessage().getString() + "]");
                out.add(s.toString());
            }
        }
    }

    /** The client's level sees the level's other entities, as the entity tracker sends them: spawned, moved, their data, removed; the player rides what it rides on the server. */
    private void trackEntities() {
        Map<Integer, Entity> tracked = new HashMap<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player) continue;
            Entity copy = minecraft.level.getEntity(e.getId());
            if (copy == null && (copy = e.getType().create(minecraft.level)) != null) {
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                minecraft.level.addFreshEntity(copy);
            }
            if (copy == null) continue;
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            copy.getEntityData().assignValues(e.getEntityData());
            tracked.put(e.getId(), copy);
        }
        for (Entity c : minecraft.level.entitiesForRendering()) {
            if (!(c instanceof Player) && tracked.get(c.getId()) != c) c.discard();
        }
        Entity ridden = player.getVehicle() == null ? null : tracked.get(player.getVehicle().getId());
        if (minecraft.player.getVehicle() != ridden) {
            minecraft.player.stopRiding();
            if (ridden != null) minecraft.player.startRiding(ridden, true);
        }
    }

    /** Stopping events, the levels' saved data written, stopped. */
    public void quit() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        player.disconnect();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        for (ServerLevel l : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(l));
            l.getDataStorage().save();
        }
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
