/*
 * Carries the two outcomes of a permission request: every permission granted, or not.
 */
package com.melvirel.ble.module.inter;

public interface IPermissionsListener {

    void onPermissionsSuccess();

    void onPermissionsFail();
}
