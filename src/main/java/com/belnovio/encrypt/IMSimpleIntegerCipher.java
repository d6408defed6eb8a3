/*
 * Turns a non-negative integer into a text token and back, keyed by an integer salt. encrypt
 * multiplies the number by the salt and maps the product's digits, in reverse order, through a
 * salt-shifted permutation. It frames them behind a 16-bit key and a length, XORs every byte after
 * the key with a keystream seeded by salt and key, Base64-encodes the result and swaps characters
 * through substitutionChiper. decrypt runs these steps backwards using the key stored in clear.
 * The tables set in the constructor are only read afterwards.
 */
package com.belnovio.encrypt;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class IMSimpleIntegerCipher {
    /**
     * Read by the digit tables, used as the first keystream multiplier and used as the divisor in
     * decrypt, so a salt of zero makes decrypt throw ArithmeticException.
     */
    private int salt;
    /**
     * mapping[d] is the digit written for d; inverseMapping undoes it, so
     * inverseMapping[mapping[d]] == d.
     */
    private int[] mapping;
    private int[] inverseMapping;

    /**
     * The ten offsets are distinct mod 10, so each table is a permutation of 0-9. The salt must be
     * non-negative, because a negative sum makes % yield a negative index. With salt 3, mapping[3]
     * is 6 and inverseMapping[6] is 3.
     */
    public IMSimpleIntegerCipher(int salt) {
        this.salt = salt;
        this.mapping = new int[10];
        mapping[0] = (this.salt+4)%10;
        mapping[1] = (this.salt+2)%10;
        mapping[2] = (this.salt+1)%10;
        mapping[3] = (this.salt+3)%10;
        mapping[4] = (this.salt+0)%10;
        mapping[5] = (this.salt+7)%10;
        mapping[6] = (this.salt+9)%10;
        mapping[7] = (this.salt+5)%10;
        mapping[8] = (this.salt+6)%10;
        mapping[9] = (this.salt+8)%10;

        this.inverseMapping = new int[10];
        inverseMapping[(this.salt+4)%10] = 0;
        inverseMapping[(this.salt+2)%10] = 1;
        inverseMapping[(this.salt+1)%10] = 2;
        inverseMapping[(this.salt+3)%10] = 3;
        inverseMapping[(this.salt+0)%10] = 4;
        inverseMapping[(this.salt+7)%10] = 5;
        inverseMapping[(this.salt+9)%10] = 6;
        inverseMapping[(this.salt+5)%10] = 7;
        inverseMapping[(this.salt+6)%10] = 8;
        inverseMapping[(this.salt+8)%10] = 9;
    }

    /**
     * Round-trips 132 under salt 3 and logs the result, ignoring this instance's own salt.
     */
    public void testing() {
        IMSimpleIntegerCipher cipher = new IMSimpleIntegerCipher(3);
        int orginalNum = 132;
        String encrypt = cipher.encrypt(orginalNum);
        int decrypt = cipher.decrypt(encrypt);
        Log.d("scanner", "scanner markerId: " + decrypt);
    }

    /**
     * Swaps each listed character with its partner, for example a to n and n to a, while i, X and
     * unlisted characters such as + or a newline pass through unchanged. Every pair maps both
     * ways, so applying it twice returns the input, which lets decrypt reuse it.
     */
    private String substitutionChiper(String orginal) {
        if (orginal.compareTo("a") == 0) {
            orginal = "n";
        } else if (orginal.compareTo("b") == 0) {
            orginal = "O";
        } else if (orginal.compareTo("c") == 0) {
            orginal = "q";
        } else if (orginal.compareTo("d") == 0) {
            orginal = "P";
        } else if (orginal.compareTo("e") == 0) {
            orginal = "r";
        } else if (orginal.compareTo("f") == 0) {
            orginal = "S";
        } else if (orginal.compareTo("g") == 0) {
            orginal = "t";
        } else if (orginal.compareTo("h") == 0) {
            orginal = "U";
        } else if (orginal.compareTo("j") == 0) {
            orginal = "v";
        } else if (orginal.compareTo("i") == 0) {
            orginal = "i";
        } else if (orginal.compareTo("k") == 0) {
            orginal = "x";
        } else if (orginal.compareTo("l") == 0) {
            orginal = "Y";
        } else if (orginal.compareTo("m") == 0) {
            orginal = "z";
        } else if (orginal.compareTo("n") == 0) {
            orginal = "a";
        } else if (orginal.compareTo("o") == 0) {
            orginal = "B";
        } else if (orginal.compareTo("q") == 0) {
            orginal = "c";
        } else if (orginal.compareTo("p") == 0) {
            orginal = "D";
        } else if (orginal.compareTo("r") == 0) {
            orginal = "e";
        } else if (orginal.compareTo("s") == 0) {
            orginal = "F";
        } else if (orginal.compareTo("t") == 0) {
            orginal = "g";
        } else if (orginal.compareTo("u") == 0) {
            orginal = "H";
        } else if (orginal.compareTo("v") == 0) {
            orginal = "j";
        } else if (orginal.compareTo("w") == 0) {
            orginal = "I";
        } else if (orginal.compareTo("x") == 0) {
            orginal = "k";
        } else if (orginal.compareTo("y") == 0) {
            orginal = "L";
        } else if (orginal.compareTo("z") == 0) {
            orginal = "m";
        } else if (orginal.compareTo("A") == 0) {
            orginal = "N";
        } else if (orginal.compareTo("B") == 0) {
            orginal = "o";
        } else if (orginal.compareTo("C") == 0) {
            orginal = "Q";
        } else if (orginal.compareTo("D") == 0) {
            orginal = "p";
        } else if (orginal.compareTo("E") == 0) {
            orginal = "R";
        } else if (orginal.compareTo("F") == 0) {
            orginal = "s";
        } else if (orginal.compareTo("G") == 0) {
            orginal = "T";
        } else if (orginal.compareTo("H") == 0) {
            orginal = "u";
        } else if (orginal.compareTo("J") == 0) {
            orginal = "V";
        } else if (orginal.compareTo("I") == 0) {
            orginal = "w";
        } else if (orginal.compareTo("K") == 0) {
            orginal = "W";
        } else if (orginal.compareTo("L") == 0) {
            orginal = "y";
        } else if (orginal.compareTo("M") == 0) {
            orginal = "Z";
        } else if (orginal.compareTo("N") == 0) {
            orginal = "A";
        } else if (orginal.compareTo("O") == 0) {
            orginal = "b";
        } else if (orginal.compareTo("P") == 0) {
            orginal = "d";
        } else if (orginal.compareTo("Q") == 0) {
            orginal = "C";
        } else if (orginal.compareTo("R") == 0) {
            orginal = "E";
        } else if (orginal.compareTo("S") == 0) {
            orginal = "f";
        } else if (orginal.compareTo("T") == 0) {
            orginal = "G";
        } else if (orginal.compareTo("U") == 0) {
            orginal = "h";
        } else if (orginal.compareTo("V") == 0) {
            orginal = "J";
        } else if (orginal.compareTo("X") == 0) {
            orginal = "X";
        } else if (orginal.compareTo("W") == 0) {
            orginal = "K";
        } else if (orginal.compareTo("Y") == 0) {
            orginal = "l";
        } else if (orginal.compareTo("Z") == 0) {
            orginal = "M";
        }

        else if (orginal.compareTo("0") == 0) {
            orginal = "4";
        } else if (orginal.compareTo("1") == 0) {
            orginal = "6";
        } else if (orginal.compareTo("2") == 0) {
            orginal = "7";
        } else if (orginal.compareTo("3") == 0) {
            orginal = "8";
        } else if (orginal.compareTo("5") == 0) {
            orginal = "9";
        } else if (orginal.compareTo("4") == 0) {
            orginal = "0";
        } else if (orginal.compareTo("6") == 0) {
            orginal = "1";
        } else if (orginal.compareTo("7") == 0) {
            orginal = "2";
        } else if (orginal.compareTo("8") == 0) {
            orginal = "3";
        } else if (orginal.compareTo("9") == 0) {
            orginal = "5";
        }

        else if (orginal.compareTo("=") == 0) {
            orginal = "#";
        } else if (orginal.compareTo("#") == 0) {
            orginal = "=";
        }

        else if (orginal.compareTo("/") == 0) {
            orginal = "%";
        } else if (orginal.compareTo("%") == 0) {
            orginal = "/";
        }

        return orginal;
    }

    /**
     * The number times the salt must be non-negative, since a minus sign in its text makes
     * Integer.parseInt throw.
     */
    public String encrypt(int orginalNum) {
        int _salt = this.salt;
        // Reduced mod 2^16 so it fits the leading short.
        int _secretKey = (orginalNum * orginalNum * _salt) % (int)Math.pow(2, 16);
        String strNumTimesSalt = "" + (orginalNum * _salt);
        String strNum = "";
        // Walks the product's digits from last to first, mapping each one; with salt 3 and number
        // 132, the product 396 is read as 6, 9, 3 and becomes 216.
        for (int i = strNumTimesSalt.length()-1; i>=0; i--) {
            int idx = Integer.parseInt("" + strNumTimesSalt.charAt(i));
            strNum += this.mapping[idx];
        }

        // combine three elements and encrypt
        ByteBuffer byteBuffer = ByteBuffer.allocate(strNum.getBytes().length + 4);
        // Layout: a 2-byte key, a 2-byte digit count, then the mapped digits as bytes, so capacity
        // is the digit count plus 4.
        byteBuffer.putShort((short)_secretKey);
        byteBuffer.putShort((short)strNum.getBytes().length);
        byteBuffer.put(strNum.getBytes());

        ByteBuffer byteBufferEncrypted = ByteBuffer.allocate(byteBuffer.capacity());
        // The puts left the position at the end, so it is rewound; the key short is then copied
        // unencrypted for decrypt to read back.
        byteBuffer.position(0);
        byteBufferEncrypted.putShort(byteBuffer.getShort());
        // Runs once per byte after the key. Each byte is XORed with (salt * key) % 256, then salt
        // grows by one and the key becomes (key * key + salt) % 256, so decrypt can regenerate the
        // same sequence.
        for (int i = 2; i < byteBuffer.capacity(); i++) {
            // first two bytes are not encrypted
            byte result = (byte)(byteBuffer.get() ^ ( (_salt * _secretKey) % 256));
            byteBufferEncrypted.put(result);
            _salt++;
            _secretKey = (_secretKey * _secretKey + _salt) % 256;
        }
        // Base64.DEFAULT may add line breaks, which substitutionChiper leaves unchanged.
        String after256ByteEncryption = new String(Base64.encode(byteBufferEncrypted.array(), Base64.DEFAULT));

        String afterSubstitution = "";
        for (int i = 0; i < after256ByteEncryption.length(); i++) {
            String ch = "" + after256ByteEncryption.charAt(i);
            afterSubstitution += this.substitutionChiper(ch);
        }

        return afterSubstitution;
    }

    /**
     * Expects a token produced by encrypt under the same salt; the substitution is undone first
     * because it was applied last, and the remaining steps mirror encrypt.
     */
    public int decrypt(String orginalStr) {
        int _salt = this.salt;
        String afterSubstitution = "";
        for (int i = 0; i < orginalStr.length(); i++) {
            String ch = "" + orginalStr.charAt(i);
            afterSubstitution += this.substitutionChiper(ch);
        }

        byte[] afterSubAsByte = Base64.decode(afterSubstitution, Base64.DEFAULT);
        ByteBuffer byteBufferOriginal = ByteBuffer.wrap(afterSubAsByte);
        // The key is read as a signed short, so 52272 becomes -13264, and 256 is added when it is
        // negative. The byte cast keeps only the low eight bits of each keystream term, and the
        // key update stays congruent mod 256, so the keystream still matches encrypt's.
        int _secretKey = byteBufferOriginal.getShort();
        if(_secretKey < 0) _secretKey = _secretKey + 256;

        ByteBuffer byteBufferDecrypted = ByteBuffer.allocate(byteBufferOriginal.capacity());
        byteBufferOriginal.position(0);
        byteBufferDecrypted.putShort(byteBufferOriginal.getShort());
        for (int i = 2; i < byteBufferOriginal.capacity(); i++) {
            // first two bytes are not encrypted
            byte result = (byte)(byteBufferOriginal.get() ^ ( (_salt * _secretKey) % 256));
            byteBufferDecrypted.put(result);
            _salt++;
            _secretKey = (_secretKey * _secretKey + _salt) % 256;
        }
        byteBufferDecrypted.position(0);
        // Skips the key short; the remaining bytes are the digit count short followed by the
        // digits.
        byteBufferDecrypted.getShort();
        byte bytes[] = new byte[ byteBufferDecrypted.capacity() - 2 ];
        for (int i = 0; i < byteBufferDecrypted.capacity() - 2; i++) {
            bytes[i] = byteBufferDecrypted.get();
        }

        String afterReverseSub = null;
        try {
            afterReverseSub = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String strNum = "";
        // Stops at index 2 to skip the count bytes and walks backwards to undo the reversal: under
        // salt 3, "216" maps 6, 1, 2 to 3, 9, 6, giving 396.
        for (int i = afterReverseSub.length()-1; i >= 2; i--) {
            int idx = Integer.parseInt("" + afterReverseSub.charAt(i));
            strNum += this.inverseMapping[idx];
        }

        // Division by the salt restores the number: 396 / 3 = 132.
        return Integer.parseInt(strNum) / this.salt;
    }
}
