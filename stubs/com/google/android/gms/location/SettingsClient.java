// Stand-in for Google Play services location (com.google.android.gms.location): Play services can't run here,
// so fused location and the settings check are a plain stand-in over Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The check passes when the GPS or the network provider is on. Otherwise it fails with a
 * ResolvableApiException whose resolution opens the system's location settings.
 */
public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) { this.context = context; }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationSettingsStates states = LocationSettingsStates.of((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        TaskCompletionSource<LocationSettingsResponse> result = new TaskCompletionSource<>();
        if (states.gpsUsable || states.networkLocationUsable) {
            result.setResult(new LocationSettingsResponse(states));
        } else {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
            result.setException(new ResolvableApiException(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
        }
        return result.getTask();
    }
}
