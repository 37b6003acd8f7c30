/*
 * Abstract billing contract the app codes against. Callers ask isPurchased, start purchase with a
 * listener told purchased or failed, forward activity results to handleActivityResult and call
 * dispose when finished. Cache listeners hear when the inventory cache changes.
 */
package net.selmetia.avi.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Buying and owning the paid features, whatever the billing behind it.
 */
public abstract class PaymentService {

    public abstract void addCacheChangedListener(CacheChangedListener cacheChangedListener);

    public abstract void syncLocalCacheWithInventory(Context context);

    public abstract void dispose();

    public abstract boolean isPurchased(String purchase);

    public abstract void purchase(String purchase, PurchaseListener listener, Activity activity);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public interface CacheChangedListener {
        void inventoryCacheChanged();
    }

    public interface PurchaseListener {
        void purchased();

        void failed();
    }
}
