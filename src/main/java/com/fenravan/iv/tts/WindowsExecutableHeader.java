/*
 * Tells whether a file starts with a Windows Portable Executable header: a DOS header beginning
 * with "MZ" whose offset field points to a "PE\0\0" signature. Only the 64-byte DOS header and the
 * 4 signature bytes are read. A missing file, bad magic, out-of-range offset or short read gives
 * false, while I/O errors during reading propagate.
 */
package com.fenravan.iv.tts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class WindowsExecutableHeader {
    private WindowsExecutableHeader() {}

    static boolean isPortableExecutable(Path binary) throws IOException {
        if (binary == null || !Files.isRegularFile(binary)) return false;
        try (FileChannel channel = FileChannel.open(binary, StandardOpenOption.READ)) {
            long length = channel.size();
            // 88 is the 64 DOS-header bytes plus the 24 bytes that the offset check below requires
            // after the signature.
            if (length < 88L) return false;

            ByteBuffer dosHeader = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            if (!readFully(channel, dosHeader)) return false;
            if (dosHeader.get(0) != 'M' || dosHeader.get(1) != 'Z') return false;

            // e_lfanew: offset of the PE signature
            long peOffset = Integer.toUnsignedLong(dosHeader.getInt(0x3c));
            // The offset must lie past the DOS header and leave at least 24 bytes after it. In a
            // 1000-byte file, offsets 64 through 976 pass.
            if (peOffset < 64L || peOffset > length - 24L) return false;

            channel.position(peOffset);
            ByteBuffer signature = ByteBuffer.allocate(4);
            if (!readFully(channel, signature)) return false;
            return signature.get(0) == 'P'
                && signature.get(1) == 'E'
                && signature.get(2) == 0
                && signature.get(3) == 0;
        }
    }

    /**
     * The read is repeated because a FileChannel read may fill the buffer only partly. A read
     * returning 0 or -1 (end of file) reports failure instead of looping.
     */
    private static boolean readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) <= 0) return false;
        }
        return true;
    }
}
