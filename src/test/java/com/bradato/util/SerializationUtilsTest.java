/*
 * Writes each compact encoding of SerializationUtils to one stream and reads them back in the same
 * order. The stream carries no markers, so the reads must match the writes one for one, and
 * available() == 0 at the end proves no bytes are left over.
 */
package com.bradato.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class SerializationUtilsTest {

    @Test
    void writesAndReadsTheCompactForms() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        SerializationUtils.writeVInt(out, 300);
        // 300 takes two bytes: the first has its high bit set, marking that another byte follows,
        // and the last has it clear.
        assertArrayEquals(new byte[] {(byte) 0x81, 0x2c}, bytes.toByteArray());
        // A negative value goes through writeVInt and reads back, and writeZInt carries a larger
        // negative value.
        SerializationUtils.writeVInt(out, -7);
        SerializationUtils.writeZInt(out, -123456);
        // The value has bit 63, bit 8 and bit 0 set, so both ends of the long are exercised.
        SerializationUtils.writeSparseBits(out, 0x8000000000000101L);
        // The string mixes ASCII, an accented Latin letter and a CJK character.
        SerializationUtils.writeString(out, "h\u00e9llo \u4e16");
        SerializationUtils.writeCharUTF(out, '\u20ac');

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(300, SerializationUtils.readVInt(in));
        assertEquals(-7, SerializationUtils.readVInt(in));
        assertEquals(-123456, SerializationUtils.readZInt(in));
        assertEquals(0x8000000000000101L, SerializationUtils.readSparseBits(in));
        assertEquals("h\u00e9llo \u4e16", SerializationUtils.readString(in));
        assertEquals('\u20ac', SerializationUtils.readCharUTF(in));
        assertEquals(0, in.available());
    }
}
