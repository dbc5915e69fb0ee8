package com.dorbefen.locationmanager.http;

public class AesStringDecrypter {
    private static Object[] tables;

    private static final int recordCallerIndex = 7;

    /*_ Tables for aes128 encrypter _*/
    private static final void initTables()
    {
        int[] powTbl = new int[256];
        byte[] Sbox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] Rcon = new int[30];
        int x = 1;
        for (int i = 0; i < 256; i++)
        {
            powTbl[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        Sbox[0] = (byte)0x63;
        int y;
        try
        {
            for (int i = 0; i < 255; i++)
            {
                y = powTbl[0xff - i];
                y |= y << 8;
                y ^= (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7);
                Sbox[powTbl[i]] = (byte) (y ^ 0x63);
            }

            // Te tables.
            for (int i = 0; i < Te0.length; i++)
            {
                y = Sbox[i] & 0xff;
                int s2 = y << 1 ^ (y >>> 7) * 0x11b;
                int s3 = y ^ s2;
                int u1 = y << 8 ^ (s3 << 24 ^ y << 16) ^ s2;
                Te0[i] = u1;
                Te1[i] = u1 << 8 | u1 >>> (32 - 8);
                Te2[i] = u1 << 16 | u1 >>> (32 - 16);
                Te3[i] = u1 >>> (32 - 24) | u1 << 24;
            }
            // Round constants.
            x = 1;
            for (int i = 0; i < Rcon.length; i++)
            {
                Rcon[i] = x;
                x = (x >>> 7) * 0x11b ^ x << 1;
            }
        } catch (Exception e) {}

        // Key and round keys.
        byte[] aesKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] roundKeys = new int[4 * 11];
        for (int i = 0, indx = 0; i < 16;)
        {
            roundKeys[(indx >> 2)*4 + (indx & 3)] = (aesKey[i++] & 0xff) | (aesKey[i++] & 0xff) << 8 | (aesKey[i++] & 0xff) << 16 | aesKey[i++] << 24;
            indx++;
        }
        for (int i = 4; i < 4*11; ++i)
        {
            int tmp = roundKeys[((i - 1) >> 2)*4 + ((i-1)&3)];
            if (i%4 == 0) {
                tmp = substituteWord(Sbox, rotateRight(tmp, 8)) ^ Rcon[(i / 4) - 1];
            }
            roundKeys[(i>>2)*4 + (i&3)] = roundKeys[((i-4)>>2)*4 + ((i-4)&3)] ^ tmp;
        }

        int[] iv = {};

        tables = new Object[]{
                Sbox,
                Te0,
                Te1,
                Te2,
                Te3,
                roundKeys,
                iv,
                null
        };
        recordCallerIndex();
    }

    /*_ String decrypter _*/
    final static String decrypt(String encrypted) {
        if (tables == null) {
            initTables();
        }
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        int[] rk = (int[]) tables[5];
        int[] iv = (int[]) tables[6];

        int iv0 = (int) iv[0] ^ Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getClassName().concat(
            Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getMethodName()
        ).hashCode();
        int iv1 = (int) iv[1] ^ Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getClassName().concat(
            Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getMethodName()
        ).hashCode();
        int iv2 = (int) iv[2] ^ Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getClassName().concat(
            Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getMethodName()
        ).hashCode();
        int iv3 = (int) iv[3] ^ Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getClassName().concat(
            Thread.currentThread().getStackTrace()[(int) tables[recordCallerIndex]].getMethodName()
        ).hashCode();
        int t0, t1, t2, t3;

        char[] request = encrypted.toCharArray();
        try {
            int offset = 0;
            int limit = request.length;
            while (offset < limit) {
                int s0, s1, s2, s3;
                if(offset % 8 == 0){
                    s0 = iv0 ^ rk[0];
                    s1 = iv1 ^ rk[1];
                    s2 = iv2 ^ rk[2];
                    s3 = iv3 ^ rk[3];
                    // Round 1.
                    t0 = te0[(s0) & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ rk[4];
                    t1 = te0[(s1) & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ rk[5];
                    t2 = te0[(s2) & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ rk[6];
                    t3 = te0[(s3) & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ rk[7];
                    // Round 2.
                    s0 = te0[(t0) & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[8];
                    s1 = te0[(t1) & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[9];
                    s2 = te0[(t2) & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[10];
                    s3 = te0[(t3) & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[11];
                    // Round 3.
                    t0 = te0[(s0) & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ rk[12];
                    t1 = te0[(s1) & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ rk[13];
                    t2 = te0[(s2) & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ rk[14];
                    t3 = te0[(s3) & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ rk[15];
                    // Round 4.
                    s0 = te0[(t0) & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[16];
                    s1 = te0[(t1) & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[17];
                    s2 = te0[(t2) & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[18];
                    s3 = te0[(t3) & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[19];
                    // Round 5.
                    t0 = te0[(s0) & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ rk[20];
                    t1 = te0[(s1) & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ rk[21];
                    t2 = te0[(s2) & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ rk[22];
                    t3 = te0[(s3) & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ rk[23];
                    // Round 6.
                    s0 = te0[(t0) & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[24];
                    s1 = te0[(t1) & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[25];
                    s2 = te0[(t2) & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[26];
                    s3 = te0[(t3) & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[27];
                    // Round 7.
                    t0 = te0[(s0) & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ rk[28];
                    t1 = te0[(s1) & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ rk[29];
                    t2 = te0[(s2) & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ rk[30];
                    t3 = te0[(s3) & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ rk[31];
                    // Round 8.
                    s0 = te0[(t0) & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[32];
                    s1 = te0[(t1) & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[33];
                    s2 = te0[(t2) & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[34];
                    s3 = te0[(t3) & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[35];
                    // Round 9.
                    t0 = te0[(s0) & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ rk[36];
                    t1 = te0[(s1) & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ rk[37];
                    t2 = te0[(s2) & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ rk[38];
                    t3 = te0[(s3) & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ rk[39];
                    // Round 10.
                    s0 = (sbox[(t0) & 0xff]&0xff) ^ ((sbox[(t1 >> 8) & 0xff]&0xff) << 8) ^ ((sbox[(t2 >> 16) & 0xff]&0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ rk[40];
                    s1 = (sbox[(t1) & 0xff]&0xff) ^ ((sbox[(t2 >> 8) & 0xff]&0xff) << 8) ^ ((sbox[(t3 >> 16) & 0xff]&0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ rk[41];
                    s2 = (sbox[(t2) & 0xff]&0xff) ^ ((sbox[(t3 >> 8) & 0xff]&0xff) << 8) ^ ((sbox[(t0 >> 16) & 0xff]&0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ rk[42];
                    s3 = (sbox[(t3) & 0xff]&0xff) ^ ((sbox[(t0 >> 8) & 0xff]&0xff) << 8) ^ ((sbox[(t1 >> 16) & 0xff]&0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ rk[43];

                    iv0 = s0;
                    iv1 = s1;
                    iv2 = s2;
                    iv3 = s3;
                }

                switch(offset % 8){
                    case 0:
                        request[offset++] ^= iv0 >> 16;
                        break;
                    case 1:
                        request[offset++] ^= iv0;
                        break;
                    case 2:
                        request[offset++] ^= iv1 >> 16;
                        break;
                    case 3:
                        request[offset++] ^= iv1;
                        break;
                    case 4:
                        request[offset++] ^= iv2 >> 16;
                        break;
                    case 5:
                        request[offset++] ^= iv2;
                        break;
                    case 6:
                        request[offset++] ^= iv3 >> 16;
                        break;
                    case 7:
                        request[offset++] ^= iv3;
                        break;
                }
            }
        } catch (Exception e) {}

        return String.valueOf(request);
    }

    /*_ Utils for tables _*/

    private static final int rotateRight(int num, int amount) {
        return (num >>> amount) | (num << (32 - amount));
    }

    private static final int substituteWord(byte[] sbox, int nW) {
        int rv = sbox[14] << 16;
        try
        {
            rv =
                    (sbox[(nW) & 0xff] & 0xff) |
                            (sbox[(nW >> 8) & 0xff]& 0xff) << 8 |
                            (sbox[(nW >> 16) & 0xff]& 0xff) << 16 |
                            (sbox[(nW >> 24) & 0xff]) << 24;
            return rv;
        } catch (Exception e) {
            try {
                return sbox[nW & 0x7f] >> 8;
            } catch (Exception e2) {
                return rv;
            }
        }
    }

    // Finds the stack frame index whose class and method name hash to the expected value.
    private static final void recordCallerIndex() {
        try {
            for(int i = 1, l = Thread.currentThread().getStackTrace().length; i<l; ++i) {
                try {
                    if(Thread.currentThread().getStackTrace()[i].getClassName().concat(
                            Thread.currentThread().getStackTrace()[i].getMethodName()
                    ).hashCode() == 1134356735){
                        tables[recordCallerIndex] = i;
                        break;
                    }
                } catch (Exception e) {
                    tables[recordCallerIndex] = 4;
                }
            }
        } catch(Exception e) {
            tables[recordCallerIndex] = 3;
        }
    }

}
