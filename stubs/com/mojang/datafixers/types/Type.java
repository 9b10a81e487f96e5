// Stand-in for DataFixerUpper's Type: only what this mod calls; the game itself is not served here.
package com.mojang.datafixers.types;

public interface Type<A> {
}
