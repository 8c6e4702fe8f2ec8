/*
 * Stand-in for the outside number picker widget, which no registry serves: the members
 * NumberPickerDialog calls, handed on to the platform's NumberPicker.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, int max) {
        setMinValue(min);
        setMaxValue(max);
    }

    public void setCurrent(int current) {
        setValue(current);
    }

    /** Sets the interval in ms between steps while a step button is held. */
    public void setSpeed(long speed) {
        setOnLongPressUpdateInterval(speed);
    }

    public int getCurrent() {
        clearFocus();
        return getValue();
    }
}
