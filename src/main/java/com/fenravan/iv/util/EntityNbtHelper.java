package com.fenravan.iv.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Helper class for working with entity NBT data.
 * Provides fluent builder pattern for creating and reading NBT compounds.
 */
public class EntityNbtHelper {
    
    /**
     * Builder for creating NBT compounds in a fluent manner.
     * 
     * <pre>
     * CompoundTag nbt = new EntityNbtHelper.Builder()
     *     .savePos("behaviorPos", myPos)
     *     .saveInt("phase", 1)
     *     .saveBoolean("isActive", true)
     *     .build();
     * </pre>
     */
    public static class Builder {
        /**
         * One tag is shared by every call, so build returns this live tag rather than a copy, and
         * later saves on the builder still change it.
         */
        private final CompoundTag tag = new CompoundTag();
        
        /**
         * Save a BlockPos to NBT as a long value.
         */
        public Builder savePos(String key, BlockPos pos) {
            // A null position writes no key at all, so readPos later returns null for it.
            if (pos != null) {
                tag.putLong(key, pos.asLong());
            }
            return this;
        }
        
        /**
         * Save an integer value.
         */
        public Builder saveInt(String key, int value) {
            tag.putInt(key, value);
            return this;
        }
        
        /**
         * Save a boolean value.
         */
        public Builder saveBoolean(String key, boolean value) {
            tag.putBoolean(key, value);
            return this;
        }
        
        /**
         * Save a string value.
         */
        public Builder saveString(String key, String value) {
            // Null strings are left out rather than written, matching readString returning null
            // for a missing key.
            if (value != null) {
                tag.putString(key, value);
            }
            return this;
        }
        
        /**
         * Save a double value.
         */
        public Builder saveDouble(String key, double value) {
            tag.putDouble(key, value);
            return this;
        }
        
        /**
         * Save a float value.
         */
        public Builder saveFloat(String key, float value) {
            tag.putFloat(key, value);
            return this;
        }
        
        /**
         * Save a byte value.
         */
        public Builder saveByte(String key, byte value) {
            tag.putByte(key, value);
            return this;
        }
        
        /**
         * Build and return the final CompoundTag.
         */
        public CompoundTag build() {
            return tag;
        }
        
        /**
         * Write the contents to an existing CompoundTag.
         */
        public void writeTo(CompoundTag target) {
            // Merges into target, overwriting existing keys with the same name.
            target.merge(tag);
        }
    }
    
    /**
     * Helper for reading values from NBT with defaults.
     */
    public static class Reader {
        private final CompoundTag tag;
        
        public Reader(CompoundTag tag) {
            this.tag = tag;
        }
        
        /**
         * Read a BlockPos from NBT. Returns null if not present.
         */
        public BlockPos readPos(String key) {
            // Only checks the key exists, not its type; a key stored as another type would read as
            // 0 through getLong.
            return tag.contains(key) ? BlockPos.of(tag.getLong(key)) : null;
        }
        
        /**
         * Read an integer, returning defaultValue if not present.
         */
        public int readInt(String key, int defaultValue) {
            // The default is used only when the key is absent, not when it holds some other value.
            return tag.contains(key) ? tag.getInt(key) : defaultValue;
        }
        
        /**
         * Read a boolean, returning defaultValue if not present.
         */
        public boolean readBoolean(String key, boolean defaultValue) {
            return tag.contains(key) ? tag.getBoolean(key) : defaultValue;
        }
        
        /**
         * Read a string. Returns null if not present.
         */
        public String readString(String key) {
            // Returns null only when the key is missing; an empty string is returned as stored.
            return tag.contains(key) ? tag.getString(key) : null;
        }
        
        /**
         * Read a double, returning defaultValue if not present.
         */
        public double readDouble(String key, double defaultValue) {
            return tag.contains(key) ? tag.getDouble(key) : defaultValue;
        }
        
        /**
         * Read a float, returning defaultValue if not present.
         */
        public float readFloat(String key, float defaultValue) {
            return tag.contains(key) ? tag.getFloat(key) : defaultValue;
        }
        
        /**
         * Read a byte, returning defaultValue if not present.
         */
        public byte readByte(String key, byte defaultValue) {
            return tag.contains(key) ? tag.getByte(key) : defaultValue;
        }
    }
}
