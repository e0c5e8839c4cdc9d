/*
 * Unit checks of helper's static parsers for connect targets, short UUIDs and hex strings, with no
 * device or activity involved.
 */
package de.mivero.leupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.UUID;

public class HelperTest {

    @Test
    public void connectTargetsAreToldApart() {
        assertTrue(helper.isMac("aa:BB:01:23:45:67"));
        // A MAC must be six colon-separated pairs; dashes or only five pairs fail.
        assertFalse(helper.isMac("AA-BB-01-23-45-67"));
        assertFalse(helper.isMac("AA:BB:01:23:45"));
        assertTrue(helper.isNumber("12"));
        // isNumber accepts digits only, so the minus sign makes -1 fail.
        assertFalse(helper.isNumber("-1"));
        assertTrue(helper.isString("'Heater'"));
        assertFalse(helper.isString("Heater"));
        // A quote inside the text fails as well, not only a quote missing at either end.
        assertFalse(helper.isString("'a'b'"));
        assertEquals("Heater", helper.getString("'Heater'"));
    }

    @Test
    public void shortUuidsExpandWithTheBluetoothBase() {
        assertEquals(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), helper.makeuuid("FFF1"));
        assertEquals(UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"), helper.makeuuid("12345678-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void hexParsesInPairsAndDropsAnOddLastDigit() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, helper.hexStringToByteArray("0aFF"));
        // Digits are read in pairs: 0af gives 0a, and the lone f is dropped.
        assertArrayEquals(new byte[] {0x0a}, helper.hexStringToByteArray("0af"));
    }
}
