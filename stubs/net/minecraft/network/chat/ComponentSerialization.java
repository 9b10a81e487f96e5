// Stand-in for Minecraft's ComponentSerialization: only what this mod calls; the game itself is not served here.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
        StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {}

    /**
     * Unlike the game, which sends components through their NBT codec, this stub writes its own
     * layout of translatable or plain text, colour, five format flags and siblings; other contents
     * go out as text and come back as plain text.
     */
    private static void write(RegistryFriendlyByteBuf buf, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            buf.writeBoolean(true);
            buf.writeUtf(t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) buf.writeUtf(t.getFallback());
            buf.writeVarInt(t.getArgs().length);
            for (Object arg : t.getArgs()) write(buf, arg instanceof Component ac ? ac : Component.literal(String.valueOf(arg)));
        } else {
            buf.writeBoolean(false);
            buf.writeUtf(c.getContents().text());
        }
        Style s = c.getStyle();
        buf.writeInt(s.getColor() == null ? -1 : s.getColor().getValue());
        for (Boolean flag : new Boolean[]{s.boldValue(), s.italicValue(), s.underlinedValue(), s.strikethroughValue(), s.obfuscatedValue()}) {
            buf.writeByte(flag == null ? 2 : flag ? 1 : 0);
        }
        buf.writeVarInt(c.getSiblings().size());
        for (Component sibling : c.getSiblings()) write(buf, sibling);
    }

    private static Boolean flag(RegistryFriendlyByteBuf buf) {
        byte b = buf.readByte();
        return b == 2 ? null : b == 1;
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        ComponentContents contents;
        if (buf.readBoolean()) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = read(buf);
            contents = new TranslatableContents(key, fallback, args);
        } else {
            contents = new PlainTextContents(buf.readUtf());
        }
        int color = buf.readInt();
        Style style = Style.of(color == -1 ? null : TextColor.fromRgb(color), flag(buf), flag(buf), flag(buf), flag(buf), flag(buf));
        MutableComponent component = MutableComponent.create(contents).setStyle(style);
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) component.append(read(buf));
        return component;
    }
}
