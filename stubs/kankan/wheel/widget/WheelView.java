/*
 * Stand-in for the wheel widget library, which no registry here serves: a plain View that keeps
 * the number of visible items. The app's layouts use NumberPicker, so it is never shown.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.view.View;

public class WheelView extends View {
    private int visibleItems = 5;

    public WheelView(Context context) {
        super(context);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
    }
}
