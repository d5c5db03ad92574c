/*
 * Holds a status string; isStatusOK tests it.
 */
package com.ellalio.monicasims.model;

public class RegisterModel {
    private String status;

    public boolean isStatusOK() {
        // Written this way round, a null status gives false rather than throwing.
        return "ok".equals(status);
    }
}
