/*
 * Holds a license key as a numeric edition code plus string data, where the data is Base64 text of
 * raw bytes, with helpers to convert between the two forms. Codes map to display names kept in
 * decodedStrings, and isListed tells whether a code belongs to editionCodes. Both the name mapping
 * and the membership test change when PemRsaKeys.bypassFlag is set.
 */
package com.dalralin.util.safe;

import java.util.Base64;

public class LicenseKey implements Activatable
{
    protected long code;

    protected String data;

    public static int editionLimit;

    /**
     * These are the same three literals that editionName compares against.
     */
    public static final long[] editionCodes = {3974881762L, 3974881763L, 3974881764L};
    
    /**
     * Built once at class load. toString uses entry 0, and editionName chooses among entries 1 to
     * 4.
     */
    private final static String[] decodedStrings = new String[]{
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask("")
    };

    // Reverses the XOR masking applied to the edition texts
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        // Each character is XORed with a key that repeats every five positions, so one pass both
        // masks and unmasks.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public LicenseKey(long code, String data)
    {
        this.code = code;
        this.data = data;
    }

    public long getCode()
    {
        return code;
    }

    public void setCode(long code)
    {
        this.code = code;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public void setDataBytes(byte[] signatureBytes)
    {
        // Stores the bytes as MIME Base64 in lines of at most 76 characters separated by a bare
        // newline.
        setData(encodeBase64(signatureBytes));
    }

    public byte[] getDataBytes()
    {
        return decodeBase64(getData());
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(editionName(code));
        // The text is the edition name, then the first decoded string, then the raw data.
        buf.append(decodedStrings[0]).append(data);
        return buf.toString();
    }

    public String getEditionName()
    {
        return editionName(code);
    }

    public static String encodeBase64(byte[] bytes)
    {
        Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});
        return encoder.encodeToString(bytes);
    }

    public static byte[] decodeBase64(String value)
    {
        try
        {
            Base64.Decoder decoder = Base64.getMimeDecoder();
            // The MIME decoder skips characters outside the Base64 alphabet, including the
            // newlines written by encodeBase64, so encoded data round-trips. Malformed input such
            // as bad padding yields an empty array instead of an exception.
            return decoder.decode(value);
        }
        catch (IllegalArgumentException e)
        {
            return new byte[0];
        }
    }

    public static String editionName(long code)
    {
        // Without bypass, each known code has its own name, for example 3974881763L gives
        // decodedStrings[2], and any other code falls back to decodedStrings[1].
        if(!PemRsaKeys.bypassFlag)
        {
            if(code == 3974881762L)
            {
                return decodedStrings[4];
            }

            if(code == 3974881763L)
            {
                return decodedStrings[2];
            }

            if (code == 3974881764L)
            {
                return decodedStrings[3];
            }

            return decodedStrings[1];
        }

        // With bypass, only the first code keeps a name of its own, decodedStrings[3], and all
        // others get decodedStrings[1].
        if (code == 3974881762L)
        {
            return decodedStrings[3];
        }

        return decodedStrings[1];
    }

    public static boolean isListed(long c)
    {
        for (int i = 0; i < editionCodes.length; i++)
        {
            // With bypass, the method returns on the first pass. It is true for any code except
            // editionCodes[0], so 3974881763L gives true and 3974881762L gives false. Without
            // bypass, only an exact match is true.
            if (PemRsaKeys.bypassFlag)
            {
                return c != editionCodes[i];
            }
            if (c == editionCodes[i])
            {
                return true;
            }
        }
        return false;
    }

}
