// Stand-in for the product's native library loader: that library can't be had, so it loads the native SQLite that the r1db stand-in runs on.
package com.dalralin.nat;

import com.dalralin.r1db.CAPI;

public class NativeLibManager {
   public static void load() throws Exception {
      CAPI.loadNativeDB();
   }
}
