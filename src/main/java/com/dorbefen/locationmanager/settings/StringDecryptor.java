/*
 * Turns an input string into readable text by XOR-ing each character with a key stream, so calling
 * it again from the same caller restores the input. The key stream comes from four 32-bit words
 * pushed through ten table-driven AES-style rounds. Each result both masks the next eight
 * characters and becomes the input for the following block. initTables builds the tables on the
 * first call and, through locateCallerFrame, records which stack frame to read. The class plus
 * method name of that frame is hashed into the starting words, so the output depends on the call
 * site as well as the input.
 */
package com.dorbefen.locationmanager.settings;

public class StringDecryptor {
    /**
     * A null input throws at toCharArray, which lies outside the try block. An empty input returns
     * an empty string without running a single round.
     */
    static final String decryptString(String input) {
        // Method lazy-loader for decryption tables.
        if ((tables == null)) {
            initTables();
        }

        // Calculate key using invoking class / method name.
        int nameHash;
        // tables[7] is the index stored by locateCallerFrame during the first call, applied here
        // to this method's own stack trace. If no frame matched there and nothing was caught,
        // tables[7] stays null and this cast throws outside the try.
        StackTraceElement el = Thread.currentThread().getStackTrace()[(int) tables[7]];
        nameHash = (el.getClassName() + el.getMethodName()).hashCode();
        int[] Ke = (int[]) tables[6];
        // The same hash is XOR-ed into all four stored words; these four words are the state that
        // each block encrypts.
        int ko_0 = Ke[0] ^ nameHash;
        int ko_1 = Ke[1] ^ nameHash;
        int ko_2 = Ke[2] ^ nameHash;
        int ko_3 = Ke[3] ^ nameHash;

        // Get encryption tables.
        int[] key = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1];
        int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3];
        int[] Te3 = (int[]) tables[4];
        byte[] Te4 = (byte[]) tables[0];
        int t0, t1, t2, t3;
        int u0, u1, u2, u3;

        char[] ca = input.toCharArray();
        try {
            // Characters are rewritten in place. z % 8 decides both when a new block is due (z =
            // 0, 8, 16, ...) and which half of which ko word masks the current character, so one
            // 128-bit block covers eight 16-bit chars.
            for (int z = 0, Nr = ca.length; z < Nr; ++z) {
                // Every 8 characters, encrypt the 4 x 32-bit state to get the next key stream block.
                if ((z % 8) == 0) {
                    // initial round key
                    t0 = ko_0 ^ key[0];
                    t1 = ko_1 ^ key[1];
                    t2 = ko_2 ^ key[2];
                    t3 = ko_3 ^ key[3];
                    int r;
                    /**
                     * apply round transforms, two rounds per pass
                     */
                    for (r = 4; r < 36; r += 4) {
                        // Each output word takes byte 0 of one state word, byte 1 of the next,
                        // byte 2 of the one after and byte 3 of the fourth, so one lookup per byte
                        // does substitution, row shift and column mix together. The >>> on the top
                        // byte keeps the index in 0..255 without a mask. With the extra r += 4
                        // inside, the loop runs for r = 4, 12, 20 and 28: four passes, eight
                        // rounds, key words 4 to 35.
                        u0 = Te0[t0 & 0xff] ^
                                Te1[(t1 >> 8) & 0xff] ^
                                Te2[(t2 >> 16) & 0xff] ^
                                Te3[(t3 >>> 24)] ^
                                key[r];
                        u1 = Te0[t1 & 0xff] ^
                                Te1[(t2 >> 8) & 0xff] ^
                                Te2[(t3 >> 16) & 0xff] ^
                                Te3[(t0 >>> 24)] ^
                                key[r + 1];
                        u2 = Te0[t2 & 0xff] ^
                                Te1[(t3 >> 8) & 0xff] ^
                                Te2[(t0 >> 16) & 0xff] ^
                                Te3[(t1 >>> 24)] ^
                                key[r + 2];
                        u3 = Te0[t3 & 0xff] ^
                                Te1[(t0 >> 8) & 0xff] ^
                                Te2[(t1 >> 16) & 0xff] ^
                                Te3[(t2 >>> 24)] ^
                                key[r + 3];

                        // r increment
                        r += 4;

                        t0 = Te0[u0 & 0xff] ^
                                Te1[(u1 >> 8) & 0xff] ^
                                Te2[(u2 >> 16) & 0xff] ^
                                Te3[(u3 >>> 24)] ^
                                key[r];

                        t1 = Te0[u1 & 0xff] ^
                                Te1[(u2 >> 8) & 0xff] ^
                                Te2[(u3 >> 16) & 0xff] ^
                                Te3[(u0 >>> 24)] ^
                                key[r + 1];

                        t2 = Te0[u2 & 0xff] ^
                                Te1[(u3 >> 8) & 0xff] ^
                                Te2[(u0 >> 16) & 0xff] ^
                                Te3[(u1 >>> 24)] ^
                                key[r + 2];

                        t3 = Te0[u3 & 0xff] ^
                                Te1[(u0 >> 8) & 0xff] ^
                                Te2[(u1 >> 16) & 0xff] ^
                                Te3[(u2 >>> 24)] ^
                                key[r + 3];
                    }

                    // ninth round
                    u0 = Te0[t0 & 0xff] ^
                            Te1[(t1 >> 8) & 0xff] ^
                            Te2[(t2 >> 16) & 0xff] ^
                            Te3[(t3 >>> 24)] ^
                            key[r];
                    u1 = Te0[t1 & 0xff] ^
                            Te1[(t2 >> 8) & 0xff] ^
                            Te2[(t3 >> 16) & 0xff] ^
                            Te3[(t0 >>> 24)] ^
                            key[r + 1];
                    u2 = Te0[t2 & 0xff] ^
                            Te1[(t3 >> 8) & 0xff] ^
                            Te2[(t0 >> 16) & 0xff] ^
                            Te3[(t1 >>> 24)] ^
                            key[r + 2];
                    u3 = Te0[t3 & 0xff] ^
                            Te1[(t0 >> 8) & 0xff] ^
                            Te2[(t1 >> 16) & 0xff] ^
                            Te3[(t2 >>> 24)] ^
                            key[r + 3];
                    // r is now 40, so the last round reads key words 40 to 43, the end of the
                    // 44-word schedule. That round uses only the byte table Te4 and skips the
                    // column mix. The & 0xff masks stop a negative byte from spreading sign bits
                    // upward, while << 24 pushes them out of the top byte. The results replace
                    // ko_0..ko_3, so each block's output feeds the next block.
                    r += 4;

                    /**
                     * apply last round and map cipher state to the new key stream state:
                     */
                    ko_0 =
                            (Te4[u0 & 0xff] & 0xff) ^
                                    ((Te4[(u1 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((Te4[(u2 >> 16) & 0xff] & 0xff) << 16) ^
                                    (Te4[(u3 >>> 24)] << 24) ^
                                    key[r + 0];
                    ko_1 =
                            (Te4[u1 & 0xff] & 0xff) ^
                                    ((Te4[(u2 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((Te4[(u3 >> 16) & 0xff] & 0xff) << 16) ^
                                    (Te4[(u0 >>> 24)] << 24) ^
                                    key[r + 1];
                    ko_2 =
                            (Te4[u2 & 0xff] & 0xff) ^
                                    ((Te4[(u3 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((Te4[(u0 >> 16) & 0xff] & 0xff) << 16) ^
                                    (Te4[(u1 >>> 24)] << 24) ^
                                    key[r + 2];
                    ko_3 =
                            (Te4[u3 & 0xff] & 0xff) ^
                                    ((Te4[(u0 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((Te4[(u1 >> 16) & 0xff] & 0xff) << 16) ^
                                    (Te4[(u2 >>> 24)] << 24) ^
                                    key[r + 3];
                }
                // Apply the AES output to 1 x character in this block.
                switch (z % 8) {
                    // Even positions take the high 16 bits of a ko word, and odd positions take
                    // the low 16 bits through the char cast. For example, z = 10 lands in case 2,
                    // so that char is XOR-ed with the high half of ko_1 from the block started at
                    // z = 8.
                    case 0:
                        ca[z] = (char) (ko_0 >> 16 ^ ca[z]);
                        break;
                    case 1:
                        ca[z] = (char) (ca[z] ^ ko_0);
                        break;
                    case 2:
                        ca[z] = (char) (ko_1 >> 16 ^ ca[z]);
                        break;
                    case 3:
                        ca[z] = (char) (ca[z] ^ ko_1);
                        break;
                    case 4:
                        ca[z] = (char) (ko_2 >> 16 ^ ca[z]);
                        break;
                    case 5:
                        ca[z] = (char) (ca[z] ^ ko_2);
                        break;
                    case 6:
                        ca[z] = (char) (ko_3 >> 16 ^ ca[z]);
                        break;
                    case 7:
                        ca[z] = (char) (ca[z] ^ ko_3);
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception inside the loop is swallowed, and the array is returned as far as it was
        // processed.
        return new String(ca);
    }

    // Lazy load tables.
    private static Object[] tables;

    // Substitutes each byte of the word through the SBOX.
    private static final int subWord(final byte[] sbox, final int word) {
        // Substitutes each of the four bytes through sbox and packs them back into the same
        // positions. If that throws, the code falls back to one lookup masked to 0..127 and
        // shifted right by 8. If that also throws, it returns sbox[14] << 16, which is computed
        // before either try.
        int result = sbox[14] << 16;
        try {
            result = sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
            return result;
        } catch (Exception ex) {
        }
        try {
            return sbox[word & 0x7F] >> 8;
        } catch (Exception ex) {
        }
        return result;
    }

    private static final int rotateRight(final int value, final int distance) {
        // value << -distance uses only the low five bits of the shift count, so a distance of 8
        // shifts left by 24. For example, 0x11223344 becomes 0x44112233.
        return value >>> distance | value << -distance;
    }

    /**
     * The array is assigned to tables only after it is filled. locateCallerFrame runs last because
     * it writes into tables[7].
     */
    private static final void initTables() {
        // Powers of the generator in GF(2^8).
        int[] table = new int[256];
        // Byte substitution table.
        byte[] Te4 = new byte[256];
        // Round tables.
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] rcon = new int[30];

        // table[i] holds 3^i in GF(2^8): each step XORs x with 2·x, and (x >>> 7) * 0x11b reduces
        // by the field polynomial when bit 7 was set. The values run 1, 3, 5, 15, ..., and since 3
        // generates the group, table[255] returns to 1.
        for (int i = 0, x = 1; i < 256; i++) {
            table[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        Te4[0] = 0x63;
        try {
            // SBOX - created here from the multiplicative inverse and the affine transform.
            for (int i = 0; i < 255; i++) {
                // The inverse of 3^i is 3^(255-i), so table[255 - i] inverts table[i]. Zero has no
                // inverse, which is why Te4[0] is set directly above. Doubling the byte into y
                // turns the right shifts into left rotations by 4, 3, 2 and 1, and the cast keeps
                // the low eight bits.
                int inverse = table[255 - i];
                int y = inverse | inverse << 8;
                Te4[table[i]] = (byte) (y ^ (y >> 4 ^ y >> 5 ^ y >> 6 ^ y >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                // t packs the column-mix multiples of s as the bytes 2·s, s, s and 3·s, from low
                // to high. Te1..Te3 are t rotated left by 8, 16 and 24 bits, since a shift by -8
                // is a shift by 24.
                int s = Te4[i] & 0xff;
                int s2 = s << 1 ^ (s >>> 7) * 0x11b;
                int t = s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2;
                Te0[i] = t;
                Te1[i] = t << 8 | t >>> -8;
                Te2[i] = t << 16 | t >>> -16;
                Te3[i] = t >>> -24 | t << 24;
            }
            // rcon holds successive powers of 2 in the field: 1, 2, 4, ..., 0x80, 0x1b, 0x36. Only
            // indexes 0 to 9 are read by the key schedule.
            for (int i = 0, x = 1; i < 30; i++) {
                rcon[i] = x;
                x = (x >>> 7) * 0x11b ^ x << 1;
            }
        } catch (Exception ex) {
        }

        // AES key bytes.
        final byte[] array = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // key schedule table
        final int[] array2 = new int[44];
        try {
            // Packs the 16 key bytes little-endian into the first four schedule words.
            for (int b = 0, w = 0; b < 16; b += 4, w++) {
                array2[w] = array[b] & 0xff | (array[b + 1] & 0xff) << 8 | (array[b + 2] & 0xff) << 16 | array[b + 3] << 24;
            }
            // Each later word XORs the word four back with the previous word. Every fourth word
            // first rotates, substitutes and adds a round constant; for example, w = 8 uses
            // rcon[1]. This gives eleven four-word round keys.
            for (int w = 4; w < 44; w++) {
                int tmp = array2[w - 1];
                if (w % 4 == 0) {
                    tmp = subWord(Te4, rotateRight(tmp, 8)) ^ rcon[w / 4 - 1];
                }
                array2[w] = tmp ^ array2[w - 4];
            }
        } catch (Exception ex) {
        }

        // Initial key stream words, mixed with the caller's name hash.
        int[] Ke = {0, 0, 0, 0};

        // The slot order must match what decryptString reads: 0 is the byte table, 1 to 4 the
        // round tables, 5 the schedule and 6 the starting words. Slot 7 is filled by
        // locateCallerFrame.
        Object[] loaded = new Object[8];
        loaded[0] = Te4;
        loaded[1] = Te0;
        loaded[2] = Te1;
        loaded[3] = Te2;
        loaded[4] = Te3;
        loaded[5] = array2;
        loaded[6] = Ke;
        tables = loaded;
        locateCallerFrame();
    }

    // Stores the stack index of the frame whose class and method name match the expected hash.
    private static final void locateCallerFrame() {
        // Scans frames from index 1 and stores the first index whose class name plus method name
        // has the fixed hash, then returns. Matching is by String.hashCode alone, so any name with
        // that hash is accepted. If nothing matches, tables[7] is left unset.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, l = stackTrace.length; i < l; i++) {
                StringBuilder s = new StringBuilder();
                try {
                    s.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception ex) {
                    // An Exception while building the name writes 4 and the scan continues,
                    // checking the partial name.
                    tables[7] = 4;
                } catch (Throwable t) {
                    // An Error is rethrown unless the partial name already matches. The outer
                    // handler catches only Exception, so a rethrown Error leaves this method.
                    if (s.toString().hashCode() != -1478657711) {
                        throw t;
                    }
                    tables[7] = i;
                    return;
                }
                if (s.toString().hashCode() == -1478657711) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            // A failure outside the per-frame handling, such as in getStackTrace, stores 3.
            tables[7] = 3;
        }
    }
}
