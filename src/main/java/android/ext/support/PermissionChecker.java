/*
 * Declares the callback that reports one permission's grant result to a listener.
 */
package android.ext.support;

public class PermissionChecker {

    public interface OnRequestPermissionResultListener {
        /** grantResult is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
        void onRequestPermissionResult(String permission, int grantResult);
    }
}
