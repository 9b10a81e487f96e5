/*
 * Turns a raw speech transcript into a future for the text to use. Transcripts the correction
 * policy rejects complete at once, with null becoming an empty string. Others go to the Ollama
 * client with prompts built by the policy, and the model's reply is checked by the policy, which
 * yields either the correction or the raw text. A failure thrown while submitting, or one
 * delivered through the future, resolves to the raw transcript.
 */
package com.fenravan.iv.client.voice;

import com.fenravan.iv.citizen.OllamaClient;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends a correction request and always returns a usable transcript. */
final class VoiceTranscriptCorrector {
    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceTranscriptCorrector.class);

    private VoiceTranscriptCorrector() {
    }

    static CompletableFuture<String> correct(String rawTranscript, String languageCode) {
        if (!VoiceTranscriptCorrectionPolicy.canRequest(rawTranscript)) {
            return CompletableFuture.completedFuture(rawTranscript == null ? "" : rawTranscript);
        }
        String systemPrompt = VoiceTranscriptCorrectionPolicy.systemPrompt(languageCode);
        String whisperPrompt = VoiceTranscriptCorrectionPolicy.whisperPrompt(rawTranscript, languageCode);
        try {
            return OllamaClient.getInstance()
                    .correctVoiceTranscript(systemPrompt, whisperPrompt)
                    .handle((modelOutput, failure) -> {
                        if (failure != null) {
                            LOGGER.debug("[VoiceCorrection] raw fallback after Ollama failure: {}",
                                    failure.getMessage());
                            return rawTranscript;
                        }
                        String result = VoiceTranscriptCorrectionPolicy.validateOrRaw(
                                rawTranscript, modelOutput, languageCode);
                        LOGGER.debug(
                                "[VoiceCorrection] completed (rawChars={}, acceptedCorrection={})",
                                rawTranscript.length(),
                                !rawTranscript.equals(result));
                        return result;
                    });
        } catch (RuntimeException unavailable) {
            LOGGER.debug("[VoiceCorrection] raw fallback before Ollama submission: {}",
                    unavailable.getMessage());
            return CompletableFuture.completedFuture(rawTranscript);
        }
    }
}
