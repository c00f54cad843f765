package pay.util;

/**
 * Decodes char arrays by shifting every char right by two bits.
 */
public class CharShifter {

    /**
     * @param c
     *            The char
     * @return The shifted char
     */
    private static char shiftChar(int c) {
        return (char) (c >> 2);
    }

    /**
     * Shifts the given chars in place.
     *
     * @param chars
     *            The chars array
     * @return The string
     */
    public static final String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = shiftChar(chars[i]);
        }
        return String.valueOf(chars);
    }
}
