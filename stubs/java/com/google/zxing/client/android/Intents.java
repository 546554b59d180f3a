// Stand-in for the intent names of ZXing's barcode scanner app, as ICamAddActivity spells them out.
package com.google.zxing.client.android;

public final class Intents {
    private Intents() {
    }

    public static final class Scan {
        public static final String ACTION = "com.google.zxing.client.android.SCAN";
        public static final String MODE = "SCAN_MODE";
        public static final String QR_CODE_MODE = "QR_CODE_MODE";
        public static final String RESULT = "SCAN_RESULT";
        public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

        private Scan() {
        }
    }
}
