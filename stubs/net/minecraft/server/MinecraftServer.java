// Stand-in for Minecraft's MinecraftServer: holds its levels, its player list and its tick count; the game itself is not served here.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * The server is built on the thread that will tick it, with the overworld, nether and end, and
 * ticks only when tickServer is called; halt merely sets the stopped flag. World data,
 * dedicated-server status and default game type are fixed values. tell runs a task at once on the
 * server thread, where the game always queues it for a later tick.
 */
public class MinecraftServer implements java.util.concurrent.Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Path worldPath;
    private final Thread serverThread;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.serverThread = Thread.currentThread();
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** The server's own messages go to its log. */
    public void sendSystemMessage(net.minecraft.network.chat.Component message) { com.mojang.logging.LogUtils.getLogger().info(message.getString()); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    public WorldData getWorldData() {
        return new WorldData() {
            @Override
            public String getLevelName() { return "world"; }

            @Override
            public boolean isAllowCommands() { return false; }
        };
    }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public int getTickCount() { return tickCount; }

    public void tickServer(java.util.function.BooleanSupplier haveTime) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (ServerPlayer player : new java.util.ArrayList<>(playerList.getPlayers())) player.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public boolean isDedicatedServer() { return false; }

    public GameType getDefaultGameType() { return GameType.SURVIVAL; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Work handed over from another thread waits for the next tick, on the server's thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void tell(TickTask task) { execute(task); }

    public boolean isStopped() { return stopped; }

    public void halt(boolean wait) { stopped = true; }
}
