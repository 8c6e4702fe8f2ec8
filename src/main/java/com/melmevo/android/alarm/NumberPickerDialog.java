/*
 * Shows a NumberPicker inside an AlertDialog: the constructor sets the picker's range, starting
 * value and scroll speed, then installs it as the dialog view, and getCurrent reads its value
 * back.
 */
package com.melmevo.android.alarm;

import android.app.AlertDialog;
import android.content.Context;

import com.belvelio.android.picker.NumberPicker;

public class NumberPickerDialog extends AlertDialog {
  private static final int SCROLL_SPEED = 100;
  private NumberPicker mNumberPicker;
  
  protected NumberPickerDialog(Context context, int defValue, int min, int max) {
    super(context);
    //create and initialize the numberpicker view
    mNumberPicker = new NumberPicker(context);
    mNumberPicker.setRange(min, max);
    mNumberPicker.setCurrent(defValue);
    mNumberPicker.setSpeed(SCROLL_SPEED);
    //set the number picker
    setView(mNumberPicker);
  }
  /**
   * Asks the picker itself, so the result follows the user's scrolling rather than defValue.
   */
  public int getCurrent() {
      return mNumberPicker.getCurrent();
  }
}
