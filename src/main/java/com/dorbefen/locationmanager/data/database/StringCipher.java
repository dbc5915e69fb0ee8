/*
 * Turns an encoded string back into text by XORing each character with a keystream from a
 * table-driven block cipher. initKeys builds that cipher's tables lazily on first use. The cipher
 * state is seeded with the hash of the class and method name found at a fixed depth of the current
 * stack, so the output depends on where decipher is called from. findCallerIndex fixes that depth
 * once by searching for a frame whose name hash matches a constant. keys holds the tables by
 * position, and decipher reads them back by the same positions.
 */
package com.dorbefen.locationmanager.data.database;

public class StringCipher {
    // S-box, four lookup tables, round keys, nonce and the stack index of the calling frame.
    private static Object[] keys;

    // Stores the stack index of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        // The search starts at element 1. If a frame's names can't be read, 4 is stored but the
        // search goes on, and a failure of the whole walk stores 3; if no frame matches, slot 7
        // keeps whatever it held.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    keys[7] = 4;
                }
                if (builder.toString().hashCode() == 713114431) {
                    keys[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            keys[7] = 3;
        }
    }

    static final String decipher(String s) {
        if (keys == null) {
            initKeys();
        }
        // The frame at the stored depth is read again on each call. Calling decipher through an
        // extra helper method therefore shifts the depth, changes the seed and changes the output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) keys[7]).intValue()].getClassName()
                + stackTrace[((Integer) keys[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) keys[6];
        // Each state word starts as the seed XORed with one nonce word, and together the four
        // words form one 128-bit block.
        int state0 = hashCode ^ nonce[0];
        int state1 = hashCode ^ nonce[1];
        int state2 = hashCode ^ nonce[2];
        int state3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) keys[5];
        int[] table0 = (int[]) keys[1];
        int[] table1 = (int[]) keys[2];
        int[] table2 = (int[]) keys[3];
        int[] table3 = (int[]) keys[4];
        byte[] sbox = (byte[]) keys[0];
        char[] chars = s.toCharArray();
        try {
            for (int index = 0; index < chars.length; index++) {
                // One cipher block yields four 32-bit words, enough for eight 16-bit characters,
                // so the state is encrypted again at indexes 0, 8, 16 and so on. Each encrypted
                // block is also the input for the next one, so characters must be processed in
                // order from the start.
                if (index % 8 == 0) {
                    // Encrypt the running state to get the keystream for the next eight characters.
                    int s0 = state0 ^ roundKeys[0];
                    int s1 = state1 ^ roundKeys[1];
                    int s2 = state2 ^ roundKeys[2];
                    int s3 = roundKeys[3] ^ state3;
                    int round;
                    // Each pass runs two table rounds, first with round keys round to round+3 and
                    // then round+4 to round+7. Together with the loop's own step, this covers
                    // words 4 through 35; the first pass, for example, uses words 4 to 11.
                    for (round = 4; round < 36; round += 4) {
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        round += 4;
                        s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ roundKeys[round];
                        s1 = roundKeys[round + 1]
                                ^ (table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]);
                        s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ roundKeys[round + 3];
                    }
                    // One more table round uses words 36 to 39. The final round below applies the
                    // S-box alone, with no table mixing, and uses words 40 to 43, the end of the
                    // 44-word schedule.
                    int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                            ^ roundKeys[round];
                    int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                            ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                            ^ roundKeys[round + 2];
                    int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                            ^ roundKeys[round + 3];
                    int last = round + 4;
                    state0 = roundKeys[last] ^ ((sbox[t0 & 0xff] & 0xff) ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24);
                    state1 = roundKeys[last + 1] ^ ((sbox[t1 & 0xff] & 0xff) ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24);
                    state2 = roundKeys[last + 2] ^ ((sbox[t2 & 0xff] & 0xff) ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24);
                    state3 = roundKeys[last + 3] ^ ((sbox[t3 & 0xff] & 0xff) ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24);
                }
                // Even positions in a group of eight take the high 16 bits of a state word, and
                // odd positions take the low 16, since both the char cast and the compound XOR
                // keep only 16 bits. For example, index 5 uses the low half of state2 and index 6
                // the high half of state3.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] ^= state0;
                        break;
                    case 2:
                        chars[index] = (char) (state1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] ^= state1;
                        break;
                    case 4:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] ^= state2;
                        break;
                    case 6:
                        chars[index] = (char) (state3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] ^= state3;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // The remaining characters are returned unchanged.
        }
        // XOR undoes itself, so with the same caller and tables the same call maps encoded text to
        // plain text and plain text back to encoded text.
        return new String(chars);
    }

    /**
     * Passes each of the four bytes of word through the S-box and keeps their order. The top byte
     * needs no mask because shifting left by 24 drops the sign-extended bits.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            // falls through to the next attempt
        }
        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception e) {
            // falls through to the default result
        }
        return result;
    }

    /**
     * Rotates right by shift bits. Java takes shift counts modulo 32, so value << -shift equals
     * value << (32 - shift); with shift 8, the low byte moves to the top.
     */
    private static final int rotateWord(int value, int shift) {
        int mixed = shift + value >> 24;
        return value >>> shift | value << -shift;
    }

    // Builds the S-box, lookup tables and round keys used by decipher.
    private static final void initKeys() {
        // Fills powers by starting from 1 and repeatedly XORing x with its doubled and folded
        // value; the S-box loop pairs entry i with entry 255 - i.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Index 0 is set directly because the loop below writes only indexes taken from powers.
        sbox[0] = 99;
        try {
            for (int index = 0; index < 255; index++) {
                int inverse = powers[255 - index];
                // Repeating the byte in bits 8 to 15 turns the right shifts by 4 to 7 into
                // rotations of the low byte, and the byte cast keeps only those eight bits.
                int doubledWord = inverse | inverse << 8;
                sbox[powers[index]] = (byte) (doubledWord
                        ^ (doubledWord >> 4 ^ doubledWord >> 5 ^ doubledWord >> 6 ^ doubledWord >> 7) ^ 0x63);
            }
            for (int index = 0; index < 256; index++) {
                int value = sbox[index] & 0xff;
                // doubled is value shifted left once with the carry folded back by the constant,
                // which keeps it within eight bits. From low byte to high, each table word packs
                // doubled, value, value and value ^ doubled.
                int doubled = value << 1 ^ (value >>> 7) * 283;
                int word = (value << 8 ^ ((value ^ doubled) << 24 ^ value << 16) ^ doubled) & ~0;
                table0[index] = word;
                // table1 to table3 are table0 rotated left by 8, 16 and 24 bits, since negative
                // shift counts are taken modulo 32; decipher therefore indexes one table per byte
                // position.
                table1[index] = word << 8 | word >>> -8;
                table2[index] = word << 16 | word >>> -16;
                table3[index] = word >>> -24 | word << 24;
            }
            int roundConstant = 1;
            // Each round constant is the previous one doubled with the same folding. Only rcon[0]
            // to rcon[9] are read, via index / 4 - 1 for index 4 to 40.
            for (int index = 0; index < 30; index++) {
                rcon[index] = roundConstant;
                roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
            }
        } catch (Exception e) {
            // tables are left as far as they were filled
        }

        // 16-byte cipher key (placeholder value).
        byte[] key = new byte[16];

        int[] roundKeys = new int[44];
        int wordIndex = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // The index expression reduces to wordIndex & 3, so the four key words land in
            // roundKeys[0] to [3], each little-endian with the byte at offset lowest.
            roundKeys[((wordIndex >> 2) * 4 + wordIndex) & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            wordIndex++;
        }
        try {
            for (int index = 4; index < 44; index++) {
                // (i >> 2) * 4 + (i & 3) equals i, so this reads the previous word. Every fourth
                // word is rotated by 8, substituted and XORed with a round constant, and each new
                // word is XORed with the word four places back.
                int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                if (index % 4 == 0) {
                    temp = substituteWord(sbox, rotateWord(temp, 8)) ^ rcon[index / 4 - 1];
                }
                roundKeys[(index >> 2) * 4 + (index & 3)] = temp ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
            }
        } catch (Exception e) {
            // round keys are left as far as they were expanded
        }

        int[] nonce = {};
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = nonce;
        keys = tables;
        // Runs only after keys is assigned, because findCallerIndex writes slot 7 of that array.
        findCallerIndex();
    }
}
