/*
 * Transforms a string by XORing each char with a keystream made by repeatedly encrypting a 128-bit
 * state with AES-128. The S-box, four round tables, key schedule and starting vector are built
 * once, lazily, into the shared static array. The stack depth found by count goes into that array
 * too. clear hashes the class and method name found at that stack depth into the starting state,
 * so the keystream differs per calling frame. Because XOR undoes itself, applying clear twice to a
 * string from the same caller frame returns the original string.
 */
package com.dorbefen.locationmanager.data;

public class LocationDAO$LocationModel {
    /*
     * 0 = sbox;
     * 1 = te0;
     * 2 = te1;
     * 3 = te2;
     * 4 = te3;
     * 5 = key schedule;
     * 6 = IV;
     * 7 = stack depth of the caller
     */
    private static Object[] tables;

    // Decodes a string; the key stream depends on the calling class and method.
    static final String clear(String s) {
        // Tables are built on first use; clear reads slots 0 to 7, so all must be present before
        // the lookups below.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The stored depth indexes this method's own trace; the string hash of class name plus
        // method name at that frame seeds the keystream, so the same input gives different output
        // from a different caller.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        // The four state words start as the caller hash XORed with one starting-vector word each,
        // forming the first cipher input.
        int word0 = callerHash ^ iv[0];
        int word1 = callerHash ^ iv[1];
        int word2 = callerHash ^ iv[2];
        int word3 = callerHash ^ iv[3];
        int[] keySchedule = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // clear changes this char array in place; s itself is left as it was and the result is a
        // new String built from the array.
        char[] chars = s.toCharArray();
        // The body runs once; it ends through break outer when index reaches length, so an empty
        // string returns at once as an empty string.
        outer: for (int attempt = 0; attempt == 0; attempt = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // A new block is made at index 0, 8, 16 and so on, so even char 0 is XORed
                    // with an encrypted block rather than the raw hash words.
                    if (index % 8 == 0) {
                        // every 8 chars the four state words are encrypted again with the key schedule
                        int s0 = word0 ^ keySchedule[0];
                        int s1 = word1 ^ keySchedule[1];
                        int s2 = word2 ^ keySchedule[2];
                        int s3 = keySchedule[3] ^ word3;
                        int round;
                        // Each pass does two full rounds with schedule words round..round+3 and
                        // round+4..round+7; round grows by 4 in the body and 4 in the header, so
                        // passes start at 4, 12, 20 and 28 and use words 4 to 35, eight rounds in
                        // all.
                        for (round = 4; round < 36; round += 4) {
                            // Each output word takes byte 0 of one state word, byte 1 of the next,
                            // and so on, combining byte substitution, row shift and column mixing
                            // in four table lookups.
                            int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                    ^ keySchedule[round];
                            int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                    ^ keySchedule[round + 1];
                            int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                    ^ keySchedule[round + 2];
                            int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                    ^ keySchedule[round + 3];
                            round += 4;
                            s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                    ^ keySchedule[round];
                            int mixed = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24];
                            s1 = keySchedule[round + 1] ^ mixed;
                            s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                    ^ keySchedule[round + 2];
                            s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                    ^ keySchedule[round + 3];
                        }
                        // The loop leaves round at 36, so this ninth full round uses schedule
                        // words 36 to 39.
                        int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                ^ keySchedule[round];
                        int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                ^ keySchedule[round + 1];
                        int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                ^ keySchedule[round + 2];
                        int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                ^ keySchedule[round + 3];
                        // last is 40: the final round uses the S-box alone, with no column mixing,
                        // and schedule words 40 to 43.
                        int last = round + 4;
                        // The top byte needs no 0xff mask because shifting left by 24 drops the
                        // sign-extended bits of the byte.
                        int sub0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
                        // The cipher output replaces the state, so the next block of 8 chars
                        // encrypts this block's output and its keystream depends on all earlier
                        // blocks.
                        word0 = keySchedule[last + 0] ^ sub0;
                        int sub1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
                        word1 = keySchedule[last + 1] ^ sub1;
                        int sub2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
                        word2 = keySchedule[last + 2] ^ sub2;
                        int sub3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
                        word3 = keySchedule[last + 3] ^ sub3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even offsets use the high 16 bits of a state word and odd offsets
                            // the low 16 bits; for example, index 5 uses the low half of word2 and
                            // index 14 uses the high half of word3.
                            switch (index % 8) {
                                case 0:
                                    // The cast keeps the low 16 bits, which are the high half of
                                    // word0 XOR the char; sign bits from the arithmetic shift lie
                                    // above bit 15 and are dropped.
                                    chars[index] = (char) (word0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    // The compound ^= narrows the int result to char, so only the
                                    // low 16 bits of word0 take part.
                                    chars[index] ^= word0;
                                    break;
                                case 2:
                                    chars[index] = (char) (word1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= word1;
                                    break;
                                case 4:
                                    chars[index] = (char) (word2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= word2;
                                    break;
                                case 6:
                                    chars[index] = (char) (word3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= word3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Moves to the next char and returns to the outer loop, which makes a new
                        // block when the new index is a multiple of 8.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }

    // Stores the stack depth at which the expected caller (hash -965881391) is found.
    private static final void count() {
        // state becomes nonzero only when the stack walk throws; the retry then stores depth 3.
        int state = 0;
        while (true) {
            if (state != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Depth 0 is skipped; the first frame whose class name plus method name hashes to
                // the fixed value gives the stored depth.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int retry = 0;
                    fallback: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                // retry is set only when building the name string throws; slot 7
                                // then gets 4 and the partial builder text is still tested below.
                                if (retry != 0) {
                                    tables[7] = 4;
                                    break fallback;
                                }
                                try {
                                    appended = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    retry = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // On any Throwable, the depth is kept only if the partial name already
                            // matches; otherwise the throwable goes on to the outer catch.
                            if (builder.toString().hashCode() != -965881391) {
                                throw e;
                            }
                            tables[7] = depth;
                            return;
                        }
                        if (appended.toString().hashCode() == -965881391) {
                            tables[7] = depth;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -965881391) {
                        tables[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                state = 2;
                continue;
            }
            return;
        }
    }

    // Builds the S-box, the round tables and the key schedule.
    private static final void initTables() {
        // powers[i] holds 3 raised to i in the AES field GF(2^8).
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplies by 3: power XOR power doubled, reduced by 283 when bit 7 was set; for
            // example 0x80 becomes 0x80 ^ 0x100 ^ 0x11B = 0x9B.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and is no power of 3, so its entry is set directly to the affine
        // constant 0x63.
        sbox[0] = 99;
        int state1 = 0;
        while (true) {
            if (state1 == 0) {
                state1 = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // The inverse of 3^i is 3^(255-i); for i = 0 this reads powers[255], which
                        // is 1, the inverse of 1.
                        int inverse = powers[255 - i];
                        // Copying the byte into bits 8 to 15 makes each right shift by k act as a
                        // left rotation by 8-k on the low byte; the byte cast keeps just those 8
                        // bits.
                        int doubled = inverse | inverse << 8;
                        sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int value = sbox[i] & 0xff;
                        int times2 = value << 1 ^ (value >>> 7) * 283;
                        // Bytes from low to high are 2s, s, s and 3s; for s = 0x80, times2 is 0x1B
                        // and the column is 0x9B80801B.
                        int column = (value << 8 ^ ((value ^ times2) << 24 ^ value << 16) ^ times2) & 0xFFFFFFFF;
                        te0[i] = column;
                        // te1 to te3 are the column rotated left by 8, 16 and 24 bits; a negative
                        // shift count uses only its low five bits, so >>> -8 shifts by 24.
                        te1[i] = column << 8 | column >>> -8;
                        te2[i] = column << 16 | column >>> -16;
                        te3[i] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    // Gives 1, 2, 4 up to 0x80, then 0x1B and 0x36; the expansion reads only the
                    // first ten, indices 0 to 9.
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // key bytes are placeholders
            byte[] keyBytes = new byte[16];
            int state2 = 0;
            while (true) {
                if (state2 == 0) {
                    state2++;
                    try {
                        keyBytes[0] = 0;
                        keyBytes[1] = 0;
                        keyBytes[2] = 0;
                        keyBytes[3] = 0;
                        keyBytes[4] = 0;
                        keyBytes[5] = 0;
                        keyBytes[6] = 0;
                        keyBytes[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        keyBytes[8] = 0;
                        keyBytes[9] = 0;
                        keyBytes[10] = 0;
                        keyBytes[11] = 0;
                        keyBytes[12] = 0;
                        keyBytes[13] = 0;
                        keyBytes[14] = 0;
                        keyBytes[15] = 0;
                        throw e;
                    }
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                } else {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }
                // 44 words give eleven round keys of four words for the ten rounds of AES-128.
                int[] keySchedule = new int[44];
                int state3 = 0;
                expansion: while (state3 == 0) {
                    state3 += 3;
                    int word = 0;
                    int offset = 0;
                    // Each pass packs four key bytes little-endian into one word, so bytes 01 02
                    // 03 04 give 0x04030201; once offset reaches 16 control falls through to the
                    // expansion.
                    loading: while (true) {
                        int state4 = 0;
                        while (true) {
                            if (state4 == 0) {
                                state4 += 3;
                                if (offset < 16) {
                                    // For word 0 to 3 this evaluates to word itself.
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        keySchedule[slot] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int position = 4;
                            // Each new word is the previous word XOR the word four places back; at
                            // every fourth position the previous word is rotated, substituted and
                            // XORed with a round constant, with position 4 using rcon[0] = 1.
                            while (position < 44) {
                                // (p >> 2) * 4 + (p & 3) equals p for any nonnegative p, so this
                                // is word position - 1.
                                int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int temp = keySchedule[previous];
                                    if (position % 4 == 0) {
                                        temp = substituteWord(sbox, rotateWord(temp, 8)) ^ rcon[position / 4 - 1];
                                    }
                                    keySchedule[(position >> 2) * 4 + (position & 3)] = temp
                                            ^ keySchedule[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception e) {
                                    continue expansion;
                                }
                            }
                            break loading;
                        }
                    }
                    break;
                }
                // IV words are placeholders
                int[] iv = {0, 0, 0, 0};
                // Slot 7 stays null here; count writes it through tables, so tables must be
                // assigned before count is called.
                Object[] array = new Object[8];
                array[0] = sbox;
                array[1] = te0;
                array[2] = te1;
                array[3] = te2;
                array[4] = te3;
                array[5] = keySchedule;
                array[6] = iv;
                tables = array;
                count();
                return;
            }
        }
    }

    /**
     * Looks each of the four bytes of word up in the S-box and packs the results back in the same
     * byte positions, for example turning 0x00000000 into 0x63636363.
     */
    private static final int substituteWord(byte[] sbox, int word)
    {
        int fallbackState = 0;
        int result = sbox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int low = word & 0xff;
            try {
                int b = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | b;
                return result;
            } catch (Exception e) {
            }
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Rotates right by shift bits, since a left shift by -shift acts as a shift by 32 - shift;
     * with shift 8, 0x04030201 becomes 0x01040302, moving byte 0 of a little-endian word to the
     * top as the key schedule needs.
     */
    private static final int rotateWord(int word, int shift) {
        int high = shift + word >> 24;
        return word << -shift | word >>> shift;
    }
}
