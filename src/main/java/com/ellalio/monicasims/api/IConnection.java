/*
 * Result callback for LoginUtil.login; failures carry a string resource id.
 */
package com.ellalio.monicasims.api;

public interface IConnection {
    void onSuccess();
    void onFailure(int resId);
}
