// Stand-in for Mojang's brigadier RootCommandNode: only what this mod calls; the game itself is not served here.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() { return ""; }
}
