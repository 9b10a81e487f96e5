/*
 * Records which players have been through Albert's intro and runs that scene on the server.
 * startIntroScene spawns an AlbertEntity near the player, keeps an in-memory IntroSceneState,
 * gives Albert a story in the player's language and sends IntroSceneStateS2C(true). skipIntroScene
 * discards Albert and then calls onIntroComplete, the same end point a normal finish uses.
 * onIntroComplete marks the player as seen, drops the scene state, flags the data dirty and sends
 * IntroSceneStateS2C(false), with a currency check dropped only when the online economy is off.
 * Only the seen set is saved, as a flat int array; active scenes live only in memory.
 */
package com.fenravan.iv.intro;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.event.VillageStructureHandler;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.IntroSceneStateS2C;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.AlbertEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Albert's introduction scene for new players
 * Stores which players have already seen the intro
 */
public class IntroSceneManager extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntroSceneManager.class);
    /**
     * Key under which the overworld data storage saves this data; changing it would leave the
     * existing seen list unread and show the intro to everyone again.
     */
    private static final String DATA_NAME = "iv_intro_scenes";

    // State tracking
    private final Set<UUID> playersWhoSawIntro = new HashSet<>();
    /**
     * Keyed by player UUID; an entry lives from startIntroScene until onIntroComplete or
     * cancelIntroScene removes it, and while it exists a second start is refused. It is never
     * written by save, so scenes in progress are gone after a restart.
     */
    private final Map<UUID, IntroSceneState> activeScenes = new HashMap<>();

    /**
     * Data class for intro scene state
     */
    public record IntroSceneState(
        UUID playerUUID,
        UUID albertUUID,
        long startTime,
        Vec3 frozenPosition
    ) {}

    /**
     * Used by the storage factory for a world with no saved data, and by
     * renderDefaultIntroStoryFor to get a throwaway instance that only renders text.
     */
    public IntroSceneManager() {
        super();
    }

    /**
     * Deserializing constructor handed to the storage factory; the provider argument is not read,
     * only the tag.
     */
    public IntroSceneManager(CompoundTag tag, HolderLookup.Provider provider) {
        this();
        load(tag);
    }

    /**
     * Rebuilds the seen set from groups of four ints per UUID, in this order: high and low word of
     * the most significant bits, then high and low word of the least significant bits, the same
     * order save writes.
     */
    private void load(CompoundTag tag) {
        playersWhoSawIntro.clear();
        if (tag.contains("PlayersWhoSawIntro")) {
            int[] uuidParts = tag.getIntArray("PlayersWhoSawIntro");
            for (int i = 0; i < uuidParts.length - 1; i += 4) {
                // The low word is masked because a negative int would sign-extend: for parts
                // 0x00000001 and 0xFFFFFFFF the mask gives 0x00000001FFFFFFFF, while without it
                // the OR would set every high bit and yield 0xFFFFFFFFFFFFFFFF.
                long mostSig = ((long) uuidParts[i] << 32) | (uuidParts[i + 1] & 0xffffffffL);
                long leastSig = ((long) uuidParts[i + 2] << 32) | (uuidParts[i + 3] & 0xffffffffL);
                playersWhoSawIntro.add(new UUID(mostSig, leastSig));
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Inverse of load: a shift by 32 and cast keeps the high word, a plain cast keeps the low
        // 32 bits, so a set of two UUIDs becomes eight ints. Array order follows the HashSet
        // iteration and carries no meaning.
        int[] uuidParts = new int[playersWhoSawIntro.size() * 4];
        int i = 0;
        for (UUID uuid : playersWhoSawIntro) {
            uuidParts[i++] = (int)(uuid.getMostSignificantBits() >> 32);
            uuidParts[i++] = (int)uuid.getMostSignificantBits();
            uuidParts[i++] = (int)(uuid.getLeastSignificantBits() >> 32);
            uuidParts[i++] = (int)uuid.getLeastSignificantBits();
        }
        tag.putIntArray("PlayersWhoSawIntro", uuidParts);
        return tag;
    }

    /**
     * Always reads from the overworld storage whatever level is passed in, so all dimensions share
     * one instance. The factory's first constructor makes empty data and the second loads it from
     * the saved tag.
     */
    public static IntroSceneManager get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(IntroSceneManager::new, IntroSceneManager::new),
            DATA_NAME
        );
    }

    /**
     * Check if a player should see Albert's intro
     */
    public boolean shouldShowIntro(UUID playerUUID) {
        // True for any UUID not in the saved set, including players never seen before; it does not
        // look at activeScenes.
        return !playersWhoSawIntro.contains(playerUUID);
    }

    /**
     * SERVER: Start Albert's intro scene for a player
     * Spawns Albert and stores the scene state
     */
    public void startIntroScene(ServerPlayer player) {
        // Two guards keep a repeated call, for example on a second join, from spawning another
        // Albert: one for a player who already finished, one for a scene still running.
        if (!shouldShowIntro(player.getUUID())) {
            LOGGER.debug("Player {} has already seen intro", player.getName().getString());
            return;
        }

        if (activeScenes.containsKey(player.getUUID())) {
            LOGGER.debug("Player {} already in intro scene", player.getName().getString());
            return;
        }

        LOGGER.info("Starting intro scene for player: {}", player.getName().getString());

        // Spawn Albert near player
        ServerLevel level = player.serverLevel();
        BlockPos playerPos = player.blockPosition();
        // Chosen by a random search around the player; see findSpawnPosition for how the ground is
        // tested.
        BlockPos albertSpawnPos = findSpawnPosition(level, playerPos);

        AlbertEntity albert = new AlbertEntity(ModEntities.ALBERT.get(), level);
        // The +0.5 puts Albert in the middle of the block on X and Z; Y is the free air block
        // itself, so he stands on the solid block below it.
        albert.setPos(albertSpawnPos.getX() + 0.5, albertSpawnPos.getY(), albertSpawnPos.getZ() + 0.5);
        albert.setTargetPlayer(player);
        level.addFreshEntity(albert);

        // Store scene state
        Vec3 frozenPos = player.position();
        // startTime is wall-clock milliseconds, not game ticks; frozenPosition is the player's
        // exact position when the scene starts.
        IntroSceneState state = new IntroSceneState(
            player.getUUID(),
            albert.getUUID(),
            System.currentTimeMillis(),
            frozenPos
        );
        activeScenes.put(player.getUUID(), state);

        // Give Albert the intro story
        albert.setIntroStory(getDefaultIntroStory(player.getName().getString(), player));

        // Send start message in the player's language
        String welcomeMsg;
        // Any code other than en, fr, es or hr, for example it or ru, takes the German default
        // branch.
        String playerLang = getLanguageForPlayer(player);
        switch (playerLang) {
            case "en" -> welcomeMsg = "§6§l✦ A mysterious stranger approaches... ✦";
            case "fr" -> welcomeMsg = "§6§l✦ Un mystérieux étranger s'approche... ✦";
            case "es" -> welcomeMsg = "§6§l✦ Un misterioso extraño se acerca... ✦";
            case "hr" -> welcomeMsg = "§6§l✦ Misteriozni stranac se približava... ✦";
            default -> welcomeMsg = "§6§l✦ Ein mysteriöser Fremder nähert sich... ✦";
        }
        // The § codes set gold and bold text directly inside the literal, with no translation key.
        player.sendSystemMessage(Component.literal(welcomeMsg));

        // Send start packet
        PacketDistributor.sendToPlayer(player, new IntroSceneStateS2C(true), new CustomPacketPayload[0]);
    }

    /**
     * SERVER: Skip the current intro scene
     * Removes Albert and completes the intro as usual
     */
    public void skipIntroScene(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        // A null state means no scene is running for this player, so skipping does nothing and
        // nothing is marked as seen.
        IntroSceneState state = activeScenes.get(playerUUID);

        if (state == null) {
            LOGGER.debug("skipIntroScene: player {} not in active intro", player.getName().getString());
            return;
        }

        // discard Albert if still alive
        if (state.albertUUID() != null) {
            // Albert is looked up only in the player's current level by the UUID stored at spawn;
            // if he is not found there, the scene still completes below.
            Entity entity = player.serverLevel().getEntity(state.albertUUID());
            if (entity instanceof AlbertEntity albert) {
                albert.discard();
            }
        }

        // use normal completion to keep logic consistent
        onIntroComplete(player, null);
    }

    /**
     * Helper to get the player's language (voice-based fallback when there is no player)
     */
    private static String getLanguageForPlayer(ServerPlayer player) {
        // A null player falls back to the global voice setting; otherwise CitizenSpeechSystem
        // decides per player.
        if (player == null) return getLanguageFromPiperVoice();
        return CitizenSpeechSystem.getLanguageForPlayer(player);
    }

    /**
     * Legacy global helper: derives the language from the default citizen voice
     */
    @Deprecated
    private static String getLanguageFromPiperVoice() {
        // Maps the prefix of the configured default voice name to a language code, so a voice
        // starting with fr_ gives fr. A null or empty name, an unmatched prefix, or any exception
        // while reading the config gives de.
        try {
            String ttsVoice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
            if (ttsVoice == null || ttsVoice.isEmpty()) return "de";
            String voiceLower = ttsVoice.toLowerCase();
            if (voiceLower.startsWith("en_")) return "en";
            if (voiceLower.startsWith("de_")) return "de";
            if (voiceLower.startsWith("fr_")) return "fr";
            if (voiceLower.startsWith("es_")) return "es";
            if (voiceLower.startsWith("it_")) return "it";
            if (voiceLower.startsWith("hr_")) return "hr";
            if (voiceLower.startsWith("ru_")) return "ru";
            if (voiceLower.startsWith("nl_")) return "nl";
            if (voiceLower.startsWith("pl_")) return "pl";
            if (voiceLower.startsWith("pt_")) return "pt";
            return "de";
        } catch (Exception e) {
            return "de";
        }
    }

    /**
     * Makes up to 10 tries at a random angle on a circle of radius 10. The int cast truncates
     * toward zero, so at 45 degrees cos and sin times 10 are about 7.07 and the offset is (7, 0,
     * 7).
     */
    private BlockPos findSpawnPosition(ServerLevel level, BlockPos playerPos) {
        Random random = new Random();
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int dx = (int) (Math.cos(angle) * 10);
            int dz = (int) (Math.sin(angle) * 10);
            BlockPos checkPos = playerPos.offset(dx, 0, dz);
            // Scans from 5 blocks above to 5 below, so the highest fitting spot in that column
            // wins. A spot needs a solid block below and two air blocks, room for a two-block-tall
            // entity.
            for (int y = 5; y >= -5; y--) {
                BlockPos groundCheck = checkPos.offset(0, y, 0);
                if (level.getBlockState(groundCheck.below()).isSolid() &&
                    level.getBlockState(groundCheck).isAir() &&
                    level.getBlockState(groundCheck.above()).isAir()) {
                    return groundCheck;
                }
            }
        }
        // After 10 failed columns it returns this fixed offset, with no ground check.
        return playerPos.offset(5, 0, 5);
    }

    /**
     * Builds Albert's intro story in the player's language
     */
    private String getDefaultIntroStory(String playerName, ServerPlayer player) {
        // The amount is spelled out by formatAmountAsSpokenWords, which knows only English and
        // German words, so the fr, es and hr stories embed the German form of the number.
        String lang = getLanguageForPlayer(player);

        // Amount spelled out for speech
        String spokenAmount = formatAmountAsSpokenWords(getIntroCheckAmount(), lang);

        String story;
        switch (lang) {
            // Each template takes three %s values in order: player name, spoken amount, player
            // name again.
            case "en" -> story = String.format("""
                Hello traveler, I am Albert from the hills.
                
                Do you know where you are? Ah, I thought so.
                
                Here's how it works - if you want to talk to someone, just write their name in the chat. We all address each other by name here, %s.
                
                Let me tell you something - to help you get started, here's a small gift from me: A check for %s!
                
                Find a village and talk to Franzesco, the land trader.
                
                Tell him I sent you - I'm sure he'll give you a discount on buying a piece of land here.
                
                I wish we could finally flourish here. I've had everything I need for a very long time.
                
                That's why take the money, build an empire!
                
                But don't be too hard on your people - always remember, they are just friends helping you achieve happiness.
                
                Until then, all the best %s, we'll surely meet again!
                """, playerName, spokenAmount, playerName);
            case "fr" -> story = String.format("""
                Bonjour voyageur, je suis Albert des collines.
                
                Tu sais où tu es? Ah, c'est bien ce que je pensais.
                
                Ici, ça fonctionne comme ça - si tu veux parler à quelqu'un, écris simplement son nom dans le chat. On s'adresse tous par nos noms ici, %s.
                
                Laisse-moi te dire quelque chose - pour t'aider à démarrer, voici un petit cadeau de ma part: Un chèque de %s!
                
                Trouve un village et parle à Franzesco, le marchand de terres.
                
                Dis-lui que je t'ai envoyé - je suis sûr qu'il te fera une réduction pour acheter un bout de terrain ici.
                
                J'aimerais tellement qu'on puisse enfin prospérer ici. J'ai tout ce qu'il me faut depuis très longtemps.
                
                C'est pour ça, prends l'argent, construis un empire!
                
                Mais ne sois pas trop dur avec ton peuple - rappelle-toi toujours, ce sont des amis qui t'aident à atteindre le bonheur.
                
                En attendant, bonne chance %s, on se reverra sûrement!
                """, playerName, spokenAmount, playerName);
            case "es" -> story = String.format("""
                Hola viajero, soy Albert de las colinas.
                
                Sabes dónde estás? Ah, ya me lo imaginaba.
                
                Aquí funciona así - si quieres hablar con alguien, simplemente escribe su nombre en el chat. Aquí todos nos dirigimos por nuestros nombres, %s.
                
                Te diré algo - para ayudarte a empezar, aquí tienes un pequeño regalo de mi parte: Un cheque por %s!
                
                Busca un pueblo y habla con Franzesco, el comerciante de tierras.
                
                Dile que te envié yo - seguro que te hace un descuento para comprar un terreno aquí.
                
                Me gustaría que finalmente pudiéramos florecer aquí. Yo tengo todo lo que necesito desde hace mucho tiempo.
                
                Por eso toma el dinero, construye un imperio!
                
                Pero no seas demasiado duro con tu pueblo - recuerda siempre, son solo amigos que te ayudan a alcanzar la felicidad.
                
                Hasta entonces, mucha suerte %s, seguro nos volveremos a ver!
                """, playerName, spokenAmount, playerName);
            case "hr" -> story = String.format("""
                Zdravo putniče, ja sam Albert s brežuljaka.
                
                Znaš li gdje si? Ah, tako sam i mislio.
                
                Ovdje to funkcionira ovako - ako želiš razgovarati s nekim, jednostavno napiši njegovo ime u chat. Ovdje se svi oslovljavamo po imenu, %s.
                
                Reći ću ti nešto - da ti olakšam početak, evo malog poklona od mene: Ček na %s!
                
                Pronađi selo i razgovaraj s Franzescom, trgovcem zemljišta.
                
                Reci mu da sam te poslao - sigurno će ti dati popust za kupnju komada zemlje ovdje.
                
                Volio bih da konačno procvjetamo ovdje. Ja imam sve što mi treba već jako dugo.
                
                Zato uzmi novac, stvori carstvo!
                
                Ali nemoj biti pretvrd prema svom narodu - uvijek pamti, oni su samo prijatelji koji ti pomažu postići sreću.
                
                Do tada, sve najbolje %s, sigurno ćemo se opet vidjeti!
                """, playerName, spokenAmount, playerName);
            // In this text block the content is indented more than the closing delimiter, so after
            // incidental whitespace is stripped each German line keeps 8 leading spaces, unlike
            // the other languages.
            default -> story = String.format("""
                        Hallo Reisender, ich bin Albert von den Hügeln.
                        
                        Weißt du wo du hier bist? Ah, das hab ich mir schon fast gedacht.
                        
                        Hier ist das so - wenn du mit jemandem reden willst, schreibst du einfach seinen Namen in den Chat. Wir sprechen uns hier alle beim Namen an, %s.
                        
                        Ich sag dir was - damit dir der Start nicht so schwer fällt, hier ein kleines Geschenk von mir: Ein Scheck über %s!
                        
                        Such mal ein Dorf auf und red mal mit Franzesco, dem Landhändler.
                        
                        Sag ihm dass ich dich geschickt hab - sicher lässt er dann einen Rabatt für dich springen, dir ein Fleckchen Land hier zu kaufen.
                        
                        Ich wünsche mir dass wir hier endlich mehr florieren. Ich habe alles was ich schon brauche seit laaanger Zeit.
                        
                        Deswegen nimm das Geld, erschaffe ein Reich!
                        
                        Sei aber nicht zu hart zu deinem Volk - bedenke immer, sie sind auch nur Freunde die dir zu deinem Glück helfen.
                        
                        Bis dahin alles Gute %s, man sieht sich sicher noch!
                """, playerName, spokenAmount, playerName);
        }
        return story;
    }

    /**
     * Called when intro scene completes - gift check and mark player as having seen intro
     * albert may be null (skip)
     */
    public void onIntroComplete(ServerPlayer player, AlbertEntity albert) {
        UUID playerUUID = player.getUUID();
        // In online economy mode the scene ends without a local check and without
        // markReceivedStartingBalance; the player is still marked as seen, so the intro is not
        // shown again.
        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            playersWhoSawIntro.add(playerUUID);
            activeScenes.remove(playerUUID);
            // Without setDirty the new entry in the seen set might not be written, and the player
            // would get the intro again after a restart.
            setDirty();
            PacketDistributor.sendToPlayer(player, new IntroSceneStateS2C(false), new CustomPacketPayload[0]);
            player.sendSystemMessage(Component.literal("[VRRW Online] Startgeld wird nur einmal im Title Screen bei Online-Mode-Aktivierung vom Backend vergeben."));
            player.sendSystemMessage(franzescoHint(player).withStyle(ChatFormatting.GRAY));
            LOGGER.info("Intro scene completed for online player without local starter check: {}", player.getName().getString());
            return;
        }

        // Read here only for the chat message; createIntroCheck reads the amount itself through
        // the same fallback.
        long checkAmount = getIntroCheckAmount();

        // Create currency check gift with actual amount
        ItemStack check = createIntroCheck(player);

        // Spawn check item at player's position on the ground
        BlockPos playerPos = player.blockPosition();
        // The check is dropped half a block up, in the middle of the player's block.
        ItemEntity checkEntity = new ItemEntity(player.level(),
            playerPos.getX() + 0.5,
            playerPos.getY() + 0.5,
            playerPos.getZ() + 0.5,
            check);
        // Removes the default pickup delay so the player can collect the check at once.
        checkEntity.setNoPickUpDelay();
        player.level().addFreshEntity(checkEntity);

        // Mark player as having seen intro
        playersWhoSawIntro.add(playerUUID);
        activeScenes.remove(playerUUID);
        // Marks the starting balance as received in the currency system as well as in the intro's
        // own seen set.
        OnlineSafeCurrencyV39.markReceivedStartingBalance(playerUUID);
        setDirty();

        // Send localized gift message
        String formattedAmount = OnlineSafeCurrencyV39.format(checkAmount);
        // The amount is formatted on the server and passed in as an argument of the translation
        // key.
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.intro.check_message", formattedAmount).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));

        player.sendSystemMessage(franzescoHint(player).withStyle(ChatFormatting.GRAY));

        // Send completion packet
        PacketDistributor.sendToPlayer(player, new IntroSceneStateS2C(false), new CustomPacketPayload[0]);

        // Tutorial hint
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.intro.tutorial_hint")
                .withStyle(ChatFormatting.AQUA));

        // also speak the hint via TTS
        try {
            // Looks up the hint text through the server-side Language instance and sends it to
            // TTS; any Throwable is swallowed, so a speech failure does not stop the final log
            // line.
            String spoken = Language.getInstance().getOrDefault("message.intelligentvillagers.intro.tutorial_hint");
            CitizenSpeechSystem.speakToPlayer(player, "Albert", spoken, player);
        } catch (Throwable ignored) {}

        LOGGER.info("Intro scene completed for player: {}", player.getName().getString());
    }

    /**
     * Builds a CURRENCY_CHECK stack whose CUSTOM_DATA holds the creator fields, the recipient's
     * UUID and name taken from this player, the amount and the IsPublic=false and IsFilled=true
     * flags.
     */
    private ItemStack createIntroCheck(ServerPlayer player) {
        ItemStack check = new ItemStack(ModItems.CURRENCY_CHECK.get());

        long amount = getIntroCheckAmount();

        // Set check data in a clean CompoundTag, issued by Albert
        CompoundTag checkData = new CompoundTag();
        checkData.putString("CreatorUUID", "00000000-0000-0000-0000-000000000000"); // System UUID
        checkData.putString("CreatorName", "Albert von den Hügeln");
        checkData.putString("RecipientUUID", player.getUUID().toString());
        checkData.putString("RecipientName", player.getName().getString());
        checkData.putLong("Amount", amount);
        checkData.putBoolean("IsPublic", false);
        checkData.putBoolean("IsFilled", true);

        check.set(DataComponents.CUSTOM_DATA, CustomData.of(checkData));
        return check;
    }

    /**
     * Uses 1,000,000 when reading the config value throws IllegalStateException, which NeoForge
     * config values do before their config is loaded.
     */
    private long getIntroCheckAmount() {
        try {
            return IVConfig.INTRO_CHECK_AMOUNT.get();
        } catch (IllegalStateException e) {
            return 1_000_000L;
        }
    }

    /**
     * Spoken amount for TTS (e.g. "100 Tausend V", "one million V").
     * English words for "en", German words otherwise.
     */
    private static String formatAmountAsSpokenWords(long amount, String lang) {
        // Builds the amount as words for speech. In English, 2,500,000 gives millions 2 and
        // remainder 500,000, so "2 million 500 thousand V", and exactly 1,000,000 gives "one
        // million V". Integer division drops the hundreds, so 2,750 gives "2 thousand V", and
        // amounts under 1,000 stay as digits.
        if ("en".equals(lang)) {
            if (amount >= 1_000_000L) {
                long millions = amount / 1_000_000L;
                long remainder = amount % 1_000_000L;
                if (remainder == 0) {
                    return millions == 1 ? "one million V" : millions + " million V";
                }
                return millions + " million " + (remainder / 1_000) + " thousand V";
            } else if (amount >= 1_000L) {
                long thousands = amount / 1_000L;
                return thousands + " thousand V";
            }
            return amount + " V";
        } else {
            // German for every other language
            if (amount >= 1_000_000L) {
                // Same arithmetic as the English branch with German words; exactly one million
                // gives "eine Million V", so 3,000,000 gives "3 Millionen V".
                long millions = amount / 1_000_000L;
                long remainder = amount % 1_000_000L;
                if (remainder == 0) {
                    return millions == 1 ? "eine Million V" : millions + " Millionen V";
                }
                return millions + " Millionen " + (remainder / 1_000) + " Tausend V";
            } else if (amount >= 1_000L) {
                long thousands = amount / 1_000L;
                return thousands + " Tausend V";
            }
            return amount + " V";
        }
    }

    /**
     * Check if a player is currently in an intro scene
     */
    public boolean isInIntroScene(UUID playerUUID) {
        // True only between startIntroScene and completion or cancel; a finished player returns
        // false here.
        return activeScenes.containsKey(playerUUID);
    }

    /**
     * Get active scene state for a player
     */
    public IntroSceneState getSceneState(UUID playerUUID) {
        // Returns null when no scene is active for this UUID.
        return activeScenes.get(playerUUID);
    }

    /**
     * Cancel an active scene without marking the intro as seen
     */
    public void cancelIntroScene(UUID playerUUID) {
        // Removes only the in-memory state: Albert is not discarded and the player is not marked
        // as seen, so startIntroScene can run again. No setDirty is needed because activeScenes is
        // never saved.
        activeScenes.remove(playerUUID);
    }

    /** Hint about Franzesco: whether the player is already near a village center (within 32 blocks) or should find one. */
    private static MutableComponent franzescoHint(ServerPlayer player) {
        // 1024.0 is 32 squared, so a village center within 32 blocks of the player's position
        // gives the "inside" hint. A level that is not a ServerLevel, no center in range, or any
        // Throwable gives the find hint.
        try {
            if (player.level() instanceof ServerLevel serverLevel) {
                var centers = VillageStructureHandler.VillageSellersData.get(serverLevel).getVillageCenters();
                for (BlockPos center : centers) {
                    if (center.distToCenterSqr(player.getX(), player.getY(), player.getZ()) <= 1024.0D) {
                        return Component.translatable("message.intelligentvillagers.intro.franzesco_inside");
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return Component.translatable("message.intelligentvillagers.intro.find_franzesco");
    }

    /**
     * Returns an empty string for null; otherwise renders the story through a fresh instance, so
     * the stored intro data is neither read nor changed.
     */
    public static String renderDefaultIntroStoryFor(ServerPlayer player) {
        if (player == null) return "";
        return new IntroSceneManager().getDefaultIntroStory(player.getName().getString(), player);
    }
}
