/*
 * Encodes and decodes compact binary forms of longs, ints, chars and strings over DataInput and
 * DataOutput. Each public write method has a matching read method that consumes the bytes it
 * wrote, so callers must read values in the same order and with the same method pairs used to
 * write them. Strings build on zig-zag ints and per-char UTF encoding, and zig-zag ints build on
 * the prefix-length var-int. The sparse long encoding stands apart: it writes a presence bitmap
 * followed only by the nonzero bytes. The methods keep no state between calls.
 */
package com.bradato.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Utilities for serializing objects.
 *
 */
public class SerializationUtils {

    /**
     * Reads a long written by writeSparseBits, where bit i of the head byte says whether byte i,
     * counted from the low end, follows in the stream. Bytes that are absent stay zero, and the
     * bytes present arrive in ascending index order.
     */
    public static long readSparseBits(DataInput in) throws IOException {
        int w0 = 0, w1 = 0, w2 = 0, w3 = 0, w4 = 0, w5 = 0, w6 = 0, w7 = 0;

        // The low nibble covers bytes 0-3 and the high nibble bytes 4-7. A nibble of 0 matches no
        // case and reads nothing.
        int head = (in.readByte() & 0xff);
        switch (head & 0xf) {
        case 1:
            w0 = in.readByte();
            break;
        case 2:
            w1 = in.readByte();
            break;
        case 3:
            w0 = in.readByte();
            w1 = in.readByte();
            break;
        case 4:
            w2 = in.readByte();
            break;
        case 5:
            w0 = in.readByte();
            w2 = in.readByte();
            break;
        case 6:
            w1 = in.readByte();
            w2 = in.readByte();
            break;
        case 7:
            w0 = in.readByte();
            w1 = in.readByte();
            w2 = in.readByte();
            break;
        case 8:
            w3 = in.readByte();
            break;
        case 9:
            w0 = in.readByte();
            w3 = in.readByte();
            break;
        case 10:
            w1 = in.readByte();
            w3 = in.readByte();
            break;
        case 11:
            w0 = in.readByte();
            w1 = in.readByte();
            w3 = in.readByte();
            break;
        case 12:
            w2 = in.readByte();
            w3 = in.readByte();
            break;
        case 13:
            w0 = in.readByte();
            w2 = in.readByte();
            w3 = in.readByte();
            break;
        case 14:
            w1 = in.readByte();
            w2 = in.readByte();
            w3 = in.readByte();
            break;
        case 15:
            w0 = in.readByte();
            w1 = in.readByte();
            w2 = in.readByte();
            w3 = in.readByte();
            break;
        }
        switch ((head >> 4) & 0xf) {
        case 1:
            w4 = in.readByte();
            break;
        case 2:
            w5 = in.readByte();
            break;
        case 3:
            w4 = in.readByte();
            w5 = in.readByte();
            break;
        case 4:
            w6 = in.readByte();
            break;
        case 5:
            w4 = in.readByte();
            w6 = in.readByte();
            break;
        case 6:
            w5 = in.readByte();
            w6 = in.readByte();
            break;
        case 7:
            w4 = in.readByte();
            w5 = in.readByte();
            w6 = in.readByte();
            break;
        case 8:
            w7 = in.readByte();
            break;
        case 9:
            w4 = in.readByte();
            w7 = in.readByte();
            break;
        case 10:
            w5 = in.readByte();
            w7 = in.readByte();
            break;
        case 11:
            w4 = in.readByte();
            w5 = in.readByte();
            w7 = in.readByte();
            break;
        case 12:
            w6 = in.readByte();
            w7 = in.readByte();
            break;
        case 13:
            w4 = in.readByte();
            w6 = in.readByte();
            w7 = in.readByte();
            break;
        case 14:
            w5 = in.readByte();
            w6 = in.readByte();
            w7 = in.readByte();
            break;
        case 15:
            w4 = in.readByte();
            w5 = in.readByte();
            w6 = in.readByte();
            w7 = in.readByte();
            break;
        }
        // readByte sign-extends, so each byte is masked with 0xFFL before shifting. Without the
        // mask, a byte such as 0xFF would set every higher bit of the result.
        return (w0 & 0xFFL) | ((w1 & 0xFFL) << 8) | ((w2 & 0xFFL) << 16) | ((w3 & 0xFFL) << 24) |
               ((w4 & 0xFFL) << 32) | ((w5 & 0xFFL) << 40) | ((w6 & 0xFFL) << 48) | ((w7 & 0xFFL) << 56);
    }

    /**
     * Writes one head byte plus one byte for each nonzero byte of v, so the output is 1 to 9 bytes
     * long. Example: 0x00000100000000FFL has w0 = 0xFF and w5 = 0x01, which gives head 0x21 and
     * the output 0x21, 0xFF, 0x01.
     */
    public static void writeSparseBits(DataOutput out, long v) throws IOException {
        // w0 is the least significant byte and w7 the most significant.
        int w0 = (int) (v & 0xFF), w1 = (int) ((v >>> 8) & 0xFF), w2 = (int) ((v >>> 16) & 0xFF), w3 = (int) ((v >>> 24) & 0xFF),
            w4 = (int) ((v >>> 32) & 0xFF), w5 = (int) ((v >>> 40) & 0xFF), w6 = (int) ((v >>> 48) & 0xFF), w7 = (int) ((v >>> 56) & 0xFF);

        // Shifting a byte right by its trailing-zero count moves its lowest set bit to bit 0, so
        // the result is 1 for any nonzero byte. For a zero byte, numberOfTrailingZeros returns 32,
        // and Java masks an int shift distance of 32 to 0, so 0 >>> 0 gives 0 and the bit stays
        // clear.
        int head = (w0 >>> Integer.numberOfTrailingZeros(w0)) & 1;
        head |= ((w1 >>> Integer.numberOfTrailingZeros(w1)) & 1) << 1;
        head |= ((w2 >>> Integer.numberOfTrailingZeros(w2)) & 1) << 2;
        head |= ((w3 >>> Integer.numberOfTrailingZeros(w3)) & 1) << 3;
        head |= ((w4 >>> Integer.numberOfTrailingZeros(w4)) & 1) << 4;
        head |= ((w5 >>> Integer.numberOfTrailingZeros(w5)) & 1) << 5;
        head |= ((w6 >>> Integer.numberOfTrailingZeros(w6)) & 1) << 6;
        head |= ((w7 >>> Integer.numberOfTrailingZeros(w7)) & 1) << 7;
        // The head goes first because the reader needs it to know which bytes follow.
        out.writeByte(head);
        // The case tables here and below must list the same bytes in the same order as
        // readSparseBits, or the reader will put bytes at the wrong positions.
        switch (head & 0xf) {
        case 1:
            out.writeByte(w0);
            break;
        case 2:
            out.writeByte(w1);
            break;
        case 3:
            out.writeByte(w0);
            out.writeByte(w1);
            break;
        case 4:
            out.writeByte(w2);
            break;
        case 5:
            out.writeByte(w0);
            out.writeByte(w2);
            break;
        case 6:
            out.writeByte(w1);
            out.writeByte(w2);
            break;
        case 7:
            out.writeByte(w0);
            out.writeByte(w1);
            out.writeByte(w2);
            break;
        case 8:
            out.writeByte(w3);
            break;
        case 9:
            out.writeByte(w0);
            out.writeByte(w3);
            break;
        case 10:
            out.writeByte(w1);
            out.writeByte(w3);
            break;
        case 11:
            out.writeByte(w0);
            out.writeByte(w1);
            out.writeByte(w3);
            break;
        case 12:
            out.writeByte(w2);
            out.writeByte(w3);
            break;
        case 13:
            out.writeByte(w0);
            out.writeByte(w2);
            out.writeByte(w3);
            break;
        case 14:
            out.writeByte(w1);
            out.writeByte(w2);
            out.writeByte(w3);
            break;
        case 15:
            out.writeByte(w0);
            out.writeByte(w1);
            out.writeByte(w2);
            out.writeByte(w3);
            break;
        }
        switch ((head >> 4) & 0xf) {
        case 1:
            out.writeByte(w4);
            break;
        case 2:
            out.writeByte(w5);
            break;
        case 3:
            out.writeByte(w4);
            out.writeByte(w5);
            break;
        case 4:
            out.writeByte(w6);
            break;
        case 5:
            out.writeByte(w4);
            out.writeByte(w6);
            break;
        case 6:
            out.writeByte(w5);
            out.writeByte(w6);
            break;
        case 7:
            out.writeByte(w4);
            out.writeByte(w5);
            out.writeByte(w6);
            break;
        case 8:
            out.writeByte(w7);
            break;
        case 9:
            out.writeByte(w4);
            out.writeByte(w7);
            break;
        case 10:
            out.writeByte(w5);
            out.writeByte(w7);
            break;
        case 11:
            out.writeByte(w4);
            out.writeByte(w5);
            out.writeByte(w7);
            break;
        case 12:
            out.writeByte(w6);
            out.writeByte(w7);
            break;
        case 13:
            out.writeByte(w4);
            out.writeByte(w6);
            out.writeByte(w7);
            break;
        case 14:
            out.writeByte(w5);
            out.writeByte(w6);
            out.writeByte(w7);
            break;
        case 15:
            out.writeByte(w4);
            out.writeByte(w5);
            out.writeByte(w6);
            out.writeByte(w7);
            break;
        }
    }

    /**
     * Reads a zig-zag length counted in chars (UTF-16 units, not bytes), then decodes that many
     * chars one at a time. Any negative length returns null, which matches the -1 that writeString
     * writes for null. A length of 0 reads no char bytes and yields an empty string.
     */
    public static String readString(DataInput in) throws IOException {
        int length = readZInt(in);

        if (length < 0) { return null; }

        char[] data = new char[length];
        for (int i = 0; i < length; i++) {
            data[i] = readCharUTF(in);
        }
        return new String(data);
    }

    public static void writeString(DataOutput out, String value) throws IOException {
        if (value == null) {
            // Zig-zag turns -1 into 1, so a null string takes a single byte.
            writeZInt(out, -1);
        } else {
            int length = value.length();
            writeZInt(out, length);
            for (int i = 0; i < length; i++) {
                // Each char is encoded on its own in 1 to 3 bytes, and this includes each half of
                // a surrogate pair.
                writeCharUTF(out, value.charAt(i));
            }
        }
    }

    /**
     * Reads a continuation byte, which must have the form 10xxxxxx, and returns its six payload
     * bits.
     */
    private static int readUtfByte(DataInput in) throws IOException {
        int b = in.readUnsignedByte();
        if ((b & 0xC0) != 0x80) { throw new UTFDataFormatException("Malformed Input"); }
        return (b & 0x3F);
    }

    /**
     * Dispatches on the high nibble of the lead byte. Nibbles 0-7 are a single ASCII byte, 12-13
     * (110xxxxx) start a two-byte form and 14 (1110xxxx) starts a three-byte form. Nibbles 8-11
     * are stray continuation bytes and 15 is a lead no char can hold, so both throw.
     */
    public static char readCharUTF(DataInput in) throws IOException {
        final int b1 = in.readUnsignedByte();
        switch (b1 >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            return (char) b1;
        case 12:
        case 13:
            return (char) ((b1 & 0x1F) << 6 | readUtfByte(in));
        case 14:
            // Java evaluates operands left to right, so the first continuation byte read fills
            // bits 6-11 and the second fills bits 0-5.
            return (char) ((b1 & 0x0F) << 12 | readUtfByte(in) << 6 | readUtfByte(in) << 0);
        default:
            throw new UTFDataFormatException("Malformed Input");
        }
    }

    public static void writeCharUTF(DataOutput out, char c) throws IOException {
        // Char 0 is excluded here and falls to the two-byte branch as 0xC0 0x80, so no char
        // encodes to a zero byte. readCharUTF decodes that pair back to 0.
        if (c >= 0x0001 && c <= 0x007F) {
            out.writeByte((byte) c);
        } else if (c > 0x07FF) {
            // Example: U+20AC is written as 0xE2, 0x82, 0xAC.
            out.writeByte((byte) (0xE0 | ((c >> 12) & 0x0F)));
            out.writeByte((byte) (0x80 | ((c >> 6) & 0x3F)));
            out.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
        } else {
            out.writeByte((byte) (0xC0 | ((c >> 6) & 0x1F)));
            out.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
        }
    }

    /**
     * Undoes the zig-zag mapping, where the low bit is the sign and the remaining bits are the
     * magnitude. Example: 3 gives 1 ^ -1 = -2, and 4 gives 2.
     */
    public static int readZInt(DataInput in) throws IOException {
        final int v = readVInt(in);
        return (v >>> 1) ^ - (v & 1);
    }

    public static void writeZInt(DataOutput out, int value) throws IOException {
        // Zig-zag maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4, so values from -64 to 63 fit in one
        // var-int byte. A negative int passed straight to writeVInt always takes five bytes.
        final int v = (value << 1) ^ (value >> 31);
        writeVInt(out, v);
    }


    /**
     * Write a var-int which is a 32-bit signed integer encoded as follows:
     *
     * <table>
     * <caption>Scheme for byte-lengths of varints</caption>
     * <thead>
     *   <tr>
     *     <th>Bytes</th>
     *     <th>Upper bound</th>
     *   </tr>
     * </thead>
     * <tbody>
     *  <tr>
     *     <td>1</td>
     *     <td>127</td>
     *  </tr>
     *  <tr>
     *     <td>2</td>
     *     <td>16,383</td>
     *  </tr>
     *  <tr>
     *     <td>3</td>
     *     <td>2,097,151</td>
     *  </tr>
     *  <tr>
     *     <td>4</td>
     *     <td>268,435,455</td>
     *  </tr>
     *  <tr>
     *     <td>5</td>
     *     <td>{@code Integer.MAX_VALUE}</td>
     *  </tr>
     * </tbody>
     * </table>
     *
     * @param out    the DataOutput to write to
     * @param value  the integer to write
     * @throws IOException if there is an underlying I/O problem
     */
    public static void writeVInt(DataOutput out, int value) throws IOException {
        // Each branch tests whether the value fits in the payload bits of that length, and the
        // leading one bits of the lead byte tell the reader how many bytes follow. A negative
        // value fails every test because its top bits are set, so it falls through to the
        // five-byte form.
        if ((value & ~0x7F) == 0) {
            out.writeByte((byte) value);
        } else if ((value & ~0x3FFF) == 0) {
            // Example: 300 (0x12C) is written as 0x81, 0x2C. Here value >> 8 is at most 0x3F, so
            // it cannot disturb the 10 prefix.
            out.writeByte((byte) (value >> 8 | 0x80));
            out.writeByte((byte) (value & 0xFF));
        } else if ((value & ~0x1FFFFF) == 0) {
            out.writeByte((byte) (value >> 16 | 0xC0));
            out.writeByte((byte) ((value >> 8) & 0xFF));
            out.writeByte((byte) (value & 0xFF));
        } else if ((value & 0xF0000000) == 0) {
            out.writeByte((byte) (value >> 24 | 0xE0));
            out.writeByte((byte) ((value >> 16) & 0xFF));
            out.writeByte((byte) ((value >> 8) & 0xFF));
            out.writeByte((byte) (value & 0xFF));
        } else {
            // The lead byte 0xF0 carries no payload, and all 32 bits follow in four big-endian
            // bytes.
            out.writeByte((byte) 0xF0);
            out.writeByte((byte) (value >> 24));
            out.writeByte((byte) ((value >> 16) & 0xFF));
            out.writeByte((byte) ((value >> 8) & 0xFF));
            out.writeByte((byte) (value & 0xFF));
        }
    }

    public static int readVInt(DataInput in) throws IOException {
        // The lead is read unsigned, so c >> 4 is always 0-15 and the cases below cover every
        // value. The prefix of the lead decides how many big-endian bytes follow, mirroring
        // writeVInt.
        final int c = in.readUnsignedByte();
        switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            return c;
        case 8:
        case 9:
        case 10:
        case 11:
            // Example: lead 0x81 followed by 0x2C gives (0x01 << 8) | 0x2C = 300.
            return (c & 0x3F) << 8 | in.readUnsignedByte();
        case 12:
        case 13:
            return (c & 0x1F) << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        case 14:
            return (c & 0x0F) << 24 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        case 15:
            // The low nibble of the lead is ignored, and the four following bytes form the whole
            // value, which may be negative.
            return in.readUnsignedByte() << 24 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        default:
            // not possible
            throw new IllegalStateException();
        }
    }
}
