package com.fenravan.iv.citizen.exception;

/**
 * Exception for citizen chat/communication failures
 * Thrown when chat systems or AI communication fail
 */
public class CitizenChatException extends CitizenException {
    
    private final String communicationType;
    /**
     * The only constructor that can make a non-retryable error is the one taking a boolean; the
     * constructor taking a cause always marks the error retryable.
     */
    private final boolean isRetryable;
    
    /**
     * Create a chat exception with default settings
     * @param communicationType The type of communication that failed
     * @param message Details about the failure
     */
    public CitizenChatException(String communicationType, String message) {
        // The message becomes "[Chat: type] message"; subclasses pass a richer type string, so
        // that prefix can hold more than a bare type.
        super(String.format("[Chat: %s] %s", communicationType, message));
        this.communicationType = communicationType;
        // Errors default to retryable unless the caller passes false to the three-argument form.
        this.isRetryable = true;
    }
    
    /**
     * Create a chat exception with retry control
     * @param communicationType The type of communication that failed
     * @param message Details about the failure
     * @param isRetryable Whether this error is retryable
     */
    public CitizenChatException(String communicationType, String message, boolean isRetryable) {
        super(String.format("[Chat: %s] %s", communicationType, message));
        this.communicationType = communicationType;
        this.isRetryable = isRetryable;
    }
    
    /**
     * Create a chat exception with a cause
     * @param communicationType The type of communication that failed
     * @param message Details about the failure
     * @param cause The root cause exception
     */
    public CitizenChatException(String communicationType, String message, Throwable cause) {
        // A cause does not change retryability here, so even failures wrapping a non-recoverable
        // error count as retryable.
        super(String.format("[Chat: %s] %s", communicationType, message), cause);
        this.communicationType = communicationType;
        this.isRetryable = true;
    }
    
    /**
     * Get the type of communication that failed
     * @return The communication type
     */
    public String getCommunicationType() {
        return communicationType;
    }
    
    /**
     * Check if this error should be retried
     * @return true if the error is retryable
     */
    public boolean isRetryable() {
        return isRetryable;
    }
}
