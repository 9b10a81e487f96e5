/*
 * Gives callers a future-based interface for offline speech. Synthesis goes straight to
 * PiperCLIExecutor, while the voice list and the availability check run on the common ForkJoin
 * pool through supplyAsync.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Piper TTS Client - 100% OFFLINE mode with CLI executor
 * Uses local Piper TTS CLI for high-quality offline voices
 */
public class TTSPiperClient {
    /**
     * Returns the executor's future unchanged, so completion, threading and failure are whatever
     * PiperCLIExecutor.synthesize provides.
     */
    public CompletableFuture<byte[]> textToSpeech(String text, String voice) {
        // Use offline CLI-based Piper TTS
        return PiperCLIExecutor.synthesize(text, voice);
    }
    
    public CompletableFuture<List<String>> getAvailableVoices() {
        return CompletableFuture.supplyAsync(() -> {
            // Return list of supported offline voices
            List<String> voices = new ArrayList<>();
            // A fixed list, built anew on each call and not read from disk or from
            // PiperVoiceModelManager's table, so it says nothing about which models are installed.
            voices.add("de_DE-thorsten-medium");
            voices.add("de_DE-thorsten-high");
            voices.add("de_DE-thorsten-low");
            voices.add("de_DE-eva_k-x-low");
            voices.add("en_GB-alan-medium");
            voices.add("en_GB-alan-high");
            voices.add("en_US-lessac-medium");
            voices.add("en_US-lessac-high");
            voices.add("en_US-hfc_female-medium");
            voices.add("fr_FR-siwis-medium");
            voices.add("fr_FR-tom-medium");
            voices.add("es_ES-carlfm-x-low");
            voices.add("es_MX-jaime-medium");
            voices.add("it_IT-riccardo-x-low");
            voices.add("ja_JP-mai-medium");
            IntelligentVillagers.LOGGER.info("[TTS] Available offline voices: {}", voices.size());
            return voices;
        });
    }
    
    public CompletableFuture<Boolean> isAvailable() {
        // Runs the executor's check on a pool thread so the caller does not wait on it.
        return CompletableFuture.supplyAsync(() -> PiperCLIExecutor.isAvailable());
    }
}
