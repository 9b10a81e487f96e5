// Stand-in for Minecraft's Minecraft client: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private final Window window = new Window();
    private final User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private Overlay overlay;
    private PackRepository resourcePackRepository;
    private ResourceManager resourceManager;
    /** The game's thread; work handed over from any other waits here for the next tick. */
    private final Thread thread = Thread.currentThread();
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        // Built on the first call here, while the game sets the instance when its client is
        // constructed at startup.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void setScreen(Screen screen) {
        // Null only closes the open screen here, while the game opens the title screen when no
        // level is loaded and fires screen events.
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void resizeDisplay() {
        int scale = options.guiScale().get();
        // A scale of 0 gives 1 here, while the game treats 0 as auto and picks the largest scale
        // that fits the window.
        window.setGuiScale(scale > 0 ? scale : 1);
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One client tick: the work handed over since the last, then the client's tick events around the open screen's tick. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /**
     * Never paused here, unlike the game, which pauses a singleplayer world behind a pausing
     * screen.
     */
    public boolean isPaused() { return false; }

    public Window getWindow() { return window; }

    public User getUser() { return user; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public TextureManager getTextureManager() { return textureManager; }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        // The location is ignored and each lookup builds a new sprite, whereas the game looks the
        // sprite up in the named atlas.
        return TextureAtlasSprite::new;
    }

    public LanguageManager getLanguageManager() { return languageManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public SoundManager getSoundManager() { return soundManager; }

    public MusicManager getMusicManager() { return musicManager; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /**
     * A fixed delta of 1 here, while the game's timer follows real elapsed time.
     */
    public DeltaTracker getTimer() { return DeltaTracker.ONE; }

    public long getFrameTimeNs() { return 0L; }

    public ClientPacketListener getConnection() { return connection; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** The integrated server this client plays on (the launcher's world load). */
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public Overlay getOverlay() { return overlay; }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }

    public ResourceManager getResourceManager() { return resourceManager; }

    /**
     * Returns at once with nothing reloaded, unlike the game, which reloads resources before
     * completing.
     */
    public CompletableFuture<Void> reloadResourcePacks() { return CompletableFuture.completedFuture(null); }
}
