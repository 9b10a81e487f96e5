package com.fenravan.iv.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comprehensive JetBrains annotation examples and utilities.
 * 
 * This class demonstrates proper usage of:
 * - @NotNull: Method parameters and return values that should not be null
 * - @Nullable: Method parameters and return values that can be null
 * - @Contract: Method behavior contracts for better static analysis
 */
public final class AnnotationUtil {
    
    /**
     * Static members only, so no instance is ever created.
     */
    private AnnotationUtil() {
        // Utility class - prevent instantiation
    }
    
    // @NotNull Examples
    
    /**
     * Validates that the provided object is not null.
     * 
     * @param object the object to validate
     * @throws NullPointerException if object is null
     */
    public static void requireNonNull(@NotNull Object object) {
        // Throws even though the parameter is marked @NotNull, because the annotation is not
        // enforced at runtime.
        if (object == null) {
            throw new NullPointerException("Object must not be null");
        }
    }
    
    /**
     * Validates that the provided object is not null with custom message.
     * 
     * @param object the object to validate
     * @param message the error message if object is null
     * @throws NullPointerException if object is null
     */
    public static void requireNonNull(@NotNull Object object, @NotNull String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
    
    // @Nullable Examples
    
    /**
     * Returns an optional value that may be null.
     * 
     * @return a value that may or may not be present
     */
    @Nullable
    public static Object getOptionalValue() {
        // This method might return null, so we annotate it as @Nullable
        return Math.random() > 0.5 ? "value" : null;
    }
    
    /**
     * Transforms a string value, handling null input gracefully.
     * 
     * @param input the input string (may be null)
     * @return the transformed string, or null if input was null
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String transformValue(@Nullable String input) {
        // toUpperCase with no argument uses the default locale, so the output can change from
        // machine to machine.
        return input == null ? null : input.toUpperCase();
    }
    
    // @Contract Examples
    
    /**
     * Pure function - no side effects, same input always produces same output.
     * 
     * @param a first number
     * @param b second number
     * @return sum of a and b
     */
    @Contract(pure = true)
    public static int add(int a, int b) {
        // Overflow wraps silently, for example Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
        return a + b;
    }
}
