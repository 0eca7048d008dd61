/*
 * Splits text into space-separated tokens for a MultiAutoCompleteTextView: a token runs from just
 * after the last space before the cursor to the end of the text, and a chosen completion gets one
 * trailing space.
 */
package com.obrivan.browser2.databases;

import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    public int findTokenEnd(CharSequence text, int cursor) {
        return text.length();
    }

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        // Needs non-empty text, since it reads the last character.
        if (text.charAt(i - 1) == ' ') {
            return text;
        } else {
            return text + " ";
        }
    }
}
