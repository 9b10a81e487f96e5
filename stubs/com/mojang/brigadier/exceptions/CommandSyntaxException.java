// Stand-in for Mojang's brigadier CommandSyntaxException: only what this mod calls; the game itself is not served here.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
