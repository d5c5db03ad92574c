/*
 * Carries one integer user level, read through its getter only.
 */
package com.ellalio.monicasims.model;

public class UserMetaModel {
    private int wpkk_user_level;

    public int getWpkk_user_level() {
        return wpkk_user_level;
    }
}
