/*
 * Wraps another TextWatcher. On each insertion it drops characters from the end of the inserted
 * text until the whole text's UTF-8 size is below byteLength, writes the shorter text back to the
 * EditText, and then passes every callback on to the wrapped watcher.
 */
package com.velvara.bluetoothunlock.Widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class InputLimitWatcher implements TextWatcher {
    private EditText editText;
    private TextWatcher watcher;
    private int byteLength;

    public InputLimitWatcher(EditText editText, TextWatcher watcher, int byteLength) {
        this.editText = editText;
        this.watcher = watcher;
        // A limit of zero or less turns trimming off.
        this.byteLength = byteLength <= 0 ? 0 : byteLength;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (watcher != null) {
            watcher.beforeTextChanged(s, start, count, after);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            String oldStr = s.toString();
            if (count > 0) {
                try {
                    if (byteLength > 0) {
                        int i = count;
                        String temp = null;
                        // Drop trailing characters of the inserted text until the UTF-8 size is below the limit
                        while (true) {
                            // Example: limit 10, text "abcdef", "ghij" typed at the end. i = 4
                            // gives 10 bytes, which is not below the limit; i = 3 gives
                            // "abcdefghi", 9 bytes, which is kept.
                            temp = s.toString().substring(0, start + i) + s.toString().substring(start + count);
                            if (temp.getBytes("utf-8").length >= byteLength) {
                                if (i > 0) {
                                    i--;
                                } else {
                                    // If the text is too long even with none of the insertion
                                    // kept, i ends at -1, temp keeps the i = 0 text, and the
                                    // cursor returns to start.
                                    i--;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        if (!temp.equals(s.toString())) {
                            // If this watcher is attached to editText, setText calls it again with
                            // text that is already short enough, so no second rewrite follows.
                            editText.setText(temp);
                            editText.setSelection(start + Math.max(i, 0));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if (watcher != null) {
            watcher.onTextChanged(s, start, before, count);
        }
    }

    public void afterTextChanged(Editable s) {
        if (watcher != null) {
            watcher.afterTextChanged(s);
        }
    }
}
