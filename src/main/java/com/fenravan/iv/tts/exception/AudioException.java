/*
 * Runtime exception that tags each failure with an AudioOperation. The operation's display name
 * goes in brackets at the front of the message, with an optional context string in parentheses
 * after it. Callers can then branch on getOperation() and getContext() rather than parse the
 * message text.
 */
package com.fenravan.iv.tts.exception;

/**
 * Specific exception for audio-related operations in IntelligentVillagers.
 * 
 * This exception provides detailed context about what audio operation failed
 * and allows for more targeted error handling than generic exceptions.
 */
public class AudioException extends RuntimeException {
    
    private final AudioOperation operation;
    private final String context;
    
    public enum AudioOperation {
        VOICE_GENERATION("Voice Generation"),
        AUDIO_PLAYBACK("Audio Playback"),
        MODEL_LOADING("Model Loading"),
        MODEL_INSTALLATION("Model Installation"),
        PROCESS_EXECUTION("Process Execution"),
        BINARY_DOWNLOAD("Binary Download"),
        BINARY_INSTALLATION("Binary Installation"),
        BINARY_EXTRACTION("Binary Extraction"),
        SYSTEM_CHECK("System Check"),
        VOICE_SELECTION("Voice Selection"),
        RESPONSE_HANDLING("Response Handling"),
        STARTUP_COORDINATION("Startup Coordination");
        
        private final String displayName;
        
        AudioOperation(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * For VOICE_GENERATION the message becomes "[Voice Generation] msg" and context stays null.
     * Operation must be non-null, because getDisplayName is called on it inside the super call.
     */
    public AudioException(AudioOperation operation, String message) {
        super(String.format("[%s] %s", operation.getDisplayName(), message));
        this.operation = operation;
        this.context = null;
    }
    
    public AudioException(AudioOperation operation, String message, Throwable cause) {
        super(String.format("[%s] %s", operation.getDisplayName(), message), cause);
        this.operation = operation;
        this.context = null;
    }
    
    /**
     * This has the same parameter count as the cause overload above, so a literal null third
     * argument matches both and does not compile. With context "ctx" the message reads "[Model
     * Loading] (ctx) msg".
     */
    public AudioException(AudioOperation operation, String context, String message) {
        super(String.format("[%s] (%s) %s", operation.getDisplayName(), context, message));
        this.operation = operation;
        this.context = context;
    }
    
    public AudioException(AudioOperation operation, String context, String message, Throwable cause) {
        super(String.format("[%s] (%s) %s", operation.getDisplayName(), context, message), cause);
        this.operation = operation;
        this.context = context;
    }
    
    public AudioOperation getOperation() {
        return operation;
    }
    
    /**
     * Null when the exception was built through either constructor without a context argument.
     */
    public String getContext() {
        return context;
    }
}
