/*
 * An EditText that limits text by a weighted length, where each character counts 1 and each CJK
 * unified ideograph counts 2 more, with a default budget of 128. LengthFilter rejects whole
 * insertions that would exceed the budget. KeyInputConnection handles input-method key events
 * itself, appending digits and deleting the last character against the same budget held in
 * maxBytes.
 */
package com.evrolor.icam.uiwidget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvrolorEditText extends EditText {

    private final int defaultMaxBytes = 128;
    /**
     * Each constructor installs this array, replacing whatever filters the super constructor set.
     */
    InputFilter[] filters = new InputFilter[]{new LengthFilter(defaultMaxBytes)};
    /**
     * Read by KeyInputConnection, so it must match the installed filter's limit.
     */
    int maxBytes = defaultMaxBytes;

    public EvrolorEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setFilters(filters);
    }

    public EvrolorEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        setFilters(filters);
    }

    public EvrolorEditText(Context context){
        super(context);
        setFilters(filters);
    }

    /**
     * setFilters replaces the whole filter array, and maxBytes is updated so key handling uses the
     * new budget.
     */
    public void setBytesLenthFilter(int max){
        InputFilter[] userFilters = new InputFilter[] {new LengthFilter(max)};
        setFilters(userFilters);
        maxBytes = max;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs){
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) return null;
        return new KeyInputConnection(connection, true);
    }

    /**
     * A back key release is not consumed here, and every other key goes straight to
     * dispatchKeyEvent.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Intercepts key events sent by the input method so digits and delete are applied directly
     * while respecting the byte budget.
     */
    private class KeyInputConnection extends InputConnectionWrapper {
        public KeyInputConnection(InputConnection target, boolean mutable){
            super(target, mutable);
        }

        /**
         * Only ACTION_DOWN events are consumed, and all others return false without reaching the
         * wrapped connection. Down events for keys other than delete and 0-9 are consumed but
         * change nothing.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            boolean result = true;
            String text = getText().toString();
            // Deletes the last character wherever the cursor is, then puts the cursor at the new
            // end.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if(text.length() != 0) {
                    setText(text.substring(0, text.length() - 1));
                    EvrolorEditText.this.setSelection(text.length() - 1);
                }
            }else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Once the weighted length reaches maxBytes, nothing is appended. With maxBytes
                // 10, "abc" plus two ideographs weighs 3 + 2 + 4 = 9, so one more digit fits, and
                // input then stops at 10.
                if ((text.length() + LengthFilter.countBytes(text)) >= maxBytes) {
                    EvrolorEditText.this.setSelection(text.length());
                    return true;
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_0:
                        setText(text + "0");
                        break;
                    case KeyEvent.KEYCODE_1:
                        setText(text + "1");
                        break;
                    case KeyEvent.KEYCODE_2:
                        setText(text + "2");
                        break;
                    case KeyEvent.KEYCODE_3:
                        setText(text + "3");
                        break;
                    case KeyEvent.KEYCODE_4:
                        setText(text + "4");
                        break;
                    case KeyEvent.KEYCODE_5:
                        setText(text + "5");
                        break;
                    case KeyEvent.KEYCODE_6:
                        setText(text + "6");
                        break;
                    case KeyEvent.KEYCODE_7:
                        setText(text + "7");
                        break;
                    case KeyEvent.KEYCODE_8:
                        setText(text + "8");
                        break;
                    case KeyEvent.KEYCODE_9:
                        setText(text + "9");
                        break;
                }

                // The cursor moves to the end only while the result fits the budget.
                if ((getText().toString().length() + LengthFilter.countBytes(getText().toString())) <= maxBytes) {
                    EvrolorEditText.this.setSelection(getText().toString().length());
                }
            }else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Accepts or rejects an insertion as a whole, never truncating it. With limit 10 and dest
     * "abc", one ideograph weighs 3 + 3 = 6 and is kept, while pasting "abcdefgh" weighs 3 + 8 =
     * 11 and becomes "".
     */
    public static class LengthFilter implements InputFilter {
        int limit = 0;
        static String cjkPattern = "\\p{InCJKUnifiedIdeographs}";

        public LengthFilter(int max) {
            limit = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // This is dest with the replaced span from dstart to dend removed.
            String newVal = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
            int countOfChinese = countBytes(newVal);
            int remainCounter = limit - ((newVal.length() + countOfChinese) + (source.toString().length() + countBytes(source.toString())));
            return (remainCounter >= 0) ? source : "";
        }


        /**
         * The pattern has no capturing groups, so groupCount() is 0 and each match adds 2. Callers
         * add the string length, which makes each ideograph weigh 3.
         */
        public static int countBytes(String text) {
            int len = 0;
            Pattern pattern = Pattern.compile(cjkPattern);
            Matcher matcher = pattern.matcher(text);
            while(matcher.find()) {
                for(int i = 0; i <= matcher.groupCount(); i++) {
                    len += 2;
                }
            }
            return len;
        }

    }
}
