/*
 * Binds a Step to a row inflated from step_wrapper. initView builds the row, sends clicks to an
 * ActionListener and picker changes to setLength; refreshView redraws the text, picker and images
 * from the current values. Length and breath way go through overridable getters, so a subclass can
 * keep its own length or change the shown way without touching the Step. initView must run before
 * refreshView, scrollToAndSelect, setSelected or setEnabledForModifications, because it creates
 * the views they use.
 */
package net.selmetia.avi.app;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class StepView {
    /**
     * The wrapped model; every setter except the length setters writes straight through to it, and
     * subclasses may redirect those.
     */
    protected Step step;
    protected View stepView;
    protected PickerWrapper lengthPicker;
    private TextView text;
    private TextView text2;
    private ImageView image;
    private ImageView partiality;
    private HorizontalScrollView scrollView;
    private ActionListener actionListener;


    public StepView(Step step) {
        this.step = step;
    }


    public int getLength() {
        return step.getLength();
    }


    public void setLength(int length) {
        step.setLength(length);
    }


    public View initView(Activity activity, LinearLayout summaryArea, boolean addToParent) {
        // attachToRoot false inflates with the parent's layout params but leaves adding the row to
        // the addToParent branch below.
        stepView = activity.getLayoutInflater().inflate(R.layout.step_wrapper, summaryArea, false);

        stepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClick();
                }
            }
        });

        stepView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null) {
                    actionListener.onLongClick();
                }

                // Returning true consumes the long press, so no click is fired after it.
                return true;
            }
        });

        // The summary area must sit directly inside a HorizontalScrollView, or this cast throws.
        scrollView = (HorizontalScrollView) summaryArea.getParent();

        lengthPicker = new PickerWrapper(stepView.findViewById(R.id.step_length), activity);
        text = stepView.findViewById(R.id.step_text);
        text2 = stepView.findViewById(R.id.step_text_2nd_line);

        // The picker spans 0 to 144 and opens at the current length.
        lengthPicker.init(activity, 0,
                144,
                getLength());

        lengthPicker.setOnValueChangedListener(new PickerWrapper.ValueChangeListener() {
            @Override
            public void onValueChange(int newVal) {
                // setLength is overridable, so in a subclass the picked value can be stored
                // outside the Step.
                setLength(newVal);
            }
        });

        image = stepView.findViewById(R.id.step_image);
        partiality = stepView.findViewById(R.id.step_partiality);

        if (addToParent) {
            summaryArea.addView(stepView);
        }

        // Fills the row only after every view field above is set.
        refreshView();

        return stepView;
    }


    public void refreshView() {
        lengthPicker.setValue(getLength());

        // getBreathWay is overridable, so a subclass can show a way other than the stored one,
        // while the state below is read straight from the Step.
        switch (getBreathWay()) {
            case mouth:
                text2.setText(R.string.mouth);
                break;
            case mouthCompressed:
                text2.setText(R.string.compressed_mouth);
                break;
            case nose:
                text2.setText(R.string.nose);
                break;
            case nostrilLeft:
                text2.setText(R.string.left_nostril);
                break;
            case nostrilRight:
                text2.setText(R.string.right_nostril);
                break;  
        }      
        
        switch(step.getBreathState()) {  
            case inhale:
                text.setText(R.string.inhale);
                break;
            case exhale:
                text.setText(R.string.exhale);
                break;  
            case hold:  
                text.setText(R.string.hold);
                // Clears the way text written above, so hold rows show only the state.
                text2.setText(null);
                break;  
        }  
        
        image.setImageResource(getStepImageId());
        partiality.setImageResource(getPartialityResourceId());
    }


    public int getPartialityResourceId() {
        // Gives 0 for entire, meaning no partiality image; any other value is looked up by
        // partiality in pMapping.
        return getPartiality() != Step.Partiality.entire ? ImageToStepMappingFactory.pMapping.getBySecond(getPartiality()) : 0;
    }


    public int getStepImageId() {
        // Looks up the icon by the (state, way) pair, which relies on ValuePair equality over both
        // values.
        return ImageToStepMappingFactory.activeMapping.getBySecond(new TwoWayMapping.ValuePair<>(getBreathState(), getBreathWay()));
    }


    public int getStepImageIdLarge() {
        int smallImageId = getStepImageId();
        // Maps each small icon to its large version; any other id is returned unchanged.
        switch (smallImageId) {
            case R.drawable.ic_mouth_compressed_in:
                smallImageId = R.drawable.big_mouth_compressed_in;
                break;
            case R.drawable.ic_mouth_compressed_out:
                smallImageId = R.drawable.big_mouth_compressed_out;
                break;
            case R.drawable.ic_mouth_in:
                smallImageId = R.drawable.big_mouth_in;
                break;
            case R.drawable.ic_mouth_out:
                smallImageId = R.drawable.big_mouth_out;
                break;
            case R.drawable.ic_nose_in:
                smallImageId = R.drawable.big_nose_in;
                break;
            case R.drawable.ic_nose_out:
                smallImageId = R.drawable.big_nose_out;
                break;
            case R.drawable.ic_nostril_left_in:
                smallImageId = R.drawable.big_nostril_left_in;
                break;
            case R.drawable.ic_nostril_left_out:
                smallImageId = R.drawable.big_nostril_left_out;
                break;
            case R.drawable.ic_nostril_right_in:
                smallImageId = R.drawable.big_nostril_right_in;
                break;
            case R.drawable.ic_nostril_right_out:
                smallImageId = R.drawable.big_nostril_right_out;
                break;  
        }
        return smallImageId;
    }


    public void scrollToAndSelect() {
        Rect outRect = new Rect();
        scrollView.getDrawingRect(outRect);

        // Scrolls only when the row lies partly outside the visible area, left edge first, then
        // right, where the visible area's right edge is brought to the row's right edge.
        if (outRect.left > stepView.getLeft()) {
            scrollView.smoothScrollTo(stepView.getLeft(), stepView.getTop());
        }

        if (outRect.right < stepView.getRight()) {
            scrollView.smoothScrollTo(stepView.getRight() - outRect.width(), stepView.getTop());
        }

        setSelected(true);
    }


    public void setSelected(boolean selected) {
        stepView.setSelected(selected);
    }


    public boolean removeMe(Practice practice, LinearLayout stepSummaryArea) {
        // The row leaves the layout whether or not the practice held the step; the toast shows
        // only when removal succeeded.
        stepSummaryArea.removeView(stepView);
        boolean stepRemoved = practice.removeStep(step);

        if (stepRemoved) {
            Toast.makeText(stepSummaryArea.getContext(), R.string.step_deleted, Toast.LENGTH_LONG).show();
        }

        return stepRemoved;
    }


    public void setEnabledForModifications(boolean enabled) {
        // Only the length picker is toggled; taps still reach the listener.
        lengthPicker.setEnabled(enabled);
    }


    public Step.BreathWay getBreathWay() {
        return step.getBreathWay();
    }


    public void setBreathWay(Step.BreathWay way) {
        step.setBreathWay(way);
    }


    public Step.BreathState getBreathState() {
        return step.getBreathState();
    }


    public void setBreathState(Step.BreathState state) {
        step.setBreathState(state);
    }


    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }


    public Step.Partiality getPartiality() {
        return step.getPartiality();
    }


    public void setPartiality(Step.Partiality partiality) {
        step.setPartiality(partiality);
    }


    /**
     * Reads the same flag that the nostril swap in PracticeWrapper.StepWrapper checks.
     */
    public boolean isChangeNostrilOnEachCycle() {
        return step.isChangeNostrilOnEvenCycle();
    }


    public void setChangeNostrilOnEachCycle(boolean changeNostrilOnEachCycle) {
        step.setChangeNostrilOnEvenCycle(changeNostrilOnEachCycle);
    }


    /**
     * Receives taps and long presses on the whole row.
     */
    interface ActionListener {
        void onClick();

        void onLongClick();
    }

}
