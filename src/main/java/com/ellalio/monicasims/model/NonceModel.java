/*
 * Holds a status and a nonce; only the nonce has a getter.
 */
package com.ellalio.monicasims.model;

public class NonceModel {
    private String status;
    private String nonce;

    public String getNonce() {
        return nonce;
    }
}
