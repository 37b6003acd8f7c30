/*
 * Lets the user edit a practice's name, description and steps, then save it. onCreate takes a copy
 * of the practice whose id comes in the intent, or starts a new practice, and builds one StepView
 * per step. Tapping a step opens a dialog of image rows, built by addChoices. Each tap writes one
 * part of the step and runs a refresh that marks the chosen images through mark. Saving first
 * copies the text fields into the practice, then stores it either at once or after a purchase
 * succeeds, and store returns to MainActivity.
 */
package net.selmetia.avi.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Edits a copy of the practice named by the int extra "Practice", or a new one when there is
 * none; only saving, the paid feature, writes it back.
 */
public class AddEditPracticeActivity extends AppCompatActivity {
    /**
     * The working copy that every edit goes to; nothing reaches PracticeService until store runs.
     */
    private Practice practice;
    private LinearLayout stepsLayout;
    private EditText name;
    private EditText description;
    /**
     * Created in onCreate and disposed in onDestroy, so it lives exactly as long as the screen;
     * onActivityResult forwards purchase results to it.
     */
    private PaymentService paymentService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_practice);
        paymentService = new InAppPurchaseImpl(this);
        // -1 is the default when the extra is missing; unless some practice has that id, the
        // lookup returns null and a new practice is made.
        Practice existing = PracticeService.getPracticeById(getIntent().getIntExtra("Practice", -1));
        // Editing a copy keeps removed or added steps out of the stored practice until save. A new
        // practice gets one more than the largest id, empty texts and level 4.
        practice = existing != null ? existing.copy() : new Practice(PracticeService.getNextFreeId(), "", "", 4);
        name = findViewById(R.id.practice_name);
        description = findViewById(R.id.practice_description);
        stepsLayout = findViewById(R.id.stepsLayout);
        name.setText(practice.getName());
        description.setText(practice.getDescription());
        for (Step step : practice.getSteps()) {
            addStepView(step);
        }
        findViewById(R.id.add_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Step step = new Step();
                // The step goes into the working copy's list as well as the layout, so a saved
                // practice includes it.
                practice.addStep(step);
                addStepView(step);
            }
        });
        findViewById(R.id.save_practice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void addStepView(Step step) {
        final StepView stepView = new StepView(step);
        stepView.initView(this, stepsLayout, true);
        // A click opens the step dialog; a long click takes the step out of both the working copy
        // and the row.
        stepView.setActionListener(new StepView.ActionListener() {
            @Override
            public void onClick() {
                showStepDialog(stepView);
            }

            @Override
            public void onLongClick() {
                // Passes the working copy, so the practice held by PracticeService keeps all its
                // steps.
                stepView.removeMe(practice, stepsLayout);
            }
        });
    }

    /**
     * Each image sets its part of the step at once; a hold always goes through the nose, since
     * only that pair has an image.
     */
    private void showStepDialog(final StepView stepView) {
        final View content = getLayoutInflater().inflate(R.layout.step_dialog, null);
        // Runs after every image tap and once before the dialog shows, so the marked images always
        // match the step.
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // The nose is forced before marking, so choosing a nostril for a hold step still
                // leaves the nose image selected.
                if (stepView.getBreathState() == Step.BreathState.hold) {
                    stepView.setBreathWay(Step.BreathWay.nose);
                }
                stepView.refreshView();
                // getIndexOfSecond turns the current value into the position of its image in the
                // row, which addChoices laid out in mapping order.
                mark(content, R.id.breath_states, ImageToStepMappingFactory.bsMapping.getIndexOfSecond(stepView.getBreathState()));
                mark(content, R.id.breath_ways, ImageToStepMappingFactory.bwMapping.getIndexOfSecond(stepView.getBreathWay()));
                mark(content, R.id.partialities, ImageToStepMappingFactory.pMapping.getIndexOfSecond(stepView.getPartiality()));
            }
        };
        addChoices(content, R.id.breath_states, ImageToStepMappingFactory.bsMapping, new Choice<Step.BreathState>() {
            @Override
            public void choose(Step.BreathState value) {
                stepView.setBreathState(value);
            }
        }, refresh);
        addChoices(content, R.id.breath_ways, ImageToStepMappingFactory.bwMapping, new Choice<Step.BreathWay>() {
            @Override
            public void choose(Step.BreathWay value) {
                stepView.setBreathWay(value);
            }
        }, refresh);
        addChoices(content, R.id.partialities, ImageToStepMappingFactory.pMapping, new Choice<Step.Partiality>() {
            @Override
            public void choose(Step.Partiality value) {
                stepView.setPartiality(value);
            }
        }, refresh);
        CheckBox changeNostril = content.findViewById(R.id.change_nostril);
        changeNostril.setChecked(stepView.isChangeNostrilOnEachCycle());
        // The checkbox writes straight to the step and needs no refresh, because it marks no
        // image.
        changeNostril.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stepView.setChangeNostrilOnEachCycle(isChecked);
            }
        });
        // Marks the current values before the dialog first appears.
        refresh.run();
        new AlertDialog.Builder(this).setView(content).show();
    }

    /**
     * Adds one image per mapping entry in index order, so child i of the row stands for mapping
     * index i, which mark relies on. Each image shows the entry's first value and sets its second.
     */
    private <T> void addChoices(View content, int rowId, final TwoWayMapping<Integer, T> mapping, final Choice<T> choice, final Runnable refresh) {
        LinearLayout row = content.findViewById(rowId);
        for (int i = 0; i < mapping.size(); i++) {
            final T value = mapping.getSecondByIndex(i);
            ImageView image = new ImageView(this);
            image.setImageResource(mapping.getFirstByIndex(i));
            image.setBackgroundResource(R.drawable.step_background);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is applied before refresh so that refresh sees the new value.
                    choice.choose(value);
                    refresh.run();
                }
            });
            row.addView(image);
        }
    }

    private void mark(View content, int rowId, int index) {
        LinearLayout row = content.findViewById(rowId);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Exactly one child is selected; an index outside the row leaves every image
            // unselected.
            row.getChildAt(i).setSelected(i == index);
        }
    }

    private void save() {
        // The text fields are read before either path, so a save made after a purchase still
        // stores the current text.
        practice.setName(name.getText().toString());
        practice.setDescription(description.getText().toString());
        if (paymentService.isPurchased(MainActivity.PURCHASE)) {
            store();
        } else {
            // Only a successful purchase stores; on failure the editor stays open and nothing is
            // written.
            paymentService.purchase(MainActivity.PURCHASE, new PaymentService.PurchaseListener() {
                @Override
                public void purchased() {
                    store();
                }

                @Override
                public void failed() {
                }
            }, this);
        }
    }

    /**
     * MainActivity is singleTop, so the "Practice" extra reaches its onNewIntent.
     */
    private void store() {
        // Replaces the practice with this id or appends it, then persists the whole list.
        PracticeService.savePractice(this, practice);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Practice", practice.getId());
        // CLEAR_TOP removes activities above MainActivity, and SINGLE_TOP delivers this intent to
        // the running instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing keeps the back button from returning to the editor.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment service returns true when the result was from its own purchase flow; any
        // other result goes to the superclass.
        if (!paymentService.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        paymentService.dispose();
    }

    /**
     * Lets one generic addChoices set any of the three step parts.
     */
    private interface Choice<T> {
        void choose(T value);
    }
}
