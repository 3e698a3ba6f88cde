/*
 * Rebuilds 20-byte measurement frames from notification chunks of any size and keeps only frames
 * that pass header, checksum, field and range checks. push appends the chunk to a rolling buffer,
 * drops bytes until the three-byte header leads, cuts whole frames and returns the last valid one.
 */
package ca.dalvonor.widget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parser for Bosch (0xC0 55 10) frames. Malformed or partial frames are
 * never returned.
 */
final class BoschPacketReader {
    /**
     * Holds bytes not yet consumed between push calls, never more than 1024.
     */
    private byte[] pending = new byte[0];

    static boolean valid(byte[] p) {
        if (p.length != 20 || (p[0] & 0xff) != 0xC0 || (p[1] & 0xff) != 0x55
                || (p[2] & 0xff) != 0x10) return false;
        int crc = 0xAA;
        // The checksum covers bytes 0 to 18, starts at 0xAA and must equal byte 19.
        for (int i = 0; i < 19; i++) {
            crc ^= p[i] & 0xff;
            for (int b = 0; b < 8; b++) crc = ((crc << 1) ^ ((crc & 0x80) != 0 ? 0xA6 : 0)) & 0xff;
        }
        // Byte 3 shifted right by two must be 1 or 2, bit 1 of byte 4 must be clear, and the
        // little-endian float at offset 7 must be finite and in (0, 500].
        int kind = (p[3] & 0xff) >> 2;
        float m = distance(p);
        return crc == (p[19] & 0xff)
                && (kind == 1 || kind == 2)
                && (p[4] & 0x02) == 0
                && Float.isFinite(m) && m > 0 && m <= 500;
    }

    static float distance(byte[] p) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getFloat(7);
    }

    /** Append a notification and return the latest validated measurement, if any. */
    synchronized byte[] push(byte[] data) {
        byte[] latest = null;
        if (data == null) return latest;
        byte[] next = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, next, 0, pending.length);
        System.arraycopy(data, 0, next, pending.length, data.length);
        // Only the newest 1024 bytes are kept, and older ones are dropped.
        pending = Arrays.copyOfRange(next, Math.max(0, next.length - 1024), next.length);
        while (pending.length >= 3) {
            if ((pending[0] & 0xff) != 0xC0 || (pending[1] & 0xff) != 0x55
                    || (pending[2] & 0xff) != 0x10) {
                pending = Arrays.copyOfRange(pending, 1, pending.length);
                continue;
            }
            // A header with fewer than 20 bytes behind it waits for the next chunk.
            if (pending.length < 20) return latest;
            byte[] packet = Arrays.copyOf(pending, 20);
            pending = Arrays.copyOfRange(pending, 20, pending.length);
            // An invalid frame is still consumed whole. A later valid frame in the same call
            // replaces an earlier one.
            if (valid(packet)) latest = packet;
        }
        return latest;
    }
}
