/*
 * Holds one int result, with no setter.
 */
package com.ellalio.monicasims.model;

public class QandaAnswerModel {
    private int result;

    public int getResult() {
        return result;
    }
}
