/*
 * Stands in for the device's Google Play services (availability check, light variant), for the Robolectric host:
 * answers SUCCESS, as on a device with Play services installed and up to date.
 */
package stubs.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailabilityLight.class)
public class ShadowGoogleApiAvailabilityLight {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
