/*
 * Holds the hasSubscription_1 flag; a new instance starts at false.
 */
package com.ellalio.monicasims.model;

public class InAppModel {
    private boolean hasSubscription_1;

    public boolean hasSubscription_1() {
        return hasSubscription_1;
    }

    public void setHasSubscription_1(boolean hasSubscription_1) {
        this.hasSubscription_1 = hasSubscription_1;
    }
}
