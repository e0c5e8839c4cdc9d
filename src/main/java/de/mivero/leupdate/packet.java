/*
 * Wraps a raw byte array and reads and writes fixed-offset fields in it directly. Two 12-bit
 * temperatures in tenths of a unit are packed across bytes 1 to 3, single-byte fields sit at
 * offsets 4, 5, 7 and 9, and byte 6 holds status flags. Getters and setters share the one array,
 * so the packed temperature setters each keep the other value's nibble in byte 2. Hex helpers turn
 * the bytes into text.
 */
package de.mivero.leupdate;

import java.util.Arrays;

public class packet {

    /**
     * Held by reference, so setters change the caller's array; accessors reach up to index 9, so
     * shorter arrays throw on those.
     */
    byte[] packetbytes;

    packet( byte[] bytes) {
        packetbytes = bytes;
    }

    public double getTsoll() {
        int b1,b2 = 0;
        if (packetbytes[1] < 0) { b1 = packetbytes[1] & 0xFF; }else b1 = packetbytes[1];
        if (packetbytes[2] < 0) { b2 = packetbytes[2] & 0xFF; }else b2 = packetbytes[2];

        // Byte 1 gives the high 8 bits and the upper nibble of byte 2 gives the low 4; for example
        // 0x0D and 0xC0 give (13 << 4) + 12 = 220, read as 22.0.
        return (((b1 << 4) + (b2 >>> 4)) * 0.1d);
    }

    public double getTist() {
        int b1,b2 = 0;
        if (packetbytes[2] < 0) { b1 = packetbytes[2] & 0xFF; }else b1 = packetbytes[2];
        if (packetbytes[3] < 0) { b2 = packetbytes[3] & 0xFF; }else b2 = packetbytes[3];

        // The lower nibble of byte 2 gives bits 8 to 11 and byte 3 the low 8 bits; for example
        // 0x?0 and 0xD2 give 210, read as 21.0.
        byte lnibble = (byte) (b1 & 0x0F);
        return(((lnibble << 8) + b2) * 0.1d);
    }

    public int getHsoll() {
        // The byte is sign-extended, so stored values 128 to 255 read back negative; getY and
        // getBoosttime behave the same way.
        return(packetbytes[4]);
    }

    public int getY() {
        return(packetbytes[5]);
    }

    public int getBoosttime() {
        return(packetbytes[7]);
    }

    public double getEcoOffs() {
        int b1;
        if (packetbytes[9] < 0) { b1  = packetbytes[9] & 0xFF; }else b1 = packetbytes[9];
        return(b1*0.1d);
    }

    public boolean[] getStatus() {
        int b1;
        // flags[0] is the least significant bit of byte 6.
        if (packetbytes[6] < 0) { b1  = packetbytes[6] & 0xFF; }else b1 = packetbytes[6];
        return(booleanArrayFromByte(b1));
    }

    public byte[] getBytes() {
        // Returns the backing array itself, so changes to it change this packet.
        return(packetbytes);
    }

    public String getasString() {
        return(byteArraytoHexString(packetbytes));
    }

    //set methods

    public void setTsoll(double Tsoll) {
        int b1,b2 = 0;
        // Scales and truncates, so 22.0 becomes 220: byte 1 gets 13 and the upper nibble of byte 2
        // gets 12, while its lower nibble is kept.
        Tsoll = Tsoll * 10;
        int temp = (int) Tsoll;
        b2 = packetbytes[2] & 0x000F;
        b1 = temp >>> 4;
        b2 = (b2 | ((temp & 0x000F) << 4));
        packetbytes[1] = (byte) b1;
        packetbytes[2] = (byte) b2;
    }

    public void setTist(double Tist) {
        int b1,b2 = 0;
        Tist = Tist * 10;
        int temp = (int) Tist;
        // Keeps the upper nibble of byte 2 (Tsoll's low bits); 21.0 becomes 210, so byte 3 becomes
        // 0xD2 and the lower nibble becomes 0.
        b1 = (packetbytes[2] & 0x00F0) ;
        b2 = temp >>> 8;
        b1 = b1 | b2;
        b2 = temp & 0x00FF;
        packetbytes[2] = (byte) b1;
        packetbytes[3] = (byte) b2;
    }

    public void setHsoll(int hsoll) {
        packetbytes[4] = (byte) hsoll;
    }

    public void setY(int y) {
        packetbytes[5] = (byte) y;
    }

    public void setBoosttime(int boosttime) {
        packetbytes[7] = (byte) boosttime;
    }

    public void setEcoOffs(int ecooffs) {
        // Stores the raw count unscaled, while getEcoOffs divides by ten, so setEcoOffs(15) reads
        // back as 1.5.
        packetbytes[9] = (byte) ecooffs;
    }

    public void setStatus(boolean bit0,boolean bit1,boolean bit2,boolean bit3) {
        // Rebuilds the whole byte: the arguments set bits 0, 4, 5 and 7, which are getStatus
        // indices 0, 4, 5 and 7, and bits 1 to 3 and 6 are cleared.
        int b1 = 0;
        if (bit0) {
            b1 += 1;
        }
        if (bit1) {
            b1 += 16;
        }
        if (bit2){
            b1 += 32;
        }
        if (bit3){
            b1 += 128;
        }
        packetbytes[6] = (byte) b1;


    }




    private boolean[] booleanArrayFromByte(int b) {
        boolean[] flags = new boolean[8];
        if (b < 0){
            b &= 0xFF;
        }
        flags[0] = (b & 0x01) != 0;
        flags[1] = (b & 0x02) != 0;
        flags[2] = (b & 0x04) != 0;
        flags[3] = (b & 0x08) != 0;
        flags[4] = (b & 0x10) != 0;
        flags[5] = (b & 0x20) != 0;
        flags[6] = (b & 0x40) != 0;
        flags[7] = (b & 0x80) != 0;

        return flags;

    }

    public byte[] getRange(int start, int stop) {
        // stop is inclusive, so getRange(1, 3) returns three bytes.
        return (Arrays.copyOfRange(packetbytes,start,stop + 1));
    }
    public int length() {
        return (packetbytes.length);
    }

    private String getString() {
        return (byteArraytoHexString(packetbytes));
    }

    //Private Methods

    private byte[] hexStringToByteArray(String s) {
        // Two hex characters make one byte, so an odd-length string makes charAt(i + 1) throw.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    private String byteArraytoHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // With a byte argument, %02x prints the unsigned value as two lowercase digits, so -1
            // becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

}
