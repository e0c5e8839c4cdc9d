/*
 * Checks that packet reads and writes its fields within a fixed ten-byte array, that each setter
 * changes only its own field, and that the range, length and hex helpers cover the whole array.
 */
package de.mivero.leupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * JUnit builds a new instance for each test, so each test starts from the same bytes even though
 * the setter test changes data.
 */
public class PacketTest {
    // The shipped data set, res/raw/load.
    private final packet data = new packet(new byte[] {0x00, 0x0C, (byte) 0xD1, 0x2C, 0x28, 0x32, (byte) 0xB1, 0x0A, 0x00, 0x14});

    @Test
    public void fieldsAreReadAtTheirOffsets() {
        assertEquals(20.5, data.getTsoll(), 1e-9);
        assertEquals(30.0, data.getTist(), 1e-9);
        assertEquals(40, data.getHsoll());
        assertEquals(50, data.getY());
        assertEquals(10, data.getBoosttime());
        assertEquals(2.0, data.getEcoOffs(), 1e-9);
        assertArrayEquals(new boolean[] {true, false, false, false, true, true, false, true}, data.getStatus());
    }

    @Test
    public void settersKeepTheSharedNibbleOfTheOtherTemperature() {
        data.setTsoll(21.3);
        assertEquals(30.0, data.getTist(), 1e-9);
        data.setTist(25.5);
        assertEquals(21.3, data.getTsoll(), 1e-9);
        assertEquals(25.5, data.getTist(), 1e-9);

        data.setHsoll(45);
        data.setY(60);
        data.setBoosttime(5);
        data.setEcoOffs(30);
        data.setStatus(false, true, false, true);
        // All the setters are checked at once through the hex form of the whole array.
        assertEquals("000d50ff2d3c9005001e", data.getasString());
    }

    @Test
    public void rangeIsInclusiveAndLengthAndHexCoverTheWholeArray() {
        assertArrayEquals(new byte[] {0x0C, (byte) 0xD1, 0x2C}, data.getRange(1, 3));
        assertEquals(10, data.length());
        // Each byte appears in array order as two lower-case hex digits, so 0x0C shows as 0c.
        assertEquals("000cd12c2832b10a0014", data.getasString());
    }
}
