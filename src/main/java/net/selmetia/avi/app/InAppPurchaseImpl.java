/*
 * Tracks in-app purchases through the IabHelper billing helper and keeps the owned product ids in
 * a string set stored in private shared preferences, so isPurchased answers from that local cache
 * without a billing call. The constructor loads the cache and starts helper setup; only when setup
 * succeeds and nothing has been stored yet does it run a silent inventory query to seed it.
 * Purchases, inventory syncs and the owned-item path all end in addPurchaseAndSave, which writes
 * the set and notifies the one registered listener. handleActivityResult must be fed the purchase
 * activity's results so the helper can finish the flow.
 */
package net.selmetia.avi.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import net.selmetia.avi.app.util.IabHelper;
import net.selmetia.avi.app.util.IabResult;
import net.selmetia.avi.app.util.Inventory;
import net.selmetia.avi.app.util.Purchase;

public class InAppPurchaseImpl extends PaymentService {
    private static final String TAG = "InAppPurchaseImpl";
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private IabHelper mHelper;
    /**
     * Only one listener is kept; a later addCacheChangedListener replaces the earlier one.
     */
    private PaymentService.CacheChangedListener cacheChangedListener;

    public static final String SKU_PREMIUM = "premium";
    public static final String TIMER_CHACHED_PURCHASES = "timer_chached_purchases";
    /**
     * In-memory copy of the stored set; every membership check reads it, and it is written back
     * whole on each addition.
     */
    private Set<String> purchases_cache;
    private final SharedPreferences sharedPref;

    // request code for the purchase flow
    public static final int RC_REQUEST = 10001;

    public InAppPurchaseImpl(Context ctx) {
        // Preferences and string lookups use the application context, while the helper is given
        // the context passed in.
        final Context context = ctx.getApplicationContext();
        sharedPref = context.getSharedPreferences(InAppPurchaseImpl.class.getName(), Context.MODE_PRIVATE);
        // The empty HashSet is passed as the default for a first run with nothing stored.
        purchases_cache = SharedPreferencesCompat.getStringSet(sharedPref, TIMER_CHACHED_PURCHASES, new HashSet<String>());

        mHelper = new IabHelper(ctx, base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // A failed setup is only logged, with no toast.
                    complain(context.getString(R.string.problemBilling) + result, context, true);
                } else if(!sharedPref.contains(TIMER_CHACHED_PURCHASES)){
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    syncLocalCacheWithInventory(context, true);
                }
            }
        });
    }

    @Override
    public void addCacheChangedListener(CacheChangedListener cacheChangedListener)
    {
        this.cacheChangedListener = cacheChangedListener;
    }

    @Override
    public void syncLocalCacheWithInventory(final Context context){
        // Public syncs are not silent: a failed query also shows a toast.
        syncLocalCacheWithInventory(context, false);
    }

    /**
     * The result arrives later in the listener; once dispose has nulled the helper, this does
     * nothing.
     */
    private void syncLocalCacheWithInventory(final Context context, final boolean silent) {
        if(mHelper != null) {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Is it a failure?
                    if (result.isFailure()) {
                        complain(context.getString(R.string.failed_query_inventory) + result, context, silent);
                        return;
                    }
                    // Only SKU_PREMIUM is checked; other products in the inventory are not cached.
                    boolean purchased = inventory.hasPurchase(SKU_PREMIUM);
                    // When premium is not owned, a marker entry is still saved so the preferences
                    // key exists and the constructor skips its automatic sync next time; the
                    // marker differs from SKU_PREMIUM, so isPurchased(SKU_PREMIUM) stays false.
                    if (purchased) {
                        addPurchaseAndSave(SKU_PREMIUM);
                    } else {
                        //needed so that we know we already synced our cache
                        addPurchaseAndSave("fake");
                    }
                }
            });
        }
    }

    @Override
    public void dispose() {
        // If the helper's dispose throws, the exception is dropped and the field keeps its
        // reference.
        try {
            if (mHelper != null) mHelper.dispose();
            mHelper = null;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isPurchased(String purchase){
        // Answers from the cache only, so a purchase counts here once addPurchaseAndSave has run
        // for it.
        return purchases_cache.contains(purchase);
    }

    @Override
    public void purchase(String purchaseString, final PurchaseListener listener, final Activity activity) {
        // The fixed payload is handed to the helper along with the purchase request.
        String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJ";
        try{
            mHelper.launchPurchaseFlow(activity, purchaseString, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                    if (result.isFailure()) {
                        // Response 7 leads to an inventory check instead of an immediate failure;
                        // confirmOwnedPurchase then reports purchased or failed to the listener.
                        if (result.getResponse() == 7) {
                            confirmOwnedPurchase(listener, activity);
                        } else {
                            complain("Error purchasing: " + result.getResponse(), activity, false);
                            listener.failed();
                        }
                    } else {
                        // The sku returned with the purchase is cached, not purchaseString.
                        addPurchaseAndSave(purchase.getSku());
                        listener.purchased();
                    }
                }
            }, payload);
        } catch(Exception e){
            // An exception while launching is shown as a toast, and the listener is not called.
            complain(e.getMessage(), activity, false);
        }
    }

    /**
     * Re-queries inventory and reports purchased only if SKU_PREMIUM is owned, whatever product
     * was being bought; a failed query, a null inventory or missing premium reports failed
     * instead.
     */
    private void confirmOwnedPurchase(final PurchaseListener listener, final Activity activity) {
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isFailure() || inventory == null || !inventory.hasPurchase(SKU_PREMIUM)) {
                        complain("Error purchasing: " + result, activity, false);
                        listener.failed();
                        return;
                    }
                    addPurchaseAndSave(SKU_PREMIUM);
                    listener.purchased();
                }
            });
        } catch (Exception e) {
            complain(e.getMessage(), activity, false);
            listener.failed();
        }
    }

    /**
     * Adding an id that is already cached writes nothing and does not notify the listener;
     * otherwise the whole set is saved and the listener hears about it.
     */
    private void addPurchaseAndSave(String purchaseString){
        if(!purchases_cache.contains(purchaseString)) {
            purchases_cache.add(purchaseString);
            final SharedPreferences.Editor edit = sharedPref.edit();
            SharedPreferencesCompat.putStringSet(edit, TIMER_CHACHED_PURCHASES, purchases_cache);
            SharedPreferencesCompat.apply(edit);
            if(cacheChangedListener != null){
                cacheChangedListener.inventoryCacheChanged();
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns false once the helper is disposed, leaving the result to the caller.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every message is logged; the toast appears only when silent is false.
     */
    private void complain(String message, Context ctx, boolean silent) {
        Log.d(TAG, message);
        if(!silent){
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
    }
}
