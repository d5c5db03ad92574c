/*
 * The same shape as QandaAnswerModel: one int result, with no setter.
 */
package com.ellalio.monicasims.model;

public class QandaRequestModel {
    private int result;

    public int getResult() {
        return result;
    }
}
