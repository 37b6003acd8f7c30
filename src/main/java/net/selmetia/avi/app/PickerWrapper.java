/*
 * Wraps a NumberPicker taken from a layout. init sets its range without wrap and then its value,
 * and the value listener is adapted so it receives only the new value.
 */
package net.selmetia.avi.app;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Wraps the NumberPicker that a layout holds; only a user's change reaches the listener.
 */
public class PickerWrapper {
    private final NumberPicker picker;

    public PickerWrapper(View picker, Context context) {
        // Throws ClassCastException unless the view really is a NumberPicker.
        this.picker = (NumberPicker) picker;
    }

    public View init(Context context, int min, int max, int value) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Without wrap, scrolling past the maximum stops there instead of jumping to the minimum.
        picker.setWrapSelectorWheel(false);
        // The value is set after the range, since NumberPicker clamps a value to its current
        // bounds.
        picker.setValue(value);
        return picker;
    }

    public void setValue(int value) {
        picker.setValue(value);
    }

    public int getValue() {
        return picker.getValue();
    }

    public void setEnabled(boolean enabled) {
        picker.setEnabled(enabled);
    }

    public void setOnValueChangedListener(final ValueChangeListener listener) {
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(newVal);
            }
        });
    }

    public interface ValueChangeListener {
        void onValueChange(int newVal);
    }
}
