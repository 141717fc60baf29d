/*
 * Builds the set of four Health Connect write grants and reports a three-way state: unavailable
 * unless the SDK is available, connected only when every grant in that set is held, otherwise
 * needing permission.
 */
package org.garvitec.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import java.util.concurrent.CancellationException

/** The write grants the gateway needs. */
val HEALTH_PERMISSIONS: Set<String> = setOf(
    HealthPermission.getWritePermission(ExerciseSessionRecord::class),
    HealthPermission.getWritePermission(StepsRecord::class),
    HealthPermission.getWritePermission(DistanceRecord::class),
    HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class),
)

/** Lightweight status check: SDK availability plus whether the write grants are held. */
suspend fun healthConnectState(context: Context): HcState =
    when (HealthConnectClient.getSdkStatus(context)) {
        // Only an available SDK leads to the grant query; every other status code maps to
        // UNAVAILABLE.
        HealthConnectClient.SDK_AVAILABLE -> try {
            val granted = healthClient(context)
                .permissionController.getGrantedPermissions()
            // Extra grants are ignored, but missing even one of the four gives NEEDS_PERMISSION.
            if (granted.containsAll(HEALTH_PERMISSIONS)) HcState.CONNECTED else HcState.NEEDS_PERMISSION
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops instead of receiving
            // a state.
            if (e is CancellationException) throw e
            // Any other failure of the grant query counts as missing permission, not as an
            // unavailable SDK.
            HcState.NEEDS_PERMISSION
        }
        else -> HcState.UNAVAILABLE
    }
