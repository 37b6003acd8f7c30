/*
 * Drives a timed run over a practice: each Step gets a StepWrapper that owns its row in the given
 * layout and keeps its own adjustable length. nextTick advances a one-unit counter through the
 * steps in order and loops back once the summed length is passed. resetPractice must run whenever
 * step lengths change, because it recomputes the cycle length and rewinds the counter;
 * setCustomLevel rescales lengths and then resets. The evenCycle flag flips at each wrap, and
 * StepWrapper reads it to swap left and right nostril on steps marked for it.
 */
package net.selmetia.avi.app;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PracticeWrapper {
    /**
     * Source of id, name, level and description; its steps keep their lengths, since length
     * changes go into each wrapper's customLength.
     */
    private final Practice template;
    private List<StepWrapper> steps;
    /**
     * Tick count since reset; it starts at -1 so the first nextTick lands on time 0.
     */
    private int counter;
    /**
     * Sum of all wrapper lengths, the cycle period used by nextTick's modulo; it must be above
     * zero before ticking.
     */
    private int fullLength;
    private StepWrapper currentStep;
    private int timeLeftInStep;
    private int timeSpentInStep;
    /**
     * False through the first cycle, then flipped at each wrap, so it is true in the second,
     * fourth and later alternate cycles.
     */
    private boolean evenCycle = false;


    public PracticeWrapper(Practice practice, LinearLayout practiceView, Activity activity) {
        this.template = practice;
        this.steps = new ArrayList<>(practice.getSteps().size());

        // Clears rows left from any earlier practice so only these steps' rows remain.
        practiceView.removeAllViews();

        for (Step step : practice.getSteps()) {
            StepWrapper stepWrapper = new StepWrapper(step);
            // true adds each inflated row to practiceView, in step order.
            stepWrapper.initView(activity, practiceView, true);
            this.steps.add(stepWrapper);
        }

        resetPractice();
    }


    public int getId() {
        return template.getId();
    }


    public void setEnabledForModifications(boolean enabled) {
        for (StepWrapper step : steps) {
            step.setEnabledForModifications(enabled);
        }
    }


    public StepWrapper getCurrentStep() {
        return currentStep;
    }


    public void refreshView() {
        for (StepWrapper step : steps) {
            step.refreshView();
            // Highlights only the running step; after a reset currentStep is null, so no row is
            // highlighted.
            step.setSelected(step == currentStep);
        }
    }


    public boolean nextTick() {
        counter++;

        int rightInterval = 0, leftInterval = 0;
        // Position within the current cycle; for example, lengths 3 and 2 give fullLength 5, so
        // counter 8 maps to time 3.
        int timeInCycle = counter % fullLength;

        // A wrap starts a new cycle: evenCycle flips and every row is redrawn so swapped nostrils
        // show. Counter 0 belongs to the first cycle and doesn't flip.
        if (timeInCycle == 0 && counter > 0) {
            evenCycle = !evenCycle;
            refreshView();
        }

        StepView old = currentStep;
        // Widens [leftInterval, rightInterval) by each length until it holds timeInCycle; with
        // lengths 3 and 2 and time 3, the first step spans [0,3) and the second [3,5), giving 2
        // left and 0 spent. A step of length 0 has an empty span and is never chosen.
        for (StepWrapper step : getSteps()) {
            currentStep = step;

            rightInterval += step.getLength();

            if (timeInCycle >= leftInterval && timeInCycle < rightInterval) {
                timeLeftInStep = rightInterval - timeInCycle;
                timeSpentInStep = timeInCycle - leftInterval;
                step.showProgress(timeSpentInStep, timeLeftInStep);
                break;
            }

            leftInterval = rightInterval;
        }

        // After the break, leftInterval is the start of the chosen step, so this is true only on a
        // step's first tick, which is when the selection moves.
        final boolean atBoundary = (timeInCycle == leftInterval);

        if (atBoundary) {
            currentStep.scrollToAndSelect();
            // old is null on the first tick after a reset; refreshView puts the previous row's
            // picker back from elapsed time to its length.
            if (old != null) {
                old.setSelected(false);
                old.refreshView();
            }
        }

        return atBoundary;
    }


    public int getCounter() {
        return counter;
    }


    public int getTimeLeftInStep() {
        return timeLeftInStep;
    }


    public int getTimeSpentInStep() {
        return timeSpentInStep;
    }


    public void resetPractice() {
        fullLength = 0;
        for (StepWrapper step : getSteps()) {
            fullLength += step.getLength();
        }

        counter = -1;
        currentStep = null;
        timeSpentInStep = 0;
        timeLeftInStep = 0;

        evenCycle = false;

        // Redraws with no step selected and every picker back at its length.
        refreshView();
    }


    public void setCustomLevel(int customLevel) {
        for (StepWrapper step : getSteps()) {
            step.applyNewLevel(customLevel, template.getLevel());
        }

        // Lengths changed, so fullLength and the counter must be recomputed.
        resetPractice();
    }


    public String getName() {
        return template.getName();
    }


    public int getLevel() {
        return template.getLevel();
    }


    public List<StepWrapper> getSteps() {
        return steps;
    }


    public String getDescription() {
        return template.getDescription();
    }


    /**
     * Non-static so that getBreathWay can read the enclosing evenCycle.
     */
    public class StepWrapper extends StepView {
        // custom length may be changed by user, so it becomes different from Step.length
        private int customLength;


        public StepWrapper(Step step) {
            super(step);
            customLength = step.getLength();
        }


        @Override
        public int getLength() {
            return customLength;
        }


        @Override
        public void setLength(int length) {
            customLength = length;
        }


        /**
         * Scales the Step's own length, not customLength, so repeated level changes don't
         * compound; integer division truncates, e.g. length 4 from level 3 to level 5 gives 20 / 3
         * = 6.
         */
        private void applyNewLevel(int customLevel, int templateLevel) {
            setLength(step.getLength() * customLevel / templateLevel);
        }


        @Override
        public Step.BreathWay getBreathWay() {
            // Only left and right nostril swap; every other way falls to the default case and
            // comes back unchanged from the Step.
            if (step.isChangeNostrilOnEvenCycle() && evenCycle) {
                switch (step.getBreathWay()) {
                    case nostrilLeft:
                        return Step.BreathWay.nostrilRight;
                    case nostrilRight:
                        return Step.BreathWay.nostrilLeft;
                    default:  // ignore
                }
            }

            return super.getBreathWay();
        }


        public void showProgress(int timeSpentInStep, int timeLeftInStep) {
            // the picker shows the elapsed time, while the step keeps its length
            int old = getLength();
            // The picker's change listener, set in StepView.initView, calls setLength, so the
            // length read above is written back in case setting the value fires it.
            lengthPicker.setValue(timeSpentInStep);
            setLength(old);
        }
    }

}
