/*
 * Stand-in for the store's purchase record: the purchase JSON as the store sent it.
 */
package com.obrivan.browser2.utilities.billing;

public class Purchase {
    private final String originalJson;

    public Purchase(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
