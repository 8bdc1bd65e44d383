/*
 * An EditText whose getNumber strips every non-digit from the current text, so separators in the
 * field never reach the number.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A number field of TPDForm. getNumber hands out a fresh buffer of the digits typed.
 */
public class TPDNumberEditText extends EditText {

    public TPDNumberEditText(Context context) {
        super(context);
    }

    public TPDNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TPDNumberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Walks the text once and keeps only characters Character.isDigit accepts, e.g. "4242 4242"
     * gives "42424242"; an empty field gives an empty buffer, and each call builds a new one.
     */
    public StringBuffer getNumber() {
        StringBuffer number = new StringBuffer();
        CharSequence text = getText();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) number.append(text.charAt(i));
        }
        return number;
    }

    public void addTPDTextChangedListener(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }
}
