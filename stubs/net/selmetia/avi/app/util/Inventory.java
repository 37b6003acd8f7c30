/*
 * Part of the billing stand-in (see IabHelper): the owned products, of which it has none.
 */
package net.selmetia.avi.app.util;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }
}
