/*
 * Arbitrary-precision signed numbers. A decimal value is a sign, a count of fractional digits and
 * base 10^8 words, while radix 2, 8 and 16 values hold one digit per entry within MAX_DIGITS
 * binary digits. Add, subtract and multiply are exact on the word arrays, and divide is integer
 * long division on magnitudes. divideScaled, round and the series for roots, trigonometry, exp and
 * ln work to the scale of the static EPSILON, whose value also ends each series. Bitwise methods
 * pass through 24-bit two's-complement words. EPSILON, MAX_DIGITS and ANGLE_MODE are static state
 * shared by all values; sin and cos set EPSILON's scale to 10 and back, and acos does the same
 * with ANGLE_MODE.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ArbitraryDecimal {

    /**
     * Zero has signum 0 and an empty word array; parse reuses this object's empty array for the
     * zero values it produces.
     */
    public static final ArbitraryDecimal ZERO = new ArbitraryDecimal();
    public static final ArbitraryDecimal MINUS_ONE = new ArbitraryDecimal(-1);
    public static final ArbitraryDecimal ONE = new ArbitraryDecimal(1);
    public static final ArbitraryDecimal TWO = new ArbitraryDecimal(2);
    public static final ArbitraryDecimal THREE = new ArbitraryDecimal(3);
    public static final ArbitraryDecimal TEN = new ArbitraryDecimal(10);
    /**
     * Not final: setDefaultScale replaces it with 1 at scale n, that is 10^-n. round and
     * divideScaled use its scale as the target number of fractional digits, and the series loops
     * stop once a term's magnitude is no longer above its value.
     */
    public static ArbitraryDecimal EPSILON = new ArbitraryDecimal("0.00001");
    /**
     * PI.scale, 31 fractional digits, also serves sin and cos as the fixed-point factor 10^31 when
     * they reduce angles modulo 2π.
     */
    public static final ArbitraryDecimal PI = new ArbitraryDecimal("3.1415926535897932384626433832795");
    public static final ArbitraryDecimal HALF_PI = new ArbitraryDecimal("1.5707963267948966192313216916398");
    public static final ArbitraryDecimal TWO_PI = new ArbitraryDecimal("6.283185307179586476925286766559");
    /**
     * TWO_PI's 30 fractional digits followed by one zero, read as an integer: 2π scaled by 10^31,
     * so that integer division by it at PI.scale leaves the angle modulo 2π as the remainder.
     */
    private static final ArbitraryDecimal TWO_PI_HIGH_PRECISION = new ArbitraryDecimal("62831853071795864769252867665590");
    public static final ArbitraryDecimal E = new ArbitraryDecimal("2.7182818284590452353602874713527");
    public static final ArbitraryDecimal DEG_TO_RAD = new ArbitraryDecimal("0.017453292519943295769236907684886");
    public static final ArbitraryDecimal GRAD_TO_RAD = new ArbitraryDecimal("0.015707963267948966192313216916398");

    /**
     * Always -1, 0 or 1; methods test signum 0 to detect zero before looking at the words.
     */
    private int signum;
    /**
     * Number of decimal digits after the point: the value is the words read as one integer times
     * 10^-scale, so 1.25 is words [125] with scale 2. Non-decimal values are parsed with scale 0.
     */
    private int scale;
    /**
     * 10 for the base 10^8 word form, or 2, 8, 16 for one digit per entry. add, multiply, divide
     * and the series read the words as base 10^8 without testing it; the shift, bitwise,
     * normalize, convertRadix and toString methods branch on it.
     */
    private int radix;
    // Radix 10: base 10^8 words, most significant first; other radixes: one digit per entry, least significant first
    private int[] digits;

    /**
     * Bit width for non-decimal values: parse, extendWords, encodeRadix, normalize and bitwiseNot
     * cap or pad to this many binary digits, and convertRadix folds large decimal values by
     * shifting right this many bits.
     */
    public static int MAX_DIGITS = 32;
    // 0 = degrees, 1 = radians, 2 = grads
    public static int ANGLE_MODE = 0;

    public ArbitraryDecimal() {
        scale = 0;
        signum = 0;
        radix = 10;
        digits = new int[0];
    }

    /**
     * One word holding |i|, so the result is a well-formed base 10^8 number only while |i| stays
     * below 10^8; zero gets an empty array and signum 0.
     */
    public ArbitraryDecimal(int i) {
        signum = (i == 0) ? 0 : ((i > 0) ? 1 : -1);
        scale = 0;
        radix = 10;
        digits = new int[Math.abs(signum)];
        if (i != 0) {
            digits[0] = Math.abs(i);
        }
    }

    public ArbitraryDecimal(String numStr) {
        parse(numStr, 10);
    }

    /**
     * For radix 2, 8 and 16 each character becomes one entry, least significant first, and the
     * scale is forced to 0.
     */
    public ArbitraryDecimal(String numStr, int radix) {
        parse(numStr, radix);
    }

    /**
     * Reads the layout writeTo produces, starting at offset: a sign byte, a scale byte, a
     * word-count byte, then four bytes per word, most significant byte first. The result is always
     * decimal.
     */
    public ArbitraryDecimal(byte[] buf, int offset) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(buf, offset, buf.length - offset);
            int value;
            radix = 10;
            // The sign is written as a single byte, so it is read back as a signed byte
            signum = (byte) in.read();
            // read() returns one unsigned byte, so the scale comes back in 0..255.
            value = in.read();
            scale = value;
            // The word count is one unsigned byte too; past the end read() returns -1, and
            // allocating a negative length throws, which the handler below catches.
            value = in.read();
            digits = new int[value];
            for (int i = 0; i < value; i++) {
                // Reassembles one word from four bytes, highest first, mirroring the order writeTo
                // uses.
                digits[i] = Math.abs(((in.read() << 8 | in.read()) << 8 | in.read()) << 8 | in.read());
            }
            in.close();
        } catch (Exception e1) {
            scale = 0;
            signum = 0;
            radix = 10;
            digits = new int[0];
        }
        String result = toString();
        if (result.compareTo("") == 0) {
            scale = 0;
            signum = 0;
            radix = 10;
            digits = new int[0];
        }
    }

    /**
     * Fills all four fields from text such as "-12.5" or, for other radixes, "1F". The point is
     * removed first and its position becomes the scale, then a leading minus sign is taken off,
     * leading integer zeros are skipped and the rest is packed into words.
     */
    private void parse(String p, int radix) {
        if (p.length() == 0) {
            scale = 0;
            signum = 0;
            this.radix = radix;
            digits = new int[0];
            return;
        }

        this.radix = radix;
        signum = 1;

        int pLength = p.length();

        // Get rid of the decimal place
        int pos = p.indexOf('.');
        // With no point indexOf gives -1 and scale equals the whole length, which the next test
        // turns into 0; otherwise scale counts the characters after the point, so "12.50" gives 2.
        scale = pLength - pos - 1;
        if (scale >= pLength) {
            scale = 0;
        } else {
            pLength = pLength - 1;
            p = p.substring(0, pos) + p.substring(pos + 1);
        }

        // A minus sign counts only at the very start of the text.
        pos = p.indexOf('-');
        if (pos == 0) {
            signum = -1;
            p = p.substring(pos + 1);
            pLength = pLength - 1;
        }

        int numStart = 0;
        // Zero skipping stops at the point position, so "0.05" (now "005" with scale 2) loses only
        // its integer zero and keeps the fractional ones.
        int numEnd = (scale > 0) ? pLength - scale : pLength;
        while ((numStart < numEnd) && (Character.digit(p.charAt(numStart), 10) == 0)) {
            numStart = numStart + 1;
        }

        // Reached only by an all-zero integer text, since with a fraction numEnd stops short of
        // pLength.
        if (numStart == pLength) {
            signum = 0;
            digits = ZERO.digits;
            return;
        }

        // Count of significant characters left, e.g. 9 for "123456789".
        int digitStart = pLength - numStart;

        // Non-decimal text: the scale is dropped and each character becomes one entry, least
        // significant first.
        if (radix != 10) {
            scale = 0;

            digits = new int[digitStart];

            for (int i = numStart; i < p.length(); i++) {
                char c = p.charAt(i);
                // 'A' to 'F' map to 10 to 15 through c - 55; every other character goes through c
                // - 48, which gives the value of '0' to '9'.
                digits[digitStart - i + numStart - 1] = ((c >= 'A') && (c <= 'F')) ? c - 55 : c - 48;
            }

            if (signum < 0) {
                // A negative non-decimal value is stored as its radix complement, padded toward
                // MAX_DIGITS bits by extendWords.
                digits = extendWords(digits, radix);
            }

            return;
        }

        // Words needed: the digit count divided by 8, rounded up, so 9 digits need 2 words.
        int wordCount = digitStart >> 3;

        if ((digitStart & 7) != 0) {
            wordCount = wordCount + 1;
        }

        digits = new int[wordCount];

        if (wordCount == 1) {
            // Up to 8 digits fit one word, so the whole text, leading zeros included, is parsed at
            // once.
            digits[0] = Integer.parseInt(p);

            if (digits[0] == 0) {
                signum = 0;
                digits = ZERO.digits;
            }

            return;
        }
        // Cuts 8-character chunks from the right end into words from the last index back,
        // shortening the final chunk to begin at numStart. For "123456789", "23456789" goes to
        // digits[1], digitPos becomes -7, pSize 1, and "1" goes to digits[0], giving [1,
        // 23456789].
        int count = 0;
        int digitPos = p.length() - 8;
        int pSize = 8;
        do {
            wordCount = wordCount - 1;
            digits[wordCount] = Integer.parseInt(p.substring(digitPos, digitPos + pSize));
            if (digits[wordCount] == 0) {
                count = count + 1;
            }
            digitPos = digitPos - 8;
            // Once a shortened chunk has been stored the next position lies before numStart, so
            // the loop ends.
            if (digitPos < numStart && pSize < 8) {
                break;
            }
            if (digitPos < numStart) {
                pSize = pSize - (numStart - digitPos);
                digitPos = numStart;
            }
        } while (pSize != 0);

        // Every chunk parsed as zero, as for "0.000000000", so the value is zero.
        if (count == digits.length) {
            signum = 0;
            digits = new int[0];
        }
    }

    /**
     * EPSILON becomes 1 with scale n, i.e. 10^-n; an n of zero or less is raised to 1. Rounding,
     * scaled division and series cut-offs all read this scale afterwards.
     */
    public static void setDefaultScale(int n) {
        EPSILON = ONE.copy();
        if (n <= 0) {
            n = 1;
        }
        EPSILON.scale = n;
    }

    /**
     * Decimal digits in one word in 0..99999999; 0 counts as one digit.
     */
    private static int countDigits(int magnitude) {
        if (magnitude < 10) {
            return 1;
        }
        if (magnitude < 100) {
            return 2;
        }
        if (magnitude < 1000) {
            return 3;
        }
        if (magnitude < 10000) {
            return 4;
        }
        if (magnitude < 100000) {
            return 5;
        }
        if (magnitude < 1000000) {
            return 6;
        }
        if (magnitude < 10000000) {
            return 7;
        }
        return 8;
    }

    /**
     * Decimal digits of a nonnegative long, adding 8 for each factor of 10^8 removed: 1234567890
     * gives 8 + 2 = 10.
     */
    private static int countDigitsLong(long value) {
        int count = 0;

        while (value >= 100000000L) {
            value = value / 100000000L;
            count = count + 8;
        }

        count = count + countDigits((int) value);

        return count;
    }

    /**
     * Returns the top count decimal digits of the magnitude as a long, ignoring where they sit;
     * with one or two words the whole value is returned. For [12, 34567890, 12345678, 90123456]
     * and count 18, d is 2 and t is 18, so all of digits[2] is kept and the result is
     * 123456789012345678.
     */
    private long leadingDigits(int count) {
        switch (digits.length) {
        case 0:
            return 0L;
        case 1:
            return digits[0];
        case 2:
            return digits[0] * 100000000L + digits[1];
        }
        long sum = digits[0] * 100000000L + digits[1];
        int d = digits[0];
        if (d < 100000000) {
            d = countDigits(d);
        }
        long value = digits[2];
        // t is the number of digits held by the first three words, since every word after the
        // first prints with 8 digits.
        int t = 16 + d;
        long m = 100000000L;
        long head;
        // Three words hold fewer than count digits and a fourth exists: keep all of digits[2] and
        // take the top count - t digits of digits[3].
        if ((t < count) && (digits.length > 3)) {
            value = digits[3];
            switch (count - t) {
            case 1:
                m = 10L;
                value = value / 10000000L;
                break;
            case 2:
                m = 100L;
                value = value / 1000000L;
                break;
            case 3:
                m = 1000L;
                value = value / 100000L;
                break;
            case 4:
                m = 10000L;
                value = value / 10000L;
                break;
            case 5:
                m = 100000L;
                value = value / 1000L;
                break;
            case 6:
                m = 1000000L;
                value = value / 100L;
                break;
            case 7:
                m = 10000000L;
                value = value / 10L;
                break;
            case 8:
                m = 100000000L;
                value = value / 1L;
                break;
            }
            head = sum * 100000000L + digits[2];
        } else {
            // Otherwise drop the lowest t - count digits of digits[2]; a difference of 3 keeps its
            // top 5 digits through m = 10^5 and value / 1000.
            switch (t - count) {
            case 1:
                m = 10000000L;
                value = value / 10L;
                break;
            case 2:
                m = 1000000L;
                value = value / 100L;
                break;
            case 3:
                m = 100000L;
                value = value / 1000L;
                break;
            case 4:
                m = 10000L;
                value = value / 10000L;
                break;
            case 5:
                m = 1000L;
                value = value / 100000L;
                break;
            case 6:
                m = 100L;
                value = value / 1000000L;
                break;
            case 7:
                m = 10L;
                value = value / 10000000L;
                break;
            case 8:
                m = 1L;
                value = value / 100000000L;
                break;
            }
            head = sum;
        }
        sum = head * m + value;

        return sum;
    }

    /**
     * Builds the words, most significant first, of p times 10^scale: scale / 8 zero words at the
     * end plus a split of p for the scale % 8 remaining places. For p = 123456789 and scale 1, r
     * is 34567890 and value 12, giving [12, 34567890].
     */
    private static int[] splitToWords(long p, int scale) {
        long value = p;

        int[] tmp = new int[4];

        int words = scale >> 3;
        int shift = scale & 7;
        int r = shift;
        // r takes the low 8 - shift digits of p moved up by shift places, so they become the
        // lowest nonzero word.
        switch (shift) {
        case 1:
            r  = ((int) ((value) % 10000000L)) * 10;
            value = value / 10000000L;
            break;
        case 2:
            r  = ((int) ((value) % 1000000L)) * 100;
            value = value / 1000000L;
            break;
        case 3:
            r  = ((int) ((value) % 100000L)) * 1000;
            value = value / 100000L;
            break;
        case 4:
            r  = ((int) ((value) % 10000L)) * 10000;
            value = value / 10000L;
            break;
        case 5:
            r  = ((int) ((value) % 1000L)) * 100000;
            value = value / 1000L;
            break;
        case 6:
            r  = ((int) ((value) % 100L)) * 1000000;
            value = value / 100L;
            break;
        case 7:
            r  = ((int) ((value) % 10L)) * 10000000;
            value = value / 10L;
            break;
        }

        // At most three words result, since a long has at most 19 digits.
        int i = 0;
        while (value > 0) {
            tmp[i++] = (int) (value % 100000000L);
            value = value / 100000000L;
        }

        int[] digits;
        // The entries past the filled ones stay zero and supply the whole-word part of the power
        // of ten.
        if (shift == 0) {
            digits = new int[words + i];
            for (int d = 0; d < i; d++) {
                digits[i - d - 1] = tmp[d];
            }
        } else {
            digits = new int[words + i + 1];
            for (int d = 0; d < i; d++) {
                digits[i - d - 1] = tmp[d];
            }
            digits[i] = r;
        }
        return digits;
    }

    /**
     * Drops zero words from index 0 upward, the high end of decimal words; returns the same array
     * when there are none and an empty array when all are zero.
     */
    private static int[] stripLeadingZeros(int[] t) {
        int i = 0;
        while ((i < t.length) && (t[i] == 0)) {
            i = i + 1;
        }

        if (i > 0) {
            int[] digits = new int[t.length - i];
            for (int p = 0; p < digits.length; p++) {
                digits[p] = t[p + i];
            }
            return digits;
        }

        return t;
    }

    /**
     * Drops zero entries at the end, the high end of least-significant-first digit arrays; all
     * zeros give an empty array.
     */
    private static int[] stripTrailingZeros(int[] t) {
        int i = t.length - 1;
        while ((i >= 0) && (t[i] == 0)) {
            i = i - 1;
        }

        if (i < 0) {
            return new int[0];
        }

        if (i < t.length - 1) {
            int[] digits = new int[i + 1];

            for (int p = 0; p <= i; p++) {
                digits[p] = t[p];
            }

            return digits;
        }

        return t;
    }

    /**
     * Brings both values to the larger scale by multiplying the other's words by 10 to the
     * difference, e.g. 1.5 and 0.25 become [150] and [25] at scale 2. Both arguments are changed,
     * so callers pass copies.
     */
    private static void alignScales(ArbitraryDecimal x, ArbitraryDecimal y) {
        if (x.scale == y.scale) {
            return;
        }

        ArbitraryDecimal small;

        ArbitraryDecimal large;

        if (x.scale < y.scale) {
            x.digits = stripLeadingZeros(shiftMagnitude(x.digits, 1,  y.scale - x.scale));
            small = x;
            large = y;
        } else {
            y.digits = stripLeadingZeros(shiftMagnitude(y.digits, 1,  x.scale - y.scale));
            small = y;
            large = x;
        }

        small.scale = large.scale;
    }

    /**
     * Compares magnitudes of word arrays with no leading zero words: the longer array is larger,
     * otherwise the first differing word decides.
     */
    private static int compareMagnitudes(int[] m, int[] n) {
        if (m.length > n.length) {
            return 1;
        }
        if (m.length < n.length) {
            return -1;
        }
        for (int p = 0; p < m.length; p++) {
            if (m[p] < n[p]) {
                return -1;
            }
            if (m[p] > n[p]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Adds two magnitudes aligned at their last, least significant words, with the longer one
     * taken as m, and grows by one word when the top carries: [99999999] plus [1] gives [1, 0].
     */
    private static int[] addMagnitudes(int[] m, int[] n) {
        int[] result;

        if (m.length < n.length) {
            result = m;
            m = n;
            n = result;
        }

        int p = m.length;
        int q = n.length;

        result = new int[p];

        long sum = 0L;
        int carry = 0;
        // Pairs words while the shorter array lasts; two words plus a carry stay below 2·10^8, so
        // one subtraction puts the sum back in range.
        while (q > 0) {
            sum = m[--p] + n[--q] + carry;

            if (sum >= 100000000L) {
                sum = sum - 100000000L;
                carry = 1;
            } else {
                carry = 0;
            }

            result[p] = (int) sum;
        }

        // The rest of the longer array only absorbs the carry.
        while (p > 0) {
            result[--p] = m[p] + carry;
            if (result[p] >= 100000000) {
                result[p] = result[p] - 100000000;
                carry = 1;
            } else {
                carry = 0;
            }
        }

        if (carry > 0) {
            int[] n1 = new int[result.length + 1];
            for (int x1 = 0; x1 < result.length; x1++) {
                n1[x1 + 1] = result[x1];
            }
            n1[0] = 1;
            result = n1;
        }

        return result;
    }

    /**
     * Subtracts n from m word by word from the low end with a borrow; callers pass m at least as
     * large as n and strip any leading zero words from the result.
     */
    private static int[] subtractMagnitudes(int[] m, int[] n) {
        int p = m.length;
        int q = n.length;

        int[] result = new int[p];

        long sum = 0L;
        int borrow = 0;

        while (q > 0) {
            sum = m[--p] - n[--q] - borrow;

            if (sum < 0L) {
                sum = sum + 100000000L;
                borrow = 1;
            } else {
                borrow = 0;
            }

            if (sum >= 100000000L) {
                sum = sum - 100000000L;
            }

            result[p] = (int) sum;
        }

        // The remaining high words of m only pass the borrow on.
        while (p > 0) {
            result[--p] = m[p] - borrow;

            if (result[p] < 0) {
                result[p] = result[p] + 100000000;
                borrow = 1;
            } else {
                borrow = 0;
            }

            if (result[p] >= 100000000) {
                result[p] = result[p] - 100000000;
            }
        }

        return result;
    }

    /**
     * Schoolbook product of two magnitudes. It fills the first ma.length + mu.length words, and
     * scale more zero words follow, multiplying by 10^(8·scale). A word product is below 10^16, so
     * the long sum cannot overflow.
     */
    private static int[] multiplyMagnitudes(int[] ma, int[] mu, int scale) {
        int ma0 = -1 + ma.length;
        int mu0 = -1 + mu.length;
        int p = ma.length + mu.length + scale;
        int[] mp = new int[p];
        long sum;
        int carry = 0;
        int ci = 0;
        for (int x1 = ma0; x1 >= 0; x1--) {
            carry = 0;

            // Row x1 adds into positions x1 + mu.length down to x1 + 1, on top of what earlier
            // rows left there.
            ci = mu0 + x1 + 1;

            for (int y1 = mu0; y1 >= 0; y1--) {
                sum = mp[ci] + (long) ma[x1] * mu[y1] + carry;

                mp[ci--] = (int) (sum % 100000000L);
                carry = (int) (sum / 100000000L);
            }

            // Position x1 is still zero here, because every earlier row had a larger x1 and
            // touched only higher positions, so the row's last carry is stored directly.
            mp[x1] = carry;
        }
        return mp;
    }

    /**
     * Multiplies a magnitude by |factor| · 10^scale: scale % 8 is folded into the factor and scale
     * / 8 becomes whole zero words. A factor of 0 gives an empty array, a negative scale counts as
     * 0, and the result can start with a zero word that callers strip.
     */
    private static int[] shiftMagnitude(int[] m, int factor, int scale) {
        if (factor == 0) {
            return new int[0];
        }

        if (scale < 0) {
            scale = 0;
        }

        int v = scale & 7;
        int vt = scale >> 3;

        switch (v) {
        case 1:
            factor  = factor * 10;
            break;
        case 2:
            factor  = factor * 100;
            break;
        case 3:
            factor  = factor * 1000;
            break;
        case 4:
            factor  = factor * 10000;
            break;
        case 5:
            factor  = factor * 100000;
            break;
        case 6:
            factor  = factor * 1000000;
            break;
        case 7:
            factor  = factor * 10000000;
            break;
        }
        int[] mu = new int[1];
        mu[0] = Math.abs(factor);

        return multiplyMagnitudes(m, mu, vt);
    }

    // Multiplies by factor * 10^places, lowering the scale first where possible.
    private ArbitraryDecimal shift(int factor, int places) {
        // Uses up fractional digits first, so only places beyond the scale touch the words: 1.25
        // (words [125], scale 2) shifted by 3 places drops the scale and multiplies by 10 once,
        // giving 1250 at scale 0. A negative factor also flips the sign.
        ArbitraryDecimal result = copy();
        if (factor < 0) {
            result.signum = -result.signum;
        }

        int extra;
        if (result.scale >= places) {
            result.scale = result.scale - places;
            extra = 0;
        } else {
            extra = places - result.scale;
            result.scale = 0;
        }

        result.digits = stripLeadingZeros(shiftMagnitude(result.digits, factor, extra));
        return result;
    }

    /**
     * Index of the first nonzero entry, or -1 when there is none.
     */
    private static int firstNonZeroIndex(int[] m) {
        int v = 0;

        while (v < m.length) {
            if (m[v] != 0) {
                return v;
            }
            v = v + 1;
        }

        return -1;
    }

    // Radix complement of the digits, padded with n - 1 up to MAX_DIGITS.
    private static int[] extendWords(int[] t, int n) {
        // tl is how many padding entries to add: MAX_DIGITS minus the length for binary, or minus
        // four per entry for other radixes, and never below zero.
        int tl = (n == 2) ? t.length : t.length << 2;
        tl = MAX_DIGITS - tl;
        if (tl < 0) {
            tl = 0;
        }

        int[] digits = new int[t.length + tl];
        int fnz = firstNonZeroIndex(t);

        // An all-zero value has no complement and is returned as it is.
        if (fnz == -1) {
            return t;
        }

        // Entries below the first nonzero stay 0, that entry becomes n - t and every higher one n
        // - 1 - t, the complement with its borrow. Binary 5, [1, 0, 1], becomes [1, 1, 0] plus 29
        // ones with MAX_DIGITS 32, the 32-bit two's complement of -5.
        for (int i = fnz + 1; i < t.length; i++) {
            digits[i] = n - t[i] - 1;
        }

        digits[fnz] = n - t[fnz];

        for (int i = t.length; i < t.length + tl; i++) {
            digits[i] = n - 1;
        }

        digits = stripTrailingZeros(digits);

        return digits;
    }

    /**
     * Regroups least-significant-first digit arrays. A positive bits packs groups of that many
     * binary digits into one octal or hex digit; a negative bits expands each octal or hex digit
     * into -bits binary digits. High zero entries are stripped from the result.
     */
    private static int[] encodeRadix(int[] source, int bits) {
        int len = source.length;

        if (len == 0) {
            return new int[0];
        }

        int ip = 0;
        int[] digits = null;
        if (bits > 0) {
            // Packing reads at most MAX_DIGITS binary digits.
            if (len > MAX_DIGITS) {
                len = MAX_DIGITS;
            }

            int carry = 0;

            // Whole groups, plus one shorter group when the length is not a multiple of bits:
            // binary [1, 0, 1, 1, 1] with bits 3 packs to [5, 3], octal 35, both equal to 29.
            int cols = len / bits;

            int extra = len - (bits * cols);

            if (extra > 0) {
                cols = cols + 1;
                carry = 1;
            }

            digits = new int[cols];

            // Each full group weights its entries 1, 2, 4, and 8 for hex, lowest first.
            for (int i = 0; i < cols - carry; i++) {
                if (bits == 3) {
                    digits[i] = (source[ip + 2] << 2) + (source[ip + 1] << 1) + source[ip];
                } else {
                    digits[i] = (source[ip + 3] << 3) + (source[ip + 2] << 2) + (source[ip + 1] << 1) + source[ip];
                }

                ip = ip + bits;
            }

            // Leftover binary digits go into the top digit with the same weights.
            for (int i = 0; i < extra; i++) {
                digits[cols - 1] = digits[cols - 1] + (source[ip + i] << i);
            }

            return digits;
        }

        // Expansion: bits is now 3 or 4.
        bits = -bits;

        // Hex input is cut to MAX_DIGITS / 4 digits before expanding.
        if ((bits == 4) && (len > (MAX_DIGITS >>> 2))) {
            len = MAX_DIGITS >>> 2;
        }

        // The top digit needs only as many binary digits as its bit length, 4 for 10 and 2 for 3,
        // so the array holds (len - 1)·bits plus that many.
        int lval = source[len - 1];
        int d;
        if (lval >= 8) {
            d = 4;
        } else if (lval >= 4) {
            d = 3;
        } else if (lval >= 2) {
            d = 2;
        } else {
            d = 1;
        }
        d = ((len - 1) * bits) + d;

        digits = new int[d];
        // Each digit's bits are written lowest first at ip; a 0 digit writes nothing because the
        // array starts zeroed.
        for (int i = 0; i < len; i++) {
            switch (source[i]) {
            case 1:
                digits[ip] = 1;
                break;
            case 2:
                digits[ip] = 0;
                digits[ip + 1] = 1;
                break;
            case 3:
                digits[ip] = 1;
                digits[ip + 1] = 1;
                break;
            case 4:
                digits[ip] = 0;
                digits[ip + 1] = 0;
                digits[ip + 2] = 1;
                break;
            case 5:
                digits[ip] = 1;
                digits[ip + 1] = 0;
                digits[ip + 2] = 1;
                break;
            case 6:
                digits[ip] = 0;
                digits[ip + 1] = 1;
                digits[ip + 2] = 1;
                break;
            case 7:
                digits[ip] = 1;
                digits[ip + 1] = 1;
                digits[ip + 2] = 1;
                break;
            case 8:
                digits[ip] = 0;
                digits[ip + 1] = 0;
                digits[ip + 2] = 0;
                digits[ip + 3] = 1;
                break;
            case 9:
                digits[ip] = 1;
                digits[ip + 1] = 0;
                digits[ip + 2] = 0;
                digits[ip + 3] = 1;
                break;
            case 10:
                digits[ip] = 0;
                digits[ip + 1] = 1;
                digits[ip + 2] = 0;
                digits[ip + 3] = 1;
                break;
            case 11:
                digits[ip] = 1;
                digits[ip + 1] = 1;
                digits[ip + 2] = 0;
                digits[ip + 3] = 1;
                break;
            case 12:
                digits[ip] = 0;
                digits[ip + 1] = 0;
                digits[ip + 2] = 1;
                digits[ip + 3] = 1;
                break;
            case 13:
                digits[ip] = 1;
                digits[ip + 1] = 0;
                digits[ip + 2] = 1;
                digits[ip + 3] = 1;
                break;
            case 14:
                digits[ip] = 0;
                digits[ip + 1] = 1;
                digits[ip + 2] = 1;
                digits[ip + 3] = 1;
                break;
            case 15:
                digits[ip] = 1;
                digits[ip + 1] = 1;
                digits[ip + 2] = 1;
                digits[ip + 3] = 1;
            }
            ip = ip + bits;
        }

        // Octal expansion can exceed MAX_DIGITS binary digits and is cut to the lowest MAX_DIGITS.
        if ((bits == 3) && (digits.length > MAX_DIGITS)) {
            int[] full = new int[MAX_DIGITS];
            for (int i = 0; i < MAX_DIGITS; i++) {
                full[i] = digits[i];
            }
            digits = full;
        }

        digits = stripTrailingZeros(digits);

        return digits;
    }

    /**
     * Splits a nonnegative decimal into least-significant-first digits of radix 2, 8 or 16 by
     * dividing by 2^bits and keeping each remainder. The buffer has room for 64 digits.
     */
    private static int[] toPackedWords(ArbitraryDecimal decimal, int radix) {
        ArbitraryDecimal p = decimal;
        int len = p.digits.length;
        // up to 64 bits: the value is below 2^64, or complemented against it
        int[] digits = new int[64];
        int i = 0;

        ArbitraryDecimal q;

        // Radix 2, and any radix other than 8 or 16, uses one bit per digit.
        int bits = 1;
        switch (radix) {
        case 8:
            bits = 3;
            break;
        case 16:
            bits = 4;
            break;
        }

        while (len > 0) {
            q = p.shiftRight(bits);
            ArbitraryDecimal rem = p.subtract(q.shiftLeft(bits));
            // The remainder is below 2^bits, so it lies in the first word; a zero remainder has no
            // words and counts as 0.
            digits[i++] = rem.digits.length > 0 ? rem.digits[0] : 0;
            p = q;
            len = q.digits.length;
        }

        digits = stripTrailingZeros(digits);

        return digits;
    }

    /**
     * Rebuilds a decimal as the sum of words[i] · 2^(i·bits), words least significant first. bits
     * is 1, 3 or 4 for binary, octal or hex digits, or 24 for the words bitwise produces.
     */
    private static ArbitraryDecimal fromRadixDigits(int[] words, int bits) {
        ArbitraryDecimal result = ZERO;

        ArbitraryDecimal p = null;

        int fnz = firstNonZeroIndex(words);
        int value;
        for (int i = words.length - 1; i >= 0; i--) {
            value = words[i];

            // Take twos-complement
            if ((bits == 24) && (value < 0)) {
                // Undoes the two's complement bitwise applied: words up to the lowest nonzero one
                // are negated, higher ones inverted.
                value = (i <= fnz) ? -value : ~value;
            }

            // Built fresh from the string, so writing its first word changes no shared constant
            // such as ONE; each value here fits one base 10^8 word.
            p = (value > 0) ? new ArbitraryDecimal("1") : ZERO;

            if (value > 0) {
                p.digits[0] = value;
            }

            result = result.add(p.shiftLeft(i * bits));
        }

        // A single zero word is zero
        if ((result.digits.length == 1) && (result.digits[0] == 0)) {
            return ZERO;
        }

        // The magnitude is returned; callers choose the sign.
        result = result.abs();

        return result;
    }

    /**
     * Returns this value in another radix. Decimal to 2, 8 or 16 drops the fraction, keeps the low
     * MAX_DIGITS bits once the magnitude reaches max, complements negatives against max and peels
     * digits with toPackedWords. From 2, 8 or 16, binary is the pivot for regrouping, and
     * fromRadixDigits rebuilds decimals.
     */
    public final ArbitraryDecimal convertRadix(int radix) {
        if (this.radix == 10) {
            if (radix == 10) {
                return this;
            }
            ArbitraryDecimal max = new ArbitraryDecimal("18446744073709551616");
            ArbitraryDecimal tq;
            ArbitraryDecimal q = tq = copy().normalize().abs();
            ArbitraryDecimal r = null;
            // Each pass keeps the low MAX_DIGITS bits of tq in q and the quotient in tq; the loop
            // ends once q is below max.
            while (q.compareTo(max) >= 0) {
                r = tq.shiftRight(MAX_DIGITS);
                q = tq.subtract(r.shiftLeft(MAX_DIGITS));
                tq = r;
            }
            tq = q;
            // A negative value becomes max minus its magnitude, its complement in the packed form.
            if (signum < 0) {
                tq = max.subtract(tq);
            }
            // q derives from a copy, so replacing these words leaves this value untouched.
            tq.digits = toPackedWords(tq, radix);
            tq.radix = radix;
            return tq;
        }
        if (this.radix == 2) {
            if (radix == 2) {
                return this;
            }
            ArbitraryDecimal r = copy();
            r.radix = radix;
            if ((radix == 8) || (radix == 16)) {
                int step = ((radix == 8) ? 3 : 4);
                r.digits = encodeRadix(r.digits, step);
                return r;
            }
            if (radix == 10) {
                // Negative non-decimal values keep their digits in complement form, as parse
                // stores them, so complementing again yields the magnitude while the copy keeps
                // the negative sign.
                if (signum < 0) {
                    r.digits = fromRadixDigits(extendWords(r.digits, 2), 1).digits;
                } else {
                    r.digits = fromRadixDigits(r.digits, 1).digits;
                }
                return r;
            }
            // Any other target radix only relabels the copy; its digits stay as they are.
            return r;
        }
        if (this.radix == 8) {
            if (radix == 8) {
                return this;
            }
            ArbitraryDecimal r = copy();
            r.radix = radix;
            if ((radix == 2) || (radix == 16)) {
                r.digits = encodeRadix(r.digits, -3);
                if (radix == 16) {
                    r.digits = encodeRadix(r.digits, 4);
                }
                return r;
            }
            if (radix == 10) {
                if (signum < 0) {
                    r.digits = fromRadixDigits(extendWords(r.digits, 8), 3).digits;
                } else {
                    r.digits = fromRadixDigits(r.digits, 3).digits;
                }
                return r;
            }
            return r;
        }
        if (this.radix == 16) {
            if (radix == 16) {
                return this;
            }
            ArbitraryDecimal r = copy();
            r.radix = radix;
            if ((radix == 2) || (radix == 8)) {
                r.digits = encodeRadix(r.digits, -4);
                if (radix == 8) {
                    r.digits = encodeRadix(r.digits, 3);
                }
                return r;
            }
            if (radix == 10) {
                if (signum < 0) {
                    r.digits = fromRadixDigits(extendWords(r.digits, 16), 4).digits;
                } else {
                    r.digits = fromRadixDigits(r.digits, 4).digits;
                }
                return r;
            }
            return r;
        }
        // A source radix other than 2, 8, 10 or 16 comes back unchanged.
        return this;
    }

    /**
     * Moves a least-significant-first digit array up by shift places, inserting zeros at the low
     * end; a negative shift moves down instead. Digits that would land at position MAX_DIGITS or
     * above are dropped, and so are high zero digits.
     */
    private static int[] shiftLeftDigits(int[] source, int shift) {
        if (shift == 0) {
            return source;
        }

        if (shift < 0) {
            return shiftRightDigits(source, -shift);
        }

        int c = source.length - 1;
        int dl = source.length + shift;
        int[] digits;
        // The highest source digits that would pass MAX_DIGITS are skipped by lowering c together
        // with dl.
        if (dl > MAX_DIGITS) {
            c = c - (dl - MAX_DIGITS);
            dl = MAX_DIGITS;
        }

        // Each high zero skipped shortens the output by one.
        while ((c >= 0) && (source[c] == 0)) {
            --c;
            --dl;
        }

        if (c < 0) {
            return new int[0];
        }

        digits = new int[dl];

        // source[c] lands at dl - 1 and source[0] at shift, since dl - c stays shift + 1;
        // positions below shift remain zero.
        int put = dl - 1;
        for (int i = c; i >= 0; i--) {
            digits[put--] = source[i];
        }

        return digits;
    }

    /**
     * Drops the lowest shift digits; shifting by the length or more leaves an empty array.
     */
    private static int[] shiftRightDigits(int[] digits, int shift) {
        if (shift == 0) {
            return digits;
        }

        if (shift < 0) {
            return shiftLeftDigits(digits, -shift);
        }

        if (shift >= digits.length) {
            return new int[0];
        }

        int terminus = digits.length - shift;
        int[] l = new int[terminus];
        for (int p = shift; p < digits.length; p++) {
            l[p - shift] = digits[p];
        }

        return l;
    }

    /**
     * Shifts octal or hex digits by shift binary places by expanding to binary, shifting and
     * packing again, so the MAX_DIGITS cap applies in bits.
     */
    private static int[] shiftDigits(int[] digits, int bits, int shift) {
        digits = encodeRadix(digits, -bits);
        digits = shiftLeftDigits(digits, shift);
        digits = encodeRadix(digits, bits);

        return digits;
    }

    /**
     * Like shiftDigits but toward the low end, dropping the lowest shift binary digits.
     */
    private static int[] truncateDigits(int[] digits, int bits, int shift) {
        digits = encodeRadix(digits, -bits);
        digits = shiftRightDigits(digits, shift);
        digits = encodeRadix(digits, bits);

        return digits;
    }

    // Multiplies by 2^i.
    public final ArbitraryDecimal shiftLeft(int i) {
        if (signum == 0) {
            return ZERO;
        }
        if (i == 0) {
            return this;
        }
        if (i < 0) {
            return shiftRight(-i);
        }

        // t supplies sign and radix for the result; its words are rebuilt below from this value's
        // own words.
        ArbitraryDecimal t = copy().normalize();
        int p = digits.length;

        // Non-decimal values shift their binary digits directly, under the MAX_DIGITS cap.
        switch (radix) {
        case 2:
            t.digits = shiftLeftDigits(digits, i);
            if (t.digits.length == 0) {
                return ZERO;
            }
            return t;
        case 8:
        case 16:
            int step = (radix == 8) ? 3 : 4;
            t.digits = shiftDigits(digits, step, i);
            if (t.digits.length == 0) {
                return ZERO;
            }
            return t;
        }

        // Decimal words are multiplied by 2^24 wordShift times and then by 2^shift, so i = 30 runs
        // one 24-bit pass and one 6-bit pass.
        int wordShift = i / 24;
        int shift = i - (wordShift * 24);

        int size = digits.length;
        // The size counts i / 3 extra decimal digits, since each factor of 8 adds less than one
        // digit, rounded up to words; one more word is added when the top word alone reaches 10^8
        // under the partial shift, and a carry left without a slot grows the array below.
        int carries = i / 3;

        if ((carries & 7) > 0) {
            size = size + 1;
        }
        size = size + (carries >> 3);

        if ((size == digits.length) && ((((long) digits[0]) << shift) >= 100000000L)) {
            size = size + 1;
        }

        int[] work = new int[size];

        int pq = size - 1;
        int ti = 0;

        // The words are copied right-aligned; pq marks the free slot just above them.
        for (int v = p - 1; v >= 0; v--) {
            work[pq--] = digits[v];
        }

        // Each pass multiplies the occupied words by 2^24 from the low end; a word times 2^24 plus
        // a carry stays well inside a long, and the last carry fills the free slot, so the
        // occupied part grows by one word per pass.
        for (int dq = 0; dq < wordShift; dq++) {
            ti = pq;
            int carry = 0;
            int v;
            for (v = size - 1; v > ti; v--) {
                long rem = (((long) work[v]) << 24) + carry;
                work[v] = (int) (rem % 100000000L);

                carry = (int) (rem / 100000000L);
            }
            pq = v - 1;
            work[v] = carry;
        }

        // The remaining shift below 24 bits works the same way.
        if (shift > 0) {
            ti = pq;
            int carry = 0;
            int v;
            for (v = size - 1; v > ti; v--) {
                long rem = (((long) work[v]) << shift) + carry;

                work[v] = (int) (rem % 100000000L);

                carry = (int) (rem / 100000000L);
            }

            // A carry with no free slot left grows the array by one word at the front.
            if (carry > 0) {
                if (v >= 0) {
                    work[v] = carry;
                } else {
                    int[] grown = new int[size + 1];
                    grown[0] = carry;
                    for (int dq = 0; dq < size; dq++) {
                        grown[dq + 1] = work[dq];
                    }
                    work = grown;
                }
            }
        }

        t.digits = stripLeadingZeros(work);

        return t;
    }

    // Divides by 2^i, dropping the remainder.
    public final ArbitraryDecimal shiftRight(int i) {
        if (signum == 0) {
            return ZERO;
        }
        if (i == 0) {
            return this;
        }
        if (i < 0) {
            return shiftLeft(-i);
        }

        // result supplies sign and radix; its words are replaced below.
        ArbitraryDecimal result = copy().normalize();
        int length = digits.length;

        // Non-decimal values drop their lowest i binary digits.
        switch (radix) {
        case 2:
            result.digits = shiftRightDigits(digits, i);
            if (result.digits.length == 0) {
                return ZERO;
            }
            return result;
        case 8:
        case 16:
            int step = (radix == 8) ? 3 : 4;
            result.digits = truncateDigits(digits, step, i);
            if (result.digits.length == 0) {
                return ZERO;
            }
            return result;
        }

        // Decimal words are divided by 2^24 wordShift times, then by 2^shift.
        int wordShift = i / 24;
        int shift = i - (wordShift * 24);
        int longShift = 32 - shift;

        // Working copy, so this value's words stay intact; the write index s never passes the read
        // index v, so quotient words can overwrite the same array.
        int[] workDigits = new int[digits.length];
        for (int p = 0; p < length; p++) {
            workDigits[p] = digits[p];
        }

        long rem = 0L;

        long carry = rem;

        int s = 0;
        // Long division by 2^24 from the most significant word: rem · 10^8 + word is the running
        // dividend, its bits above the low 24 form the quotient word, and the low 24 bits carry
        // into the next word.
        for (int p = 0; p < wordShift; p++) {
            s = 0;
            rem = 0L;
            for (int v = 0; v < length;) {
                long rem2;
                while (true) {
                    // The inner loop keeps accumulating while the partial quotient is zero, so no
                    // leading zero word is written.
                    rem2 = (rem * 100000000L) + workDigits[v];

                    carry = rem2 >>> 24;
                    if ((++v >= length) || ((int) carry != 0)) {
                        break;
                    }
                    rem = rem2;
                }

                if ((v <= length) || ((int) carry != 0)) {
                    workDigits[s++] = (int) carry;
                    // Keeps rem2 mod 2^24 for the next word.
                    rem = (int) (rem2 & 0xFFFFFFL);
                } else {
                    if (p < wordShift - 1)
                        return ZERO;
                    break;
                }
            }
            length = s;
        }

        // Final pass dividing by 2^shift with the same steps.
        if (shift > 0) {
            s = 0;
            rem = 0L;
            for (int v = 0; v < length;) {
                long rem2;
                while (true) {
                    rem2 = (rem * 100000000L) + workDigits[v];
                    carry = (rem2) >>> shift;
                    if ((++v >= length) || (carry != 0L)) {
                        break;
                    }
                    rem = rem2;
                }

                if ((v <= length) || (carry != 0L)) {
                    workDigits[s++] = (int) carry;
                    // rem2 mod 2^shift: the low shift bits are moved to the top of an int and
                    // shifted back without sign, clearing the rest; for shift 3, longShift is 29.
                    rem = (int) (rem2 << longShift) >>> longShift;
                } else {
                    break;
                }
            }
        }

        // A single zero quotient word means zero.
        if ((s == 1) && (workDigits[0] == 0)) {
            return ZERO;
        }

        // The quotient has s words; the working array is trimmed to them when it is longer.
        if (s < digits.length) {
            result.digits = new int[s];
            for (int p = 0; p < s; p++) {
                result.digits[p] = workDigits[p];
            }
        } else {
            result.digits = workDigits;
        }

        return result;
    }

    // Splits the value into 24-bit words, least significant first.
    private int[] toWords() {
        ArbitraryDecimal tq = this;
        int length = digits.length;
        int s = 0;

        // Two 24-bit words per decimal word always suffice: n base 10^8 words are below 10^(8n),
        // which is below 2^(48n).
        int[] words = new int[length << 1];
        while (length > 0) {
            ArbitraryDecimal p = tq.shiftRight(24);
            // r is the low 24 bits, value minus (value >> 24) << 24; for a negative value both
            // sides carry the sign, so the words hold the magnitude's bits.
            ArbitraryDecimal r = tq.subtract(p.shiftLeft(24));
            words[s++] = r.digits.length > 0 ? r.digits[0] : 0;
            tq = p;
            length = p.digits.length;
        }

        if (s < (digits.length << 1)) {
            int[] v = new int[s];
            for (int iq = 0; iq < s; iq++) {
                v[iq] = words[iq];
            }
            words = v;
        }

        return words;
    }

    /**
     * Applies AND (op 0), OR (1) or XOR (2). Non-decimal digit arrays combine entry by entry,
     * missing entries counting as 0. Decimal values become 24-bit words, negatives are put in
     * two's complement, the shorter side is extended by its sign, and the result words are read
     * back as a magnitude whose sign the public wrappers choose.
     */
    private ArbitraryDecimal bitwise(ArbitraryDecimal other, int op) {
        if (radix != 10) {
            ArbitraryDecimal p = copy();

            int[] combined = new int[Math.max(digits.length, other.digits.length)];

            int ip = 0;
            int iq = 0;

            int vp = 0;
            int vq = 0;

            for (int i = 0; i < combined.length; i++) {
                vp = ip < digits.length ? digits[ip] : 0;
                vq = iq < other.digits.length ? other.digits[iq] : 0;

                ip = ip + 1;
                iq = iq + 1;

                switch (op) {
                case 0:
                    combined[i] = vp & vq;
                    break;
                case 1:
                    combined[i] = vp | vq;
                    break;
                case 2:
                    combined[i] = vp ^ vq;
                    break;
                }
            }

            p.digits = combined;

            return p;
        }

        int[] leftWords = toWords();
        int[] rightWords = other.toWords();
        int fnz;

        // Two's complement of a multiword magnitude: zero words below the lowest nonzero stay 0,
        // that word is negated and each higher word inverted, all as 32-bit ints, so the bits
        // above 24 carry the sign.
        if (signum < 0) {
            fnz = firstNonZeroIndex(leftWords);
            for (int i = 0; i < leftWords.length; i++) {
                leftWords[i] = (i <= fnz) ? -leftWords[i] : ~leftWords[i];
            }
        }

        if (other.signum < 0) {
            fnz = firstNonZeroIndex(rightWords);
            for (int i = 0; i < rightWords.length; i++) {
                rightWords[i] = (i <= fnz) ? -rightWords[i] : ~rightWords[i];
            }
        }

        int ip = 0;
        int iq = 0;

        int vp = 0;
        int vq = 0;

        int[] digits = new int[Math.max(leftWords.length, rightWords.length)];

        for (int i = 0; i < digits.length; i++) {
            // Past its end an operand reads as 0 when nonnegative and as all ones when negative,
            // its sign extension.
            vp = ip < leftWords.length ? leftWords[ip] : (signum >= 0) ? 0 : -1;
            vq = iq < rightWords.length ? rightWords[iq] : (other.signum >= 0) ? 0 : -1;

            ip = ip + 1;
            iq = iq + 1;

            switch (op) {
            case 0:
                digits[i] = vp & vq;
                break;
            case 1:
                digits[i] = vp | vq;
                break;
            case 2:
                digits[i] = vp ^ vq;
                break;
            }
        }

        ArbitraryDecimal result;
        // High zero words are dropped; nothing left means zero.
        if ((digits = stripTrailingZeros(digits)).length == 0) {
            return ZERO;
        }

        result = fromRadixDigits(digits, 24);

        return result;
    }

    /**
     * Shallow copy: the digits array is shared with this value, so anything written into its
     * entries would show in both.
     */
    public final ArbitraryDecimal copy() {
        ArbitraryDecimal a = new ArbitraryDecimal();
        a.digits = digits;
        a.signum = signum;
        a.scale = scale;
        a.radix = radix;
        return a;
    }

    private ArbitraryDecimal negate() {
        ArbitraryDecimal result = copy();
        result.signum = -signum;
        return result;
    }

    /**
     * Returns this itself when not negative, otherwise a negated copy.
     */
    private ArbitraryDecimal abs() {
        if (signum >= 0) {
            return this;
        }
        return negate();
    }

    // Integer part of a decimal; other radixes keep at most MAX_DIGITS binary digits.
    public final ArbitraryDecimal normalize() {
        // Non-decimal values pass through binary and keep only the lowest MAX_DIGITS binary
        // digits.
        if (radix != 10) {
            int trim = radix;

            ArbitraryDecimal result = copy().convertRadix(2);

            if (result.digits.length > MAX_DIGITS) {
                int[] digits = new int[MAX_DIGITS];

                for (int i = 0; i < MAX_DIGITS; i++) {
                    digits[i] = result.digits[i];
                }

                result.digits = stripTrailingZeros(digits);

                if ((digits.length == 1) && (digits[0] == 0)) {
                    return ZERO;
                }
            }

            result = result.convertRadix(trim);

            return result;
        }

        // Decimal values give their integer part, truncated toward zero.
        if (scale == 0) {
            return this;
        }

        // Shifting both by the scale turns them into integers: for 12.75 (words [1275], scale 2)
        // divisor is 100 and unscaled 1275, and divide returns 12; the remainder argument is
        // discarded.
        ArbitraryDecimal divisor = ONE.shift(1, scale);
        ArbitraryDecimal unscaled = shift(1, scale);
        ArbitraryDecimal whole = unscaled.divide(divisor, new ArbitraryDecimal());

        if ((whole.digits.length == 1) && (whole.digits[0] == 0)) {
            whole = ZERO;
        }

        return whole;
    }

    // Rounds half up to the scale of EPSILON.
    public final ArbitraryDecimal round() {
        // Values with no more fractional digits than EPSILON are returned as they are, not padded.
        if (scale <= EPSILON.scale) {
            return this;
        }

        ArbitraryDecimal result = copy();
        result.scale = EPSILON.scale;

        // shift fractional digits are dropped: words whole words plus rem digits of the next one.
        int shift = scale - EPSILON.scale;
        int words = shift >> 3;
        int rem = shift & 7;
        int[] newDigits;

        // Dropping part of a word means every kept word is rebuilt from two neighbours. For 1.2345
        // (words [12345], scale 4) at EPSILON scale 2, rem is 2, roundDigit 4 and carry 123, so
        // the single new word is 123 and the result 1.23.
        if (rem > 0) {
            int last = digits.length - words - 1;
            if (last < 0) {
                return ZERO;
            }

            // roundDigit is the highest dropped digit; carry starts as the kept upper part of that
            // word.
            int roundDigit = digits[last];
            int carry = roundDigit;
            int value = 0;

            switch (rem) {
            case 1:
                carry = carry / 10;
                roundDigit = roundDigit % 10;
                break;
            case 2:
                carry = carry / 100;
                roundDigit = roundDigit % 100 / 10;
                break;
            case 3:
                carry = carry / 1000;
                roundDigit = roundDigit % 1000 / 100;
                break;
            case 4:
                carry = carry / 10000;
                roundDigit = roundDigit % 10000 / 1000;
                break;
            case 5:
                carry = carry / 100000;
                roundDigit = roundDigit % 100000 / 10000;
                break;
            case 6:
                carry = carry / 1000000;
                roundDigit = roundDigit % 1000000 / 100000;
                break;
            case 7:
                carry = carry / 10000000;
                roundDigit = roundDigit % 10000000 / 1000000;
                break;
            }

            // lead is 1 when the top word keeps digits after the cut and so needs a new word of
            // its own.
            int lead = (countDigits(digits[0]) - rem > 0) ? 1 : 0;
            int pos = last + lead;
            newDigits = new int[pos];
            // From the low end up, each new word joins the low rem digits of the word above, moved
            // to the top, with the carried upper part of the word below.
            while (--pos >= 0) {
                int word = (pos >= lead) ? digits[pos - lead] : 0;
                switch (rem) {
                case 1:
                    value = word % 10 * 10000000 + carry;
                    carry = word / 10;
                    break;
                case 2:
                    value = word % 100 * 1000000 + carry;
                    carry = word / 100;
                    break;
                case 3:
                    value = word % 1000 * 100000 + carry;
                    carry = word / 1000;
                    break;
                case 4:
                    value = word % 10000 * 10000 + carry;
                    carry = word / 10000;
                    break;
                case 5:
                    value = word % 100000 * 1000 + carry;
                    carry = word / 100000;
                    break;
                case 6:
                    value = word % 1000000 * 100 + carry;
                    carry = word / 1000000;
                    break;
                case 7:
                    value = word % 10000000 * 10 + carry;
                    carry = word / 10000000;
                    break;
                }

                // Half up: the increment goes into the lowest new word and keeps moving up only
                // while words wrap from 10^8 to 0.
                if (roundDigit >= 5) {
                    value++;
                }

                if (value == 100000000) {
                    value = 0;
                } else {
                    roundDigit = 0;
                }

                newDigits[pos] = value;
            }

            // Every word wrapped and is now 0, so the result is 1 followed by zero words; 0.005
            // rounded to 2 places ends here with [1], i.e. 0.01.
            if ((pos < 0) && (roundDigit >= 5)) {
                int[] grown = new int[newDigits.length + 1];
                grown[0] = (newDigits.length > 0 ? newDigits[0] + 1 : 1);
                newDigits = grown;
            }

            if ((newDigits.length == 0) || ((newDigits.length == 1) && (newDigits[0] == 0)))
                return ZERO;
            result.digits = newDigits;
        } else {
            // Whole words only: last is the count of kept words, and the top digit of the first
            // dropped word decides the rounding.
            int last = digits.length - words;

            if (last < 0) {
                return ZERO;
            }

            int roundDigit = digits[last] / 10000000;
            newDigits = new int[last];

            for (int mj = 0; mj < last; mj++) {
                newDigits[mj] = digits[mj];
            }

            // Carry propagation as in the other branch.
            if (roundDigit >= 5) {
                int carry = 1;
                --last;
                while ((last >= 0) && (carry > 0)) {
                    newDigits[last]++;
                    if (newDigits[last] == 100000000) {
                        newDigits[last] = 0;
                    } else
                        carry = 0;
                    last--;
                }
                if ((last < 0) && (carry == 1)) {
                    int[] grown = new int[newDigits.length + 1];

                    grown[0] = (newDigits.length > 0 ? newDigits[0] + 1 : 1);
                    newDigits = grown;
                }
            }

            if ((newDigits.length == 0) || ((newDigits.length == 1) && (newDigits[0] == 0)))
                return ZERO;
            result.digits = newDigits;
        }

        return result;
    }

    public final int getScale() {
        return scale;
    }

    /**
     * Same-sign values compare magnitudes after aligning scales on copies, with the sign flipping
     * the outcome; different signs are decided by signum alone. The result is only ever -1, 0 or
     * 1.
     */
    public final int compareTo(ArbitraryDecimal q) {
        if (signum == q.signum) {
            ArbitraryDecimal m = copy();
            ArbitraryDecimal n = q.copy();
            alignScales(m, n);

            return signum * compareMagnitudes(m.digits, n.digits);
        }

        return (signum > q.signum) ? 1 : -1;
    }

    public final ArbitraryDecimal add(ArbitraryDecimal augend) {
        // With a zero operand the other operand itself is returned, not a copy.
        if (augend.signum == 0) {
            return this;
        }

        if (signum == 0) {
            return augend;
        }

        ArbitraryDecimal left = copy();
        ArbitraryDecimal right = augend.copy();
        alignScales(left, right);

        ArbitraryDecimal result = copy();
        // The result keeps this value's radix and takes the larger scale.
        result.scale = Math.max(scale, augend.scale);

        // Equal signs add magnitudes and keep the sign.
        if (signum == augend.signum) {
            result.digits = stripLeadingZeros(addMagnitudes(left.digits, right.digits));
            return result;
        }

        // Opposite signs subtract the smaller magnitude from the larger and take the larger one's
        // sign: for 3 + (-5), cm is -1 and signum 1, giving -2.
        int cm = compareMagnitudes(left.digits, right.digits);

        if (cm == 0) {
            return ZERO;
        }

        int[] m;
        ArbitraryDecimal small;
        if (cm > 0) {
            m = left.digits;
            small = right;
        } else {
            m = right.digits;
            small = left;
        }

        m = subtractMagnitudes(m, small.digits);

        result.signum = cm * signum;
        result.digits = stripLeadingZeros(m);

        return result;
    }

    public final ArbitraryDecimal subtract(ArbitraryDecimal right) {
        if (right.signum == 0) {
            return this;
        }

        if (signum == 0) {
            return right.negate();
        }

        ArbitraryDecimal left = copy();
        ArbitraryDecimal ri = right.copy();
        alignScales(left, ri);

        // Built fresh, so the result is always decimal, with the larger of the two scales.
        ArbitraryDecimal result = new ArbitraryDecimal();
        result.scale = Math.max(scale, right.scale);

        // Opposite signs add magnitudes and keep the left sign, so 3 - (-5) gives 8.
        if (signum != right.signum) {
            result.signum = signum;
            result.digits = stripLeadingZeros(addMagnitudes(left.digits, ri.digits));
            return result;
        }

        int cm = compareMagnitudes(left.digits, ri.digits);

        if (cm == 0) {
            return ZERO;
        }

        int[] m;
        ArbitraryDecimal small;
        if (cm > 0) {
            m = left.digits;
            small = ri;
        } else {
            m = ri.digits;
            small = left;
        }
        m = subtractMagnitudes(m, small.digits);

        // Same signs: for 3 - 5, cm is -1 and signum 1, so the result is -2.
        result.signum = cm * signum;
        result.digits = stripLeadingZeros(m);

        return result;
    }

    /**
     * Scales add and signs multiply: 1.5 (words [15], scale 1) times 0.25 ([25], scale 2) is [375]
     * at scale 3, i.e. 0.375. No rounding is done.
     */
    public final ArbitraryDecimal multiply(ArbitraryDecimal multiplicand) {
        if ((signum == 0) || (multiplicand.signum == 0)) {
            return ZERO;
        }

        ArbitraryDecimal result = new ArbitraryDecimal();
        result.signum = signum * multiplicand.signum;
        result.scale = scale + multiplicand.scale;
        result.digits = stripLeadingZeros(multiplyMagnitudes(digits, multiplicand.digits, 0));

        return result;
    }

    /**
     * Integer division of the magnitudes as word arrays, ignoring both scales; the quotient has
     * scale 0 and the sign product, and the remainder argument is overwritten with what is left.
     * Small cases use long arithmetic, larger ones a decimal long division that appends quotient
     * digits to a string.
     */
    public final ArbitraryDecimal divide(ArbitraryDecimal divisor, ArbitraryDecimal remainder) throws ArithmeticException {
        if (divisor.signum == 0) {
            throw new ArithmeticException("Division by zero!");
        }

        // A zero dividend returns without touching remainder.
        if (signum == 0) {
            return ZERO;
        }

        int comparisonResult = compareMagnitudes(digits, divisor.digits);

        // Smaller magnitude: quotient 0, and the remainder is this value as it stands.
        if (comparisonResult < 0) {
            remainder.radix = radix;
            remainder.signum = signum;
            remainder.scale = scale;
            remainder.digits = digits;

            return ZERO;
        }

        // Equal magnitudes: quotient ±1, remainder zero.
        if (comparisonResult == 0) {
            remainder.radix = 10;
            remainder.scale = 0;
            remainder.signum = 0;
            remainder.digits = new int[0];
            ArbitraryDecimal result = ONE.copy();
            result.signum = signum * divisor.signum;
            return result;
        }

        long leadingDigits = 0L;

        StringBuffer quotient = new StringBuffer();

        ArbitraryDecimal dividend = copy();

        // Total decimal digits: those of the first word plus 8 for each further word.
        int dividendDigits = countDigits(dividend.digits[0]);

        dividendDigits = dividendDigits + (dividend.digits.length - 1 << 3);

        // Leading 18 digits of the divisor; when the dividend has at most 18 digits the divisor,
        // being no larger, is whole here too.
        long divisorLeadingDigits = divisor.leadingDigits(18);
        int divisorDigits;

        // Both fit a long, so one long division gives exact quotient and remainder; the remainder
        // is stored with signum 1 unless it is zero.
        if (dividendDigits <= 18) {
            leadingDigits = leadingDigits(18);

            long rm = leadingDigits % divisorLeadingDigits;

            long n = leadingDigits / divisorLeadingDigits;

            remainder.signum = 1;
            remainder.scale = 0;
            remainder.radix = dividend.radix;
            remainder.digits = splitToWords(rm, 0);

            if (remainder.digits.length == 0) {
                remainder.signum = 0;
            }

            ArbitraryDecimal result = ONE.copy();
            result.signum = signum * divisor.signum;
            result.digits = splitToWords(n, 0);
            return result;
        }

        divisorDigits = countDigits(divisor.digits[0]);
        divisorDigits = divisorDigits + (divisor.digits.length - 1 << 3);

        // places is the power of ten that lines the divisor up under the dividend's top digits,
        // one less when that shifted divisor is already too large. For 10^21 / 7 the counts are 22
        // and 1, and 7·10^21 exceeds the dividend, so places starts at 20.
        int places = dividendDigits - divisorDigits;
        if ((dividendDigits > divisorDigits) && (compareMagnitudes(divisor.shift(1, places).digits, dividend.digits) > 0)) {
            places = places - 1;
        }

        long sliceDivisor = 0L;

        long quotientDigit = 0L;
        int scaleShift = 0;
        boolean last = false;
        ArbitraryDecimal mp = new ArbitraryDecimal();

        // places is the exponent of the next quotient digit to produce.
        while ((places >= 0) && (dividend.signum != 0) && (!last)) {
            leadingDigits = dividend.leadingDigits(18);
            sliceDivisor = divisorLeadingDigits;

            // When the divisor's leading digits exceed the dividend's, dividing by one digit fewer
            // moves the estimate one decimal place up.
            if (divisorLeadingDigits > leadingDigits) {
                sliceDivisor = sliceDivisor / 10L;
            }

            // Estimate from the leading digits; it is lowered one by one below until its product
            // no longer exceeds the dividend.
            quotientDigit = leadingDigits / sliceDivisor;

            while (true) {
                // A divisor of up to 17 digits takes a chunk of quotient digits at once, placed so
                // its last digit sits at exponent places - scaleShift + 1. In 10^21 / 7 the first
                // chunk is 14285714285714285, 17 digits at 10^4, leaving 50000 with places 3.
                if (divisorDigits <= 17) {
                    scaleShift = countDigitsLong(quotientDigit);

                    mp.digits = stripLeadingZeros(multiplyMagnitudes(divisor.digits, splitToWords(quotientDigit, places - scaleShift + 1), 0));
                } else {
                    // Longer divisors take one quotient digit at exponent places.
                    scaleShift = 1;
                    mp = divisor.shift((int) quotientDigit, places);
                }

                if (compareMagnitudes(mp.digits, dividend.digits) <= 0) {
                    break;
                }

                quotientDigit = quotientDigit - 1L;
            }

            dividend.digits = stripLeadingZeros(subtractMagnitudes(dividend.digits, mp.digits));

            if (dividend.digits.length == 0) {
                dividend.signum = 0;
            }

            // The chunk is appended as decimal text; the next step, 50000 / 7, appends 7142 and
            // leaves 6, ending with places -1 and the quotient 142857142857142857142.
            quotient.append(quotientDigit);

            places = places - scaleShift;

            // Each lower position where the shifted divisor exceeds what is left gets a zero
            // digit.
            while ((places > 0) && (compareMagnitudes(divisor.shift(1, places).digits, dividend.digits) > 0)) {
                quotient.append("0");
                places = places - 1;
            }

            // At exponent 0 with a remainder below the divisor the units digit is 0; appending it
            // ends the loop.
            if (((places == 0) || ((places >= 0) && (dividend.signum == 0))) && (compareMagnitudes(dividend.digits, divisor.digits) < 0)) {
                quotient.append("0");
                last = true;
            }
        }

        // The quotient text parses as a plain decimal integer, then sign and scale are set.
        ArbitraryDecimal result = new ArbitraryDecimal(quotient.toString());
        result.signum = signum * divisor.signum;
        result.scale = 0;
        // The remainder keeps this value's sign, since dividend began as a copy, or 0 once it ran
        // out.
        remainder.signum = dividend.signum;
        remainder.scale = 0;
        remainder.radix = dividend.radix;
        remainder.digits = dividend.digits;

        if (remainder.digits.length == 0) {
            remainder.signum = 0;
        }

        return result;
    }

    /**
     * Divides at EPSILON's scale: both operands are rounded, the dividend's words are multiplied
     * by 10^(EPSILON.scale - its scale + divisor's scale + 1) so the integer quotient has
     * EPSILON.scale + 1 fractional digits, and that is rounded once more. 1 / 3 at scale 5 divides
     * 1000000 by 3, giving 333333 at scale 6 and 0.33333 after rounding.
     */
    public final ArbitraryDecimal divideScaled(ArbitraryDecimal divisor) throws ArithmeticException {
        ArbitraryDecimal n = null;

        // Working copies, since words and scale change below.
        ArbitraryDecimal dividend = round().copy();

        StringBuffer quotient = new StringBuffer();

        divisor = divisor.round().copy();

        dividend.digits = stripLeadingZeros(shiftMagnitude(dividend.digits, 1, EPSILON.scale - dividend.scale + divisor.scale + 1));

        divisor.scale = 0;
        dividend.scale = 0;
        dividend.digits = stripLeadingZeros(dividend.digits);
        divisor.digits = stripLeadingZeros(divisor.digits);

        // The zero check sees the rounded divisor.
        if (divisor.signum == 0) {
            throw new ArithmeticException("Division by zero!");
        }

        if (dividend.signum == 0) {
            return ZERO;
        }

        int dividendDigits = countDigits(dividend.digits[0]);

        dividendDigits = dividendDigits + (dividend.digits.length - 1 << 3);

        int divisorDigits = countDigits(divisor.digits[0]);

        divisorDigits = divisorDigits + (divisor.digits.length - 1 << 3);

        long divisorLeadingDigits = divisor.leadingDigits(18);
        long leadingDigits;

        // Both fit a long, so one long division gives the scaled quotient.
        if ((dividendDigits <= 18) && (divisorDigits <= 18)) {
            leadingDigits = dividend.leadingDigits(18);
            n = ONE.copy();

            n.signum = signum * divisor.signum;
            n.scale = EPSILON.scale + 1;
            n.digits = splitToWords(leadingDigits / divisorLeadingDigits, 0);

            if (n.digits.length == 0) {
                n.signum = 0;
            } else {
                n = n.round();
            }
            return n;
        }

        // From here the digit loop matches the one in divide.
        int places = dividendDigits - divisorDigits;
        if ((dividendDigits > divisorDigits) && (compareMagnitudes(divisor.shift(1, places).digits, dividend.digits) > 0)) {
            places = places - 1;
        }

        leadingDigits = 0L;

        long sliceDivisor = 0L;
        int scaleShift = 0;

        long quotientDigit = 0L;
        boolean last = false;

        ArbitraryDecimal mp = new ArbitraryDecimal();

        while ((places >= 0) && (dividend.signum != 0) && (!last)) {

            leadingDigits = dividend.leadingDigits(18);
            sliceDivisor = divisorLeadingDigits;

            if (divisorLeadingDigits > leadingDigits) {
                sliceDivisor = sliceDivisor / 10L;
            }

            quotientDigit = leadingDigits / sliceDivisor;
            while (true) {
                if (divisorDigits <= 17) {
                    scaleShift = countDigitsLong(quotientDigit);

                    mp.digits = stripLeadingZeros(multiplyMagnitudes(divisor.digits, splitToWords(quotientDigit, places - scaleShift + 1), 0));
                } else {
                    scaleShift = 1;
                    mp = divisor.shift((int) quotientDigit, places);
                }

                if (compareMagnitudes(mp.digits, dividend.digits) <= 0)
                    break;
                quotientDigit = quotientDigit - 1L;
            }

            dividend.digits = stripLeadingZeros(subtractMagnitudes(dividend.digits, mp.digits));

            if (dividend.digits.length == 0) {
                dividend.signum = 0;
            }

            quotient.append(quotientDigit);

            places -= scaleShift;
            while ((places > 0) && (compareMagnitudes(divisor.shift(1, places).digits, dividend.digits) > 0)) {
                quotient.append("0");
                places--;
            }

            if (((places == 0) || ((places >= 0) && (dividend.signum == 0))) && (compareMagnitudes(dividend.digits, divisor.digits) < 0)) {
                quotient.append("0");
                last = true;
            }
        }

        // A dividend with fewer digits than the divisor never enters the loop; the empty text
        // parses to zero and the length check below resets its sign to 0.
        ArbitraryDecimal result = new ArbitraryDecimal(quotient.toString());

        result.signum = signum * divisor.signum;
        result.scale = EPSILON.scale + 1;

        if (result.digits.length == 0) {
            result.signum = 0;
        } else {
            result = result.round();
        }

        return result;
    }

    /**
     * Returns the remainder divide leaves, under the same rules; an exception is rethrown with the
     * original's text as message.
     */
    public final ArbitraryDecimal remainder(ArbitraryDecimal divisor) throws ArithmeticException {
        ArbitraryDecimal rest = new ArbitraryDecimal();

        try {
            divide(divisor, rest);
        } catch (ArithmeticException e1) {
            throw new ArithmeticException(e1.toString());
        }

        return rest;
    }

    public final int intValue() throws ArithmeticException {
        if ((signum == 0) || (digits.length == 0)) {
            return 0;
        }

        ArbitraryDecimal result = convertRadix(10);

        // A converted value with more than one word is out of range, so only magnitudes below 10^8
        // come back.
        if (result.digits.length > 1) {
            throw new ArithmeticException("The number is out of integer range.");
        }

        return result.digits[0] * signum;
    }

    /**
     * 1 / this at EPSILON's scale; zero throws from divideScaled.
     */
    public final ArbitraryDecimal reciprocal() {
        return ONE.divideScaled(this);
    }

    /**
     * x^exponent for exponent of at least 1, squaring the half power and multiplying in x once
     * more for odd exponents, rounding after each product; 5 runs as ((x²)²)·x.
     */
    private ArbitraryDecimal powerBySquaring(int exponent) {
        if (exponent == 1) {
            return this;
        }

        ArbitraryDecimal p = powerBySquaring(exponent >> 1);

        ArbitraryDecimal result = p.multiply(p).round();

        if ((exponent & 1) == 1) {
            result = result.multiply(this).round();
        }

        return result;
    }

    /**
     * Integer power; negative exponents take the reciprocal of the positive power. Exponents 0 and
     * 1 return ONE or this without rounding.
     */
    public final ArbitraryDecimal power(int exponent) {
        if (exponent == 0) {
            return ONE;
        }

        if (exponent == 1) {
            return this;
        }

        if (exponent == -1) {
            return ONE.divideScaled(this);
        }

        ArbitraryDecimal p = powerBySquaring(Math.abs(exponent));

        if (exponent >= 0) {
            return p;
        }

        return ONE.divideScaled(p);
    }

    /**
     * A one-word exponent with scale 0 takes the integer path; any other exponent uses exp(power ·
     * ln(this)), so the base must then be positive.
     */
    public final ArbitraryDecimal pow(ArbitraryDecimal power) {
        if ((power.digits.length == 1) && (power.scale == 0)) {
            return power(power.intValue());
        }

        return power.multiply(ln()).round().exp();
    }

    /**
     * Newton's iteration d = (x / d + d) / 2 from 1, each step rounded by divideScaled, until two
     * successive values compare equal at EPSILON's scale.
     */
    public final ArbitraryDecimal sqrt() throws ArithmeticException {
        if (signum == 0) {
            return this;
        }

        if (signum < 0) {
            throw new ArithmeticException("Square root of negative number!");
        }

        ArbitraryDecimal d = ONE.copy();

        ArbitraryDecimal dr = ONE.copy();

        ArbitraryDecimal c = null;

        do {
            c = divideScaled(d).add(d).divideScaled(TWO);
            dr = d;
            d = c;
        } while (d.compareTo(dr) != 0);

        if (d.digits.length == 0) {
            d = ZERO;
        }

        return d;
    }

    /**
     * Newton's iteration for the cube root, d = (x / d² + 2d) / 3 from 1, stopping when a step
     * leaves d unchanged.
     */
    public final ArbitraryDecimal cbrt() {
        if (signum == 0) {
            return this;
        }

        ArbitraryDecimal d = ONE.copy();

        ArbitraryDecimal dr = ONE.copy();

        ArbitraryDecimal c = null;

        do {
            c = divideScaled(d.multiply(d)).add(d.multiply(TWO)).divideScaled(THREE);
            dr = d;
            d = c;
        } while (d.compareTo(dr) != 0);

        if (d.digits.length == 0) {
            d = ZERO;
        }

        return d;
    }

    // The degree-th root of this number.
    public final ArbitraryDecimal root(ArbitraryDecimal degree) throws ArithmeticException {
        if (degree.compareTo(ZERO) == 0) {
            throw new ArithmeticException("Divide by zero!");
        }
        // 1 / degree is computed at EPSILON's scale and handed to pow.
        return pow(degree.reciprocal());
    }

    /**
     * Sine by its Taylor series at 10 fractional digits; the caller's scale is put back before the
     * final rounding.
     */
    public final ArbitraryDecimal sin() {
        int savedScale = EPSILON.getScale();
        // EPSILON becomes 10^-10 for the series and its stopping test.
        setDefaultScale(10);

        // Works on |x| and restores the sign at the end, as sine is odd.
        int sign = signum;
        ArbitraryDecimal x = abs();
        // Degrees (mode 0) and grads (2) are converted to radians; mode 1 passes through.
        switch (ANGLE_MODE) {
        case 0:
            x = x.multiply(DEG_TO_RAD);
            break;
        case 2:
            x = x.multiply(GRAD_TO_RAD);
            break;
        }

        // Reduce the angle modulo 2 * pi
        if (x.compareTo(TWO_PI) >= 0) {
            ArbitraryDecimal complement = new ArbitraryDecimal();

            // Fixed-point reduction: x · 10^31 truncated to an integer, divided by 2π·10^31, and
            // the remainder read at scale 31 is x mod 2π. For x = 7 this gives
            // 0.716814692820413523074713233441.
            x = x.shift(1, PI.scale).normalize();
            x.divide(TWO_PI_HIGH_PRECISION, complement);
            x = complement;

            // complement and x are the same object, so this sets x's scale.
            complement.scale = PI.scale;
        }

        ArbitraryDecimal xn = x.multiply(x);
        ArbitraryDecimal xi = x;
        ArbitraryDecimal ki = TWO;
        ArbitraryDecimal sum = x;

        do {
            // Each term is the previous times x² / (k(k + 1)) with the sign flipped: k = 2 turns x
            // into -x³/6, then k = 4 gives x⁵/120.
            xi = xi.multiply(xn).divideScaled(ki.multiply(ki.add(ONE)));
            ki = ki.add(TWO);
            xi = xi.negate();
            sum = sum.add(xi);
        } while (xi.abs().compareTo(EPSILON) > 0);

        setDefaultScale(savedScale);

        if (sum.digits.length == 0) {
            return ZERO;
        }

        ArbitraryDecimal result = sum.copy();
        result.signum = result.signum * sign;

        return result.round();
    }

    /**
     * Cosine by Taylor series with the same angle conversion, reduction and scale handling as sin;
     * cosine is even, so |x| is used and no sign is restored.
     */
    public final ArbitraryDecimal cos() {
        int savedScale = EPSILON.getScale();
        setDefaultScale(10);

        ArbitraryDecimal x = abs();
        switch (ANGLE_MODE) {
        case 0:
            x = x.multiply(DEG_TO_RAD);
            break;
        case 2:
            x = x.multiply(GRAD_TO_RAD);
            break;
        }

        // Reduce the angle modulo 2 * pi
        if (x.compareTo(TWO_PI) >= 0) {
            ArbitraryDecimal complement = new ArbitraryDecimal();

            x = x.shift(1, PI.scale).normalize();
            x.divide(TWO_PI_HIGH_PRECISION, complement);
            x = complement;

            complement.scale = PI.scale;
        }

        ArbitraryDecimal xn = x.multiply(x);
        // The series starts at 1; terms multiply by x² / (k(k + 1)) for k = 1, 3, 5, so the first
        // is -x²/2 and the next x⁴/24.
        ArbitraryDecimal xi = ONE.copy();
        ArbitraryDecimal ki = ONE;
        ArbitraryDecimal sum = ONE.copy();

        do {
            xi = xi.multiply(xn).divideScaled(ki.multiply(ki.add(ONE)));
            ki = ki.add(TWO);
            xi = xi.negate();
            sum = sum.add(xi);
        } while (xi.abs().compareTo(EPSILON) > 0);

        setDefaultScale(savedScale);

        if (sum.digits.length == 0) {
            return ZERO;
        }

        return sum.round();
    }

    public final ArbitraryDecimal tan() throws ArithmeticException {
        ArbitraryDecimal result = null;

        try {
            // Both parts are rounded to EPSILON's scale first, so a cosine that rounds to zero
            // throws from divideScaled.
            result = sin().divideScaled(cos());
        } catch (ArithmeticException e1) {
            throw new ArithmeticException(e1.toString());
        }

        return result;
    }

    public final ArbitraryDecimal asin() throws ArithmeticException {
        // Arcsine by its power series, then converted to degrees or grads per ANGLE_MODE.
        if ((compareTo(MINUS_ONE) < 0) || (compareTo(ONE) > 0)) {
            throw new ArithmeticException("Arcsin(x): x out of range [-1, 1].");
        }

        ArbitraryDecimal x = this;
        ArbitraryDecimal x2 = multiply(x);
        ArbitraryDecimal sum = x;
        ArbitraryDecimal xn = x;

        ArbitraryDecimal k1 = ONE;
        ArbitraryDecimal d1 = TWO;
        ArbitraryDecimal k2 = THREE;
        ArbitraryDecimal d2 = TWO;

        ArbitraryDecimal fn = null;

        do {
            xn = xn.multiply(x2);
            // Term x^(2n+1) · (1·3·…·(2n-1)) / ((2·4·…·2n)(2n+1)): first x³·1/(2·3) = x³/6, then
            // x⁵·3/(8·5) = 3x⁵/40.
            fn = xn.multiply(k1).divideScaled(d1.multiply(k2));
            sum = sum.add(fn);
            k1 = k1.multiply(k2);
            k2 = k2.add(TWO);
            d2 = d2.add(TWO);
            d1 = d1.multiply(d2);
        } while (fn.abs().compareTo(EPSILON) > 0);

        // Radians become degrees or grads by multiplying with the reciprocal of the conversion
        // constant.
        switch (ANGLE_MODE) {
        case 0:
            sum = sum.multiply(ONE.divideScaled(DEG_TO_RAD));
            break;
        case 2:
            sum = sum.multiply(ONE.divideScaled(GRAD_TO_RAD));
            break;
        }

        sum = sum.round();

        return sum;
    }

    public final ArbitraryDecimal acos() throws ArithmeticException {
        ArbitraryDecimal result = null;
        int savedMode = ANGLE_MODE;
        try {
            // asin is forced to radians so π/2 minus it stays in radians, and the result is then
            // converted to the caller's mode.
            ANGLE_MODE = 1;
            result = HALF_PI.subtract(asin()).round();
            switch (savedMode) {
            case 0:
                result = result.multiply(ONE.divideScaled(DEG_TO_RAD));
                break;
            case 2:
                result = result.multiply(ONE.divideScaled(GRAD_TO_RAD));
                break;
            }
            ANGLE_MODE = savedMode;
        } catch (ArithmeticException e1) {
            // ANGLE_MODE is put back on failure too, before rethrowing.
            ANGLE_MODE = savedMode;
            throw new ArithmeticException(e1.toString());
        }

        return result.round();
    }

    public final ArbitraryDecimal atan() {
        // Arctangent by Euler's series: with y = x² / (1 + x²), atan x = (y / x) · Σ
        // (2·4·…·2n)/(3·5·…·(2n+1)) · yⁿ, the sum starting from 1. Since y < 1 the series
        // converges for every x.
        if (signum == 0) {
            return this;
        }

        ArbitraryDecimal sum = ONE;

        ArbitraryDecimal x = multiply(this);
        ArbitraryDecimal y = x.divideScaled(x.add(ONE));

        ArbitraryDecimal last = y;

        ArbitraryDecimal k1 = TWO;
        ArbitraryDecimal d1 = THREE;
        ArbitraryDecimal k2 = TWO;
        ArbitraryDecimal d2 = THREE;

        ArbitraryDecimal fn = null;
        while (true) {
            // Term n is yⁿ times that ratio: first 2y/3, then 8y²/15.
            fn = last.multiply(k1).divideScaled(d1);
            sum = sum.add(fn);
            if (fn.abs().compareTo(EPSILON) <= 0) {
                break;
            }
            last = last.multiply(y);
            d2 = d2.add(TWO);
            k2 = k2.add(TWO);
            d1 = d1.multiply(d2);
            k1 = k1.multiply(k2);
        }

        // y / x equals x / (1 + x²) and carries the sign of x, so odd symmetry needs no separate
        // step.
        sum = sum.multiply(y.divideScaled(this));

        switch (ANGLE_MODE) {
        case 0:
            sum = sum.multiply(ONE.divideScaled(DEG_TO_RAD));
            break;
        case 2:
            sum = sum.multiply(ONE.divideScaled(GRAD_TO_RAD));
            break;
        }

        return sum.round();
    }

    /**
     * e^exponent for exponent of at least 1 by squaring, rounding after every product.
     */
    private static ArbitraryDecimal exponentE(int exponent) {
        if (exponent == 1) {
            return E;
        }

        ArbitraryDecimal p = exponentE(exponent >> 1);

        ArbitraryDecimal result = p.multiply(p).round();

        if ((exponent & 1) == 1) {
            result = result.multiply(E).round();
        }

        return result;
    }

    /**
     * e^x as e raised to the integer part times a Taylor series for the fraction; negative x takes
     * the reciprocal of e^|x|.
     */
    public final ArbitraryDecimal exp() throws ArithmeticException {
        if (signum == 0) {
            return ONE;
        }

        ArbitraryDecimal x = abs();

        ArbitraryDecimal e = ONE;

        // compareTo returns only -1, 0 or 1, so this means |x| strictly above 1; exactly 1 goes
        // straight to the series.
        if (abs().compareTo(ONE) >= 1) {
            ArbitraryDecimal r  = x.normalize();
            x = x.subtract(r);

            if (r.digits.length > 0) {
                // Only the first word of the integer part serves as the exponent.
                e = exponentE(r.digits[0]);
            }
        }

        ArbitraryDecimal d = ONE;
        ArbitraryDecimal pow = ONE;
        ArbitraryDecimal i = ONE;

        do {
            // Each term is the previous times x / n, i.e. xⁿ/n!.
            pow = pow.multiply(x).divideScaled(i);
            d = d.add(pow);
            i = i.add(ONE);
        } while (pow.abs().compareTo(EPSILON) > 0);

        if (signum > 0) {
            return e.multiply(d).round();
        }

        return e.multiply(d).round().reciprocal();
    }

    /**
     * Natural log: divides the argument by a power of e to bring it near 1, sums the series for
     * ln(1 + x) and then adds or subtracts that power.
     */
    public final ArbitraryDecimal ln() throws ArithmeticException {
        if (signum <= 0) {
            throw new ArithmeticException("Logarit of number less than or equal to zero!");
        }

        int re = 0;

        boolean small = false;
        ArbitraryDecimal result = null;

        ArbitraryDecimal nb = this;
        ArbitraryDecimal i = ZERO;
        ArbitraryDecimal eb = E;
        ArbitraryDecimal oeb = ONE;
        // Finds i with e^i < this <= e^(i+1); oeb ends as e^i.
        while (eb.compareTo(this) < 0) {
            oeb = eb;
            eb = eb.multiply(E);
            i = i.add(ONE);
        }

        // When this is at most e, checks for values below 1/e: afterwards e^-(i+1) <= this < e^-i
        // and oeb is e^-i.
        if (i.compareTo(ZERO) == 0) {
            small = true;
            eb = E.reciprocal();
            oeb = ONE;

            ArbitraryDecimal eb1 = E;
            while (eb.compareTo(this) > 0) {
                oeb = eb;
                eb1 = eb1.multiply(E);
                eb = eb1.reciprocal();
                i = i.add(ONE);
            }
        }

        // Dividing by oeb brings the argument into (1, e] when it was large or [1/e, 1) when
        // small; re records whether i is added or subtracted.
        if (i.compareTo(ONE) >= 0) {
            nb = divideScaled(oeb);
            re = small ? 0 : 1;
        }

        int asgn = 1;
        ArbitraryDecimal x;

        // For nb of 2 or more, ln(nb) = -ln(1/nb), which keeps x between 1/e - 1 and -1/2.
        if (nb.compareTo(TWO) >= 0) {
            x = nb.reciprocal().subtract(ONE);
            asgn = -1;
        } else {
            x = nb.subtract(ONE);
        }

        ArbitraryDecimal df = x.copy();

        ArbitraryDecimal f = df;

        ArbitraryDecimal fn = null;
        ArbitraryDecimal n = TWO;

        int dsgn = -1;

        // Series x - x²/2 + x³/3 - …: df holds xⁿ, and dsgn alternates the sign, minus at n = 2.
        do {
            df = df.multiply(x);
            fn = df.copy().divideScaled(n);
            fn.signum *= dsgn;
            dsgn = -dsgn;
            f = f.add(fn);
            n = n.add(ONE);
        } while (fn.abs().compareTo(EPSILON) > 0);

        if (f.digits.length == 0) {
            result = ZERO;
        } else {
            result = f.copy();
            result.signum = (result.signum * asgn);
        }

        // ln(this) is ln(nb) plus or minus i.
        if (re == 1) {
            result = result.add(i);
        } else {
            result = result.subtract(i);
        }

        result = result.round();

        return result;
    }

    public final ArbitraryDecimal log10() throws ArithmeticException {
        ArbitraryDecimal result = null;

        try {
            // Natural log divided by a fixed constant, both steps at EPSILON's scale.
            result = ln().divideScaled(new ArbitraryDecimal("2.3025850929940456840179914546844"));
        } catch (ArithmeticException e1) {
            throw new ArithmeticException(e1.toString());
        }

        return result;
    }

    /**
     * n! of the integer part, any fraction truncated; values of 10^8 or more throw, and anything
     * below 1 gives 1.
     */
    public final ArbitraryDecimal factorial() throws ArithmeticException {
        if (signum < 0) {
            throw new ArithmeticException("Factorial of negative number.");
        }

        ArbitraryDecimal nb = normalize();

        if (nb.digits.length > 1) {
            throw new ArithmeticException("Number is too large!");
        }

        if (nb.signum == 0) {
            return ONE;
        }

        int i = nb.digits[0];

        ArbitraryDecimal result = ONE;

        // Exact products with no rounding.
        for (int mi = 1; mi <= i; mi++) {
            result = result.multiply(new ArbitraryDecimal(mi));
        }

        return result;
    }

    /**
     * Two's complement AND: the result is negative only when both operands are, and a zero operand
     * gives zero.
     */
    public final ArbitraryDecimal bitwiseAnd(ArbitraryDecimal a) {
        ArbitraryDecimal result = null;

        if ((signum == 0) || (a.signum == 0)) {
            return ZERO;
        }

        result = bitwise(a, 0);

        if ((result.signum == 0) || (result.digits.length == 0)) {
            return ZERO;
        }

        if ((signum < 0) && (a.signum < 0)) {
            result = result.negate();
        }

        return result;
    }

    /**
     * Two's complement OR: negative when either operand is; a zero operand returns the other one
     * itself.
     */
    public final ArbitraryDecimal bitwiseOr(ArbitraryDecimal a) {
        ArbitraryDecimal result = null;

        if (signum == 0) {
            return a;
        }

        if (a.signum == 0) {
            return this;
        }

        result = bitwise(a, 1);

        if ((result.signum == 0) || (result.digits.length == 0)) {
            return ZERO;
        }

        if ((signum < 0) || (a.signum < 0)) {
            result = result.negate();
        }

        return result;
    }

    /**
     * XOR is negative when exactly one operand is; a zero operand returns the other one itself.
     */
    public final ArbitraryDecimal bitwiseXor(ArbitraryDecimal a) {
        ArbitraryDecimal result = null;

        if (signum == 0) {
            return a;
        }

        if (a.signum == 0) {
            return this;
        }

        result = bitwise(a, 2);

        if ((result.signum == 0) || (result.digits.length == 0)) {
            return ZERO;
        }

        if ((signum * a.signum) < 0) {
            result = result.negate();
        }

        return result;
    }

    /**
     * Bitwise NOT. Binary and hex complement each digit and pad with radix - 1; decimal values use
     * 24-bit two's complement words, so ~x is -x - 1; any other radix goes through binary and
     * comes back as octal.
     */
    public final ArbitraryDecimal bitwiseNot() {
        if ((radix == 2) || (radix == 16)) {
            ArbitraryDecimal result = copy();

            int i = MAX_DIGITS;

            // Padding count: MAX_DIGITS minus the length for binary, minus four per digit for hex,
            // never below 0.
            i = (radix == 2) ? i - result.digits.length : i - (result.digits.length << 2);
            if (i < 0) {
                i = 0;
            }

            int[] digits;

            digits = new int[this.digits.length + i];

            for (int p = 0; p < result.digits.length; p++) {
                digits[p] = radix - result.digits[p] - 1;
            }

            for (int p = result.digits.length; p < result.digits.length + i; p++) {
                digits[p] = radix - 1;
            }

            result.digits = stripTrailingZeros(digits);

            return result;
        }

        if (radix == 10) {
            ArbitraryDecimal result = null;

            int[] t = null;

            t = toWords();

            int fnz = firstNonZeroIndex(t);

            for (int i = 0; i < t.length; i++) {
                if (signum < 0) {
                    // A negative value is first put in two's complement as in bitwise, then XOR
                    // with all ones inverts each word: for -5, [5] becomes -5 as an int, then 4.
                    t[i] = (i <= fnz) ? -t[i] : ~t[i];
                }
                t[i] = t[i] ^ 0xFFFFFFFF;
            }

            if ((t = stripTrailingZeros(t)).length == 0) {
                return ZERO;
            }

            result = fromRadixDigits(t, 24);

            // A positive input gives a negative result: 5 becomes -6 as a word, read back as
            // magnitude 6 and negated.
            if (signum > 0) {
                result = result.negate();
            }

            return result;
        }

        return copy().convertRadix(2).bitwiseNot().convertRadix(8);
    }

    /**
     * Radix 10 prints sign, point and no trailing fractional zeros; other radixes print their
     * digits most significant first, with A to F for 10 to 15, and no sign or point.
     */
    public final String toString() {
        if ((signum == 0) || (digits.length == 0)) {
            return "0";
        }

        StringBuffer digitStringBuffer = new StringBuffer();
        int value;

        if (radix != 10) {
            for (int i = 0; i < digits.length; i++) {
                if ((value = digits[i]) < 10) {
                    digitStringBuffer.insert(0, String.valueOf(value));
                } else {
                    switch (value) {
                    case 10:
                        digitStringBuffer.insert(0, 'A');
                        break;
                    case 11:
                        digitStringBuffer.insert(0, 'B');
                        break;
                    case 12:
                        digitStringBuffer.insert(0, 'C');
                        break;
                    case 13:
                        digitStringBuffer.insert(0, 'D');
                        break;
                    case 14:
                        digitStringBuffer.insert(0, 'E');
                        break;
                    case 15:
                        digitStringBuffer.insert(0, 'F');
                        break;
                    }
                }
            }

            return digitStringBuffer.toString();
        }

        int p = 0;
        // The first word prints unpadded, then zeros go in front until there are at least scale
        // digits, so the point can always be placed.
        String s = String.valueOf(digits[0]);
        p = (digits.length - 1 << 3) + s.length();

        // [123] at scale 5 becomes "00123", then ".00123", then "0.00123".
        while (p < scale) {
            s = "0" + s;
            p = p + 1;
        }

        digitStringBuffer.append(s);

        // Later words are padded to 8 digits.
        for (int i = 1; i < digits.length; i++) {
            s = String.valueOf(digits[i]);
            while (s.length() < 8) {
                s = "0" + s;
            }
            digitStringBuffer.append(s);

            System.gc();
        }

        if (scale > 0) {
            digitStringBuffer.insert(digitStringBuffer.length() - scale, '.');
            if (digitStringBuffer.charAt(0) == '.') {
                digitStringBuffer.insert(0, '0');
            }
        }

        if (signum == -1) {
            digitStringBuffer = digitStringBuffer.insert(0, '-');
        }

        // Strips at most scale trailing zeros, so integer zeros stay: [1, 50000000] at scale 8
        // prints "1.50000000" and ends as "1.5".
        int ts = scale;
        while ((ts > 0) && (digitStringBuffer.charAt(digitStringBuffer.length() - 1) == '0')) {
            digitStringBuffer.delete(digitStringBuffer.length() - 1, digitStringBuffer.length());
            ts = ts - 1;
        }

        // A point left with nothing after it is removed.
        if ((ts == 0) && (digitStringBuffer.charAt(digitStringBuffer.length() - 1) == '.')) {
            digitStringBuffer.delete(digitStringBuffer.length() - 1, digitStringBuffer.length());
        }

        return digitStringBuffer.toString();
    }

    /**
     * Writes the layout the byte-array constructor reads, after converting to radix 10: sign,
     * scale and word count take one byte each, keeping only their low 8 bits, then four bytes per
     * word, most significant first.
     */
    public final void writeTo(ByteArrayOutputStream out) {
        ArbitraryDecimal p = convertRadix(10);

        // -1 goes out as the byte 0xFF and comes back through the constructor's byte cast.
        out.write(p.signum);
        out.write(p.scale);
        out.write(p.digits.length);

        for (int i = 0; i < p.digits.length; i++) {
            int c = p.digits[i];
            out.write((c & 0xFF000000) >>> 24);
            out.write((c & 0xFF0000) >>> 16);
            out.write((c & 0xFF00) >>> 8);
            out.write(c & 0xFF);
        }
    }

}
