/*
 * Checks that two dimension ids differing only in separator characters encode to different folder
 * names. It also checks that encoding the same id twice gives the same name, and that decoding
 * each name returns its exact id.
 */
package com.fenravan.iv.world.registry;

public final class DimensionPathEncodingSelfTest {

    private DimensionPathEncodingSelfTest() { }

    public static void main(String[] args) {
        String first = ColdStoragePathPolicy.encodeDimension("foo:bar/baz");
        String second = ColdStoragePathPolicy.encodeDimension("foo_bar:baz");
        // Distinct ids give distinct UTF-8 bytes, and Base64 maps distinct byte strings to
        // distinct text, so the two names must differ.
        require(!first.equals(second), "formerly-colliding dimension ids still share a directory");
        require(first.equals(ColdStoragePathPolicy.encodeDimension("foo:bar/baz")),
            "dimension encoding is not deterministic");
        require(ColdStoragePathPolicy.decodeDimension(first).equals("foo:bar/baz"),
            "dimension encoding is not reversible");
        require(ColdStoragePathPolicy.decodeDimension(second).equals("foo_bar:baz"),
            "second dimension encoding is not reversible");
        System.out.println("DimensionPathEncodingSelfTest OK (" + first + " != " + second + ")");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
