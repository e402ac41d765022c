package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Numeric field that clamps typed values to [minValue, maxValue]. Integer.MAX_VALUE or MIN_VALUE
 * turns that bound's check off.
 */
public class EditTextNumeric extends EditText {
    private int maxValue;
    private int minValue;
    private int defaultValue;

    public EditTextNumeric(Context context, int minValue, int maxValue, int maxLengthText, int defaultValue) {
        super(context);
        // Caps the number of characters, not the value.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthText)});
        this.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.minValue=minValue;
        this.maxValue=maxValue;
        this.defaultValue=defaultValue;

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // An empty field is refilled with the default only when it loses focus, and a value
                // below the minimum is raised to it then.
                if(!hasFocus&&getText().toString().isEmpty()){
                    setText(String.valueOf(EditTextNumeric.this.defaultValue));
                } else if (!hasFocus && getValue() < minValue) {
                    setText(String.valueOf(minValue));
                }
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text,
                                 int start, int lengthBefore, int lengthAfter) {
        // Each keystroke is checked. A value below the minimum is raised only once it has as many
        // digits as the minimum, so with min 10 a first digit "1" can still become "15", while "05"
        // becomes "10"; the focus listener raises a shorter value left in the field. The setText
        // call re-enters this method with an in-range value, which stops the loop.
        if (maxValue != Integer.MAX_VALUE) {
            try {
                int value = Integer.parseInt(this.getText().toString());
                if (value > maxValue) {
                    int cursorPos = getSelectionStart();
                    setText(String.valueOf(maxValue));
                    // Keeps the cursor where it was, or at the end if the new text is shorter.
                    setSelection(cursorPos>=getText().toString().length() ? getText().toString().length() : cursorPos);
                }

            } catch (NumberFormatException nfe) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }
        if (minValue != Integer.MIN_VALUE) {
            try {
                int value = Integer.parseInt(this.getText().toString());
                if (value < minValue && getText().length() >= String.valueOf(minValue).length()) {
                    int cursorPos = getSelectionStart();
                    setText(String.valueOf(minValue));
                    setSelection(cursorPos>=getText().toString().length() ? getText().toString().length() : cursorPos);
                }
            } catch (NumberFormatException nfe) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    /**
     * Returns 0 for empty or unparsable text, not the default value.
     */
    public int getValue() {
        try {
            return Integer.parseInt(getText().toString());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
}
