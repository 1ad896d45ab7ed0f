/*
 * Decodes eighteen string constants once in the static initializer, then groups them into two
 * arrays. allEntries holds all eighteen in A-to-R order, and selectedEntries holds only entryK and
 * entryP. The entries are decoded in a different order from their declarations, but each decode is
 * independent. Every final is assigned before either array is built, so both arrays see decoded
 * values.
 */
package com.dalralin.util.safe;

public class StringConstants {

    static {
        entryB = decode("");
        entryH = decode("");
        entryF = decode("");
        entryE = decode("");
        entryL = decode("");
        entryA = decode("");
        entryQ = decode("");
        entryR = decode("");
        entryC = decode("");
        entryN = decode("");
        entryD = decode("");
        entryK = decode("");
        entryG = decode("");
        entryP = decode("");
        entryO = decode("");
        entryJ = decode("");
        entryI = decode("");
        entryM = decode("");
        // The qualified StringConstants.entryX form is needed here because these fields are
        // declared below the static block, and reading them by simple name would be an illegal
        // forward reference.
        allEntries = new String[]{StringConstants.entryA, StringConstants.entryB, StringConstants.entryC,
                StringConstants.entryD, StringConstants.entryE, StringConstants.entryF, StringConstants.entryG,
                StringConstants.entryH, StringConstants.entryI, StringConstants.entryJ, StringConstants.entryK,
                StringConstants.entryL, StringConstants.entryM, StringConstants.entryN, StringConstants.entryO,
                StringConstants.entryP, StringConstants.entryQ, StringConstants.entryR};
        // These are the same String instances found at indexes 10 and 15 of allEntries.
        selectedEntries = new String[]{StringConstants.entryK, StringConstants.entryP};
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    // These keys differ from those in SafeMarker.decode, so a string encoded for
                    // one class yields different text in the other.
                    key = 122;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 94;
                    break;
            }
            // Example: index 7 gives 7 % 5 = 2, so that character is XORed with 125.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings are also identical under
        // ==.
        return new String(chars).intern();
    }

    /**
     * Unlike the entries, this flag is non-final and starts as false.
     */
    public static boolean enabled;

    public static final String entryA;

    public static final String entryB;

    public static final String entryC;

    public static final String entryD;

    public static final String entryE;

    public static final String entryF;

    public static final String entryG;

    public static final String entryH;

    public static final String entryI;

    public static final String entryJ;

    public static final String entryK;

    public static final String entryL;

    public static final String entryM;

    public static final String entryN;

    public static final String entryO;

    public static final String entryP;

    public static final String entryQ;

    public static final String entryR;

    public static final String[] allEntries;

    public static final String[] selectedEntries;

}
