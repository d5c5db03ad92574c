/*
 * Wraps one avatar string, with a getter and no setter.
 */
package com.ellalio.monicasims.model;

public class AvatarModel {
    private String avatar;

    public String getAvatar() {
        return avatar;
    }
}
