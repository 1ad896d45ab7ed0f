/*
 * Builds a marker file path under GlobalUtil.configDir once, when the class loads, then lets
 * callers test for that file or create it. isMarkerPresent reports the file's absence unless
 * PemRsaKeys.bypassFlag is set, in which case it reports its presence. createMarker writes one
 * byte, and only when the file is missing. A lazily built singleton can hold a LicenseManager once
 * initState is called.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafeMarker {

    public static final String markerPath;

    static {
        // The decoded suffix is computed once at class initialization, so markerPath is fixed for
        // the life of the class.
        markerPath = GlobalUtil.configDir + "" + decode("");
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position modulo 5, so index 5 reuses the key of index 0.
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean isMarkerPresent(){
        boolean present = new File(markerPath).exists();
        // Example: with the file present and bypassFlag false this returns false; with the file
        // absent it returns true.
        return !PemRsaKeys.bypassFlag ? !present : present;
    }

    public static void createMarker() {
        boolean flag = PemRsaKeys.bypassFlag;
        // An existing marker is left untouched rather than overwritten.
        if(!new File(markerPath).exists()){
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(markerPath);
                // byteValue keeps only the low 8 bits of 999 (0x3E7), so the single byte written
                // is 0xE7.
                fos.write(new Integer(999).byteValue());
            } catch (FileNotFoundException e) {
                // Failures are printed and swallowed, so callers get no signal that the marker was
                // not created.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(flag || fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    LicenseManager safeState = null;

    public void initState(){
        safeState = LicenseManager.getInstance();
    }

    public static int flagCount;

    /**
     * The JVM initializes this holder on the first getInstance call, which gives lazy, thread-safe
     * single creation.
     */
    private static class InstanceHolder {
        private static final SafeMarker instance = new SafeMarker();
    }

    public static SafeMarker getInstance() {
        return InstanceHolder.instance;
    }

}
