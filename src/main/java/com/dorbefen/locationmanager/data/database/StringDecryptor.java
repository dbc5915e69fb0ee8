/*
 * Turns an encoded string into plain text by XORing each char with a keystream. The keystream
 * comes from table-driven block rounds applied to a state seeded from the hash of a stack frame's
 * class and method name, so the result depends on where decrypt is called from. On the first call,
 * initKeyTables builds the substitution and round tables, the expanded key and a stack depth, and
 * stores them in the keyTables array, which decrypt then reads by position.
 */
package com.dorbefen.locationmanager.data.database;

public class StringDecryptor {
    /**
     * Slot layout: 0 holds the substitution bytes, 1 to 4 the four round tables, 5 the expanded
     * key words, 6 the seed words and 7 the stack index set by storeCallerIndex. The array stays
     * null until the first decrypt.
     */
    static private Object[] keyTables;

    static final String decrypt(String string) {
        if (keyTables == null) {
            initKeyTables();
        }
        // The frame at the stored index supplies the class and method names, and the hashCode of
        // the two joined is XORed into each of the four state words.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) keyTables[7]).intValue();
        int hash = (elements[callerIndex].getClassName() + elements[callerIndex].getMethodName()).hashCode();

        // AES-128 rounds produce the keystream, refreshed every 8 chars
        int t0, t1, t2, t3, i, a, b, c, d;
        int[] V = (int[]) keyTables[6];
        t0 = hash ^ V[0];
        t1 = hash ^ V[1];
        t2 = hash ^ V[2];
        t3 = hash ^ V[3];
        int[] sKey = (int[]) keyTables[5];
        int[] t_0 = (int[]) keyTables[1];
        int[] t_1 = (int[]) keyTables[2];
        int[] t_2 = (int[]) keyTables[3];
        int[] t_3 = (int[]) keyTables[4];
        byte[] s_Box = (byte[]) keyTables[0];
        char[] bytes = string.toCharArray();
        // Output is chained: the block for chars 8 to 15 is computed from the t0 to t3 left by
        // chars 0 to 7, so decoding must start at the beginning of the string.
        for (i = 0; i < bytes.length; i++) {
            if (i % 8 == 0) {
                // Mixes the previous block with key words 0 to 3 before the rounds.
                a = t0 ^ sKey[0+0];
                b = t1 ^ sKey[0+1];
                c = t2 ^ sKey[0+2];
                d = sKey[0+3] ^ t3;
                // r takes 4, 12, 20 and 28, and each pass does two rounds with key words r to r+7,
                // giving eight rounds over words 4 to 35.
                for (int r = 4; r < 36; r += 8) {
                    t0 = t_0[a & 0xff] ^
                            t_1[b >> 8 & 0xff] ^
                            t_2[c >> 16 & 0xff] ^
                            t_3[d >>> 24] ^ sKey[r+0];
                    t1 = t_0[b & 0xff] ^
                            t_1[c >> 8 & 0xff] ^
                            t_2[d >> 16 & 0xff] ^
                            t_3[a >>> 24] ^ sKey[r+1];
                    t2 = t_0[c & 0xff] ^
                            t_1[d >> 8 & 0xff] ^
                            t_2[a >> 16 & 0xff] ^
                            t_3[b >>> 24] ^ sKey[r+2];
                    t3 = t_0[d & 0xff] ^
                            t_1[a >> 8 & 0xff] ^
                            t_2[b >> 16 & 0xff] ^
                            t_3[c >>> 24] ^ sKey[r+3];
                    a = t_0[t0 & 0xff] ^
                            t_1[t1 >> 8 & 0xff] ^
                            t_2[t2 >> 16 & 0xff] ^
                            t_3[t3 >>> 24] ^ sKey[r+4];
                    b = t_0[t1 & 0xff] ^
                            t_1[t2 >> 8 & 0xff] ^
                            t_2[t3 >> 16 & 0xff] ^
                            t_3[t0 >>> 24] ^ sKey[r+5];
                    c = t_0[t2 & 0xff] ^
                            t_1[t3 >> 8 & 0xff] ^
                            t_2[t0 >> 16 & 0xff] ^
                            t_3[t1 >>> 24] ^ sKey[r+6];
                    d = t_0[t3 & 0xff] ^
                            t_1[t0 >> 8 & 0xff] ^
                            t_2[t1 >> 16 & 0xff] ^
                            t_3[t2 >>> 24] ^ sKey[r+7];
                }
                // Ninth round, using key words 36 to 39.
                t0 = t_0[a & 0xff] ^
                        t_1[b >> 8 & 0xff] ^
                        t_2[c >> 16 & 0xff] ^
                        t_3[d >>> 24] ^ sKey[36];
                t1 = t_0[b & 0xff] ^
                        t_1[c >> 8 & 0xff] ^
                        t_2[d >> 16 & 0xff] ^
                        t_3[a >>> 24] ^ sKey[37];
                t2 = t_0[c & 0xff] ^
                        t_1[d >> 8 & 0xff] ^
                        t_2[a >> 16 & 0xff] ^
                        t_3[b >>> 24] ^ sKey[38];
                t3 = t_0[d & 0xff] ^
                        t_1[a >> 8 & 0xff] ^
                        t_2[b >> 16 & 0xff] ^
                        t_3[c >>> 24] ^ sKey[39];
                // The last round uses only byte substitution and byte repositioning, without the
                // table mix, and key words 40 to 43 then finish the block.
                a = ( s_Box[ t0 & 0xff ] & 0xff )^( s_Box[t1 >> 8 & 0xff] & 0xff)<< 8 ^( s_Box[t2 >> 16 & 0xff] & 0xff)<< 16^s_Box[t3 >>> 24] << 24;
                b = ( s_Box[ t1 & 0xff ] & 0xff )^( s_Box[t2 >> 8 & 0xff] & 0xff)<< 8 ^( s_Box[t3 >> 16 & 0xff] & 0xff)<< 16^s_Box[t0 >>> 24] << 24;
                c = ( s_Box[ t2 & 0xff ] & 0xff )^( s_Box[t3 >> 8 & 0xff] & 0xff)<< 8 ^( s_Box[t0 >> 16 & 0xff] & 0xff)<< 16^s_Box[t1 >>> 24] << 24;
                d = ( s_Box[ t3 & 0xff ] & 0xff )^( s_Box[t0 >> 8 & 0xff] & 0xff)<< 8 ^( s_Box[t1 >> 16 & 0xff] & 0xff)<< 16^s_Box[t2 >>> 24] << 24;
                t0 = sKey[40+0] ^ a;
                t1 = sKey[40+1] ^ b;
                t2 = sKey[40+2] ^ c;
                t3 = sKey[40+3] ^ d;
            }
            // Even positions take the high 16 bits of a word and odd positions the low 16 bits
            // through the char cast. For example, i = 2 uses t1 >> 16 and i = 3 uses the low half
            // of t1.
            switch(i % 8) {
                case 0:
                    bytes[i] = (char) ((char)bytes[i] ^ (t0 >> 16));
                    break;
                case 1:
                    bytes[i] = (char) ((char)bytes[i] ^ t0);
                    break;
                case 2:
                    bytes[i] = (char) ((char)bytes[i] ^ (t1 >> 16));
                    break;
                case 3:
                    bytes[i] = (char) ((char)bytes[i] ^ t1);
                    break;
                case 4:
                    bytes[i] = (char) ((char)bytes[i] ^ (t2 >> 16));
                    break;
                case 5:
                    bytes[i] = (char) ((char)bytes[i] ^ t2);
                    break;
                case 6:
                    bytes[i] = (char) ((char)bytes[i] ^ (t3 >> 16));
                    break;
                case 7:
                    bytes[i] = (char) ((char)bytes[i] ^ t3);
                    break;
            }
        }
        return new String(bytes);
    }

    /**
     * Computes all tables with eight-bit field arithmetic instead of storing them, then derives
     * the key schedule and records the caller depth.
     */
    static private final void initKeyTables() {
        int i = 0;

        // AES-128 tables
        int[]   G_TABLE = new int[256];
        byte[]  S_BOX = new byte[256];
        int[]   T_0 = new int[256];
        int[]   T_1 = new int[256];
        int[]   T_2 = new int[256];
        int[]   T_3 = new int[256];
        int[]   RC = new int[30];

        // powers of the generator 3 in GF(2^8)
        int q = 1;
        for (i = 0; i < 256; i++) {
            G_TABLE[i] = q;
            // Multiplies q by 3 as q xor 2q. When bit 7 was set, 283 is XORed in, which clears bit
            // 8 and keeps the product within eight bits.
            q ^= q << 1 ^ (q >>> 7) * 283;
        }
        S_BOX[0] = 99;
        // G[255 - i] times G[i] equals 3 to the power 255, which is 1, so each entry is built from
        // the inverse and then mixed by the rotate-and-xor of p. Entry 0 has no inverse and is set
        // separately.
        for (i = 0; i < 255; i++) {
            q = G_TABLE[255 - i];
            int p = q | q << 8;
            S_BOX[G_TABLE[i]] = (byte) (p ^ (p >> 4 ^ p >> 5 ^ p >> 6 ^ p >> 7) ^ 0x63);
        }
        for (i = 0; i < 256; ++i) {
            int x1 = S_BOX[i] & 0xFF;
            int x2 = x1 << 1 ^ (x1 >>> 7) * 283;
            // With s the substituted byte and x2 its double, x3 packs 2s, s, s and 3s into the
            // four bytes, from low to high.
            int x3 = (x1 << 8 ^ ((x1 ^ x2) << 24 ^ x1 << 16) ^ x2) & ~0;
            T_0[i] = x3;
            // Java masks shift counts to five bits, so >>> -8 shifts by 24, and T_1 to T_3 are T_0
            // rotated left by 8, 16 and 24 bits.
            T_1[i] = x3 << 8|x3>>>-8;
            T_2[i] = x3 << 16|x3>>>-16;
            T_3[i] = x3 >>> -24|x3<<24;
        }
        /** round constants */
        int rc = 1;
        // Each constant doubles the previous one in the field. Only the first 10 of the 30 are
        // read, by the expansion loop at i = 4, 8 and so on up to 40.
        for (i = 0; i < 30; i++) {
            RC[i] = rc;
            rc = (rc >>> 7) * 283 ^ rc << 1;
        }

        // AES-128 key
        final byte[] key = {
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00
        };

        /** sub-key generate */
        int[]  S_KEY = new int[4 * (10 + 1)];  //10:Max round
        // Loads the 16 key bytes as four little-endian words. For k from 0 to 3 the index
        // expression reduces to k, because + binds tighter than &.
        for (i = 0; i < 16; i += 4) {
            int k = i >> 2;
            S_KEY[(k >> 2) * 4 + k & 3] = key[i] & 0xFF | (key[i + 1] & 0xFF) << 8
                    | (key[i + 2] & 0xFF) << 16 | key[i + 3] << 24;
        }
        // Each new word is the previous word XORed with the word four places back. At every fourth
        // index the previous word is first rotated right by 8 bits, substituted byte by byte and
        // XORed with RC[i / 4 - 1].
        for (i = 4; i < 4 * (10 + 1); i++) {
            int a = S_KEY[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % 4 == 0) {
                a = subWord(S_BOX, rotateRight(a, 8)) ^ RC[i / 4 - 1];
            }
            S_KEY[(i >> 2) * 4 + (i & 3)] = a ^ S_KEY[(i - 4 >> 2) * 4 + (i - 4 & 3)];
        }
        int[] V = {};
        keyTables = new Object[8];
        keyTables[0] = S_BOX;
        keyTables[1] = T_0;
        keyTables[2] = T_1;
        keyTables[3] = T_2;
        keyTables[4] = T_3;
        keyTables[5] = S_KEY;
        keyTables[6] = V;
        storeCallerIndex();
    }

    /**
     * Rotates x right by y bits, with the left shift by -y masked to 32 - y. For example, y = 8
     * moves the lowest byte to the top.
     */
    static private final int rotateRight(int x, int y) {
        int shifted = y + x >> 24;
        return x >>> y | x << -y;
    }

    /**
     * Replaces each of the four bytes of x with its sBox entry, keeping byte positions. The first
     * loop returns on its first pass.
     */
    static private final int subWord(byte[] sBox, int x) {
        int result = sBox[14] << 16;
        boolean complete = false;
        while (!complete) {
            complete = true;
            int low = x & 0xff;
            try {
                int lowBytes = sBox[low] & 0xff | (sBox[x >> 8 & 0xff] & 0xff) << 8 | (sBox[x >> 16 & 0xff] & 0xff) << 16;
                result = sBox[x >> 24 & 0xff] << 24 | lowBytes;
                return result;
            } catch (Exception e) {}
        }
        complete = false;
        while (!complete) {
            complete = true;
            int low = x & 0x7f;
            try {
                return sBox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Walks the current stack from index 1 and stores in slot 7 the depth of the first frame whose
     * class-plus-method hash equals the fixed constant. If reading the stack throws, slot 7 falls
     * back to 3.
     */
    static private final void storeCallerIndex() {
        boolean failed = false;
        while (true) {
            if (failed) {
                keyTables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                for(int i = 1, length = elements.length; i < length; i++) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        try {
                            sb.append(elements[i].getClassName())
                                    .append(elements[i].getMethodName());
                        } catch (Exception e) {
                            keyTables[7] = 4;
                        }
                    } finally {
                        // The check sits in finally so that it runs even when reading a frame's
                        // names threw and slot 7 was set to 4. A later match still overwrites that
                        // value.
                        if (sb.toString().hashCode() == 530902081) {
                            keyTables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failed = true;
                continue;
            }
            return;
        }
    }
}
