// Stand-in for Minecraft's MethodsReturnNonnullByDefault: only what this mod calls; the game itself is not served here.
package net.minecraft;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MethodsReturnNonnullByDefault {
}
