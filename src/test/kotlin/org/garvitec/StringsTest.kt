/*
 * Checks under Robolectric that string resources resolve, including a formatted one:
 * session_estimated with 2 must read "2 estimated".
 */
package org.garvitec

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun stringsResolveFromTheResourcesApk() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Underfoot", context.getString(R.string.app_title))
        assertEquals("2 estimated", context.getString(R.string.session_estimated, 2))
    }
}
