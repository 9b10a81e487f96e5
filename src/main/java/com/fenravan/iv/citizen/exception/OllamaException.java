package com.fenravan.iv.citizen.exception;

/**
 * Exception for Ollama AI integration failures
 * Thrown when Ollama server communication or model operations fail
 */
public class OllamaException extends CitizenChatException {
    
    /**
     * The raw enum is kept, because the superclass only sees its display name through the
     * communication type.
     */
    private final OllamaOperation operation;
    /**
     * This is null for every constructor that takes no model name, so callers must null-check it.
     */
    private final String modelName;
    
    /**
     * Type of Ollama operation that failed
     */
    public enum OllamaOperation {
        /**
         * Display names are shown to users inside the "[Chat: ...]" prefix, so renaming one
         * changes the message text.
         */
        MODEL_DETECTION("Model Detection"),
        MODEL_PULL("Model Download"),
        MODEL_CHECK("Model Availability Check"),
        CHAT_REQUEST("Chat Request"),
        VISION_CHAT("Vision Chat"),
        QUERY("Query"),
        CONNECTION("Connection Error");
        
        private final String displayName;
        
        OllamaOperation(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Create an Ollama exception with default settings
     * @param operation The Ollama operation that failed
     * @param message Details about the failure
     */
    public OllamaException(OllamaOperation operation, String message) {
        // The display name becomes the chat communication type, giving for example "[Chat: Chat
        // Request] timeout".
        super(operation.getDisplayName(), message, true);
        this.operation = operation;
        this.modelName = null;
    }
    
    /**
     * Create an Ollama exception with retry control
     * @param operation The Ollama operation that failed
     * @param message Details about the failure
     * @param isRetryable Whether this error is retryable
     */
    public OllamaException(OllamaOperation operation, String message, boolean isRetryable) {
        super(operation.getDisplayName(), message, isRetryable);
        this.operation = operation;
        this.modelName = null;
    }
    
    /**
     * Create an Ollama exception for a specific model operation
     * @param operation The Ollama operation that failed
     * @param modelName The name of the model involved
     * @param message Details about the failure
     */
    public OllamaException(OllamaOperation operation, String modelName, String message) {
        // The model is folded into the communication type, giving for example "[Chat: Model
        // Download (model: m)] msg"; getCommunicationType() then holds the decorated string, not
        // the bare display name.
        super(String.format("%s (model: %s)", operation.getDisplayName(), modelName), message, true);
        this.operation = operation;
        this.modelName = modelName;
    }
    
    /**
     * Create an Ollama exception for a specific model operation with a cause
     * @param operation The Ollama operation that failed
     * @param modelName The name of the model involved
     * @param message Details about the failure
     * @param cause The underlying exception
     */
    public OllamaException(OllamaOperation operation, String modelName, String message, Throwable cause) {
        // This form is always retryable, because the constructor taking a cause hard-codes true.
        super(String.format("%s (model: %s)", operation.getDisplayName(), modelName), message, cause);
        this.operation = operation;
        this.modelName = modelName;
    }
    
    /**
     * Create an Ollama exception with a cause
     * @param operation The Ollama operation that failed
     * @param message Details about the failure
     * @param cause The underlying exception
     */
    public OllamaException(OllamaOperation operation, String message, Throwable cause) {
        // The model name is absent here, so getModelName() returns null.
        super(operation.getDisplayName(), message, cause);
        this.operation = operation;
        this.modelName = null;
    }
    
    /**
     * Get the Ollama operation that failed
     * @return The operation type
     */
    public OllamaOperation getOperation() {
        return operation;
    }
    
    /**
     * Get the model name involved (if applicable)
     * @return The model name or null
     */
    public String getModelName() {
        return modelName;
    }
}
