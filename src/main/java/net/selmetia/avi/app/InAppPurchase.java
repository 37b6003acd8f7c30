/*
 * Contract for buying extra functionality and releasing billing resources.
 */
package net.selmetia.avi.app;

public interface InAppPurchase {
    void buyFunctionality();
    void dispose();
}
