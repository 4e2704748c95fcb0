/*
 * Extends Robolectric's package-manager shadow so that everything else behaves as before, and
 * replaces only the two package-monitor methods with empty bodies.
 */
package belteza.games.miscuentas;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** ShareActionProvider registers a package monitor that Robolectric's SDK 35 can't take; this one takes it and does nothing. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorManager extends ShadowApplicationPackageManager {

    /**
     * minSdk 34 limits these overrides to SDK levels that have the methods.
     */
    @Implementation(minSdk = 34)
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
    }

    @Implementation(minSdk = 34)
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
    }
}
