/*
 * Robolectric tests of the practice editor and the purchase that saving needs, run through real
 * activities. A test opens the chooser from MainActivity, clicks edit on a row and builds the
 * activity that click started from its intent. Premium is granted by writing the purchase into
 * InAppPurchaseImpl's preference cache before launch. Without that, the test environment's billing
 * fails. The last test swaps the private billing helper by reflection for OwnedBilling.
 */
package net.selmetia.avi.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.selmetia.avi.app.util.IabHelper;
import net.selmetia.avi.app.util.IabResult;
import net.selmetia.avi.app.util.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static net.selmetia.avi.app.MainActivityTest.launch;
import static net.selmetia.avi.app.MainActivityTest.picker;
import static net.selmetia.avi.app.MainActivityTest.text;
import static net.selmetia.avi.app.MainActivityTest.userSets;
import static net.selmetia.avi.app.MenuTest.open;
import static net.selmetia.avi.app.MenuTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 and 9: the practice editor and the purchase that saving it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Only a test may own premium: it is written into the purchase cache as a past purchase. */
    private void ownPremium() {
        // commit writes synchronously, so the cache is in place before any activity starts.
        app.getSharedPreferences(InAppPurchaseImpl.class.getName(), Context.MODE_PRIVATE).edit()
                .putString(InAppPurchaseImpl.TIMER_CHACHED_PURCHASES, MainActivity.PURCHASE).commit();
    }

    private static AddEditPracticeActivity editFromChooser(MainActivity main, int position) {
        // The click must come first; startNext then reads the intent that the click recorded.
        row(open(main, R.id.action_choose), position).findViewById(R.id.edit_practice).performClick();
        return startNext(main, AddEditPracticeActivity.class).get();
    }

    private static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, and the class check fails the test
        // early if the wrong screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    private static View stepRow(Activity editor, int index) {
        return ((LinearLayout) editor.findViewById(R.id.stepsLayout)).getChildAt(index);
    }

    private static void choose(int rowId, int index) {
        // The step dialog that the latest click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((LinearLayout) dialog.findViewById(rowId)).getChildAt(index).performClick();
    }

    @Test
    public void editAndSaveWhenPaid() {
        ownPremium();
        ActivityController<MainActivity> main = launch();
        // Row 1 is square breathing, id 1, since the built-ins are listed in that order.
        AddEditPracticeActivity editor = editFromChooser(main.get(), 1);
        ((EditText) editor.findViewById(R.id.practice_name)).setText("Slow square");
        stepRow(editor, 0).performClick();
        // Uses the same mapping index that addChoices used to order the images.
        choose(R.id.breath_ways, ImageToStepMappingFactory.bwMapping.getIndexOfSecond(Step.BreathWay.mouth));
        assertEquals("mouth", text(stepRow(editor, 0), R.id.step_text_2nd_line));
        stepRow(editor, 1).performClick();
        // Step 1 is a hold, so the nostril choice is overridden and the nose image stays marked.
        choose(R.id.breath_ways, ImageToStepMappingFactory.bwMapping.getIndexOfSecond(Step.BreathWay.nostrilLeft));
        assertTrue(((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.breath_ways))
                .getChildAt(ImageToStepMappingFactory.bwMapping.getIndexOfSecond(Step.BreathWay.nose)).isSelected());
        userSets(picker(stepRow(editor, 0), R.id.step_length), 6);
        editor.findViewById(R.id.add_step).performClick();
        // Still 4: the added step went only to the editor's copy.
        assertEquals(4, PracticeService.getPracticeById(1).getSteps().size());
        editor.findViewById(R.id.save_practice).performClick();

        assertTrue(editor.isFinishing());
        PracticeService.loadAllPractices(app);
        Practice saved = PracticeService.getPracticeById(1);
        assertEquals("Slow square", saved.getName());
        // Four square steps plus the added one.
        assertEquals(5, saved.getSteps().size());
        assertEquals(new Step(6, false, Step.BreathState.inhale, Step.BreathWay.mouth), saved.getSteps().get(0));
        assertEquals(Step.BreathWay.nose, saved.getSteps().get(1).getBreathWay());
        // Hands the main screen the intent that store started, as a singleTop launch would.
        main.newIntent(shadowOf(editor).getNextStartedActivity());
        assertEquals("Slow square", main.get().getTitle().toString());
        assertEquals(5, ((LinearLayout) main.get().findViewById(R.id.stepsLayout)).getChildCount());
    }

    @Test
    public void saveIsRefusedWhenUnpaid() {
        AddEditPracticeActivity editor = editFromChooser(launch().get(), 0);
        ((EditText) editor.findViewById(R.id.practice_name)).setText("Changed");
        editor.findViewById(R.id.save_practice).performClick();
        // The billing failure shows this toast, and the editor neither finishes nor starts the
        // main screen.
        assertEquals("Error purchasing: 3", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
        PracticeService.loadAllPractices(app);
        // The stored name is unchanged after the refused save.
        assertEquals("Alternate nostril breathing", PracticeService.getPracticeById(0).getName());
    }

    @Test
    public void longClickDeletesAStepOfTheCopyOnly() {
        AddEditPracticeActivity editor = editFromChooser(launch().get(), 0);
        // Step 1 is the hold, so after it goes the exhale moves up to position 1.
        stepRow(editor, 1).performLongClick();
        assertEquals(app.getString(R.string.step_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((LinearLayout) editor.findViewById(R.id.stepsLayout)).getChildCount());
        assertEquals("Exhale", text(stepRow(editor, 1), R.id.step_text));
        // The stored practice still has all three steps.
        assertEquals(3, PracticeService.getPracticeById(0).getSteps().size());
    }

    @Test
    public void firstPracticeAfterAllWereDeletedRuns() {
        ownPremium();
        PracticeService.loadAllPractices(app);
        // Deleting both stores an empty array, so later loads bring no built-ins back.
        PracticeService.deletePractice(app, 0);
        PracticeService.deletePractice(app, 1);
        ActivityController<MainActivity> main = launch();
        // With no practice, the main screen shows this toast and opens the editor by itself.
        assertEquals(app.getString(R.string.no_one_practices), ShadowToast.getTextOfLatestToast());
        AddEditPracticeActivity editor = startNext(main.get(), AddEditPracticeActivity.class).get();
        // behind the editor the main screen has no practice, yet its level picker and menu work
        userSets(picker(main.get().getWindow().getDecorView(), R.id.levelPicker), 5);
        ((CheckBox) open(main.get(), R.id.action_settings).findViewById(R.id.mirrorOnCheckBox)).performClick();
        assertEquals(app.getString(R.string.no_history), text(open(main.get(), R.id.action_history).getWindow().getDecorView(), android.R.id.message));
        ((EditText) editor.findViewById(R.id.practice_name)).setText("Mine");
        editor.findViewById(R.id.add_step).performClick();
        editor.findViewById(R.id.save_practice).performClick();
        main.newIntent(shadowOf(editor).getNextStartedActivity());
        assertEquals("Mine", main.get().getTitle().toString());
        main.get().findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(main.get().getWindow().getDecorView(), R.id.countDownTextView));
        // The new practice got id 0 from the empty list and keeps level 4, even though the main
        // level picker was set to 5.
        assertEquals(4, PracticeService.getPracticeById(0).getLevel());
    }

    /** Billing that has premium already: the purchase flow answers 7, the inventory holds it. */
    private static class OwnedBilling extends IabHelper {
        OwnedBilling() {
            super(null, null);
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
            // Reports "already owned" with no purchase object, which the service must still treat
            // as bought.
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
        }

        @Override
        public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
            // The inventory claims every sku, so a later sync finds premium too.
            listener.onQueryInventoryFinished(new IabResult(0, "ok"), new Inventory() {
                @Override
                public boolean hasPurchase(String sku) {
                    return true;
                }
            });
        }
    }

    @Test
    public void anAlreadyOwnedAnswerCountsAsBoughtAndStaysCached() throws Exception {
        final boolean[] bought = new boolean[1];
        AddEditPracticeActivity editor = Robolectric.buildActivity(AddEditPracticeActivity.class).setup().get();
        InAppPurchaseImpl billing = new InAppPurchaseImpl(app);
        // A fresh cache starts without premium.
        assertFalse(billing.isPurchased(MainActivity.PURCHASE));
        Field helper = InAppPurchaseImpl.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        // With the helper replaced, purchase talks only to OwnedBilling.
        helper.set(billing, new OwnedBilling());
        billing.purchase(MainActivity.PURCHASE, new PaymentService.PurchaseListener() {
            @Override
            public void purchased() {
                bought[0] = true;
            }

            @Override
            public void failed() {
            }
        }, editor);
        // OwnedBilling answers at once, so the listener has already run here.
        assertTrue(bought[0]);
        // A new instance reads only the cache, proving the purchase was written there.
        assertTrue(new InAppPurchaseImpl(app).isPurchased(MainActivity.PURCHASE));
    }
}
