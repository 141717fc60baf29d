package org.garvitec;

import android.app.Application;

import java.io.File;

import org.garvitec.crash.CrashReporter;

public final class UnderfootApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Install the crash handler as early as possible.
        File dir = new File(getFilesDir(), "crash");
        dir.mkdirs();
        File file = new File(dir, "last.txt");
        // The marker sits beside last.txt in the same crash directory.
        File offeredFile = new File(file.getParentFile(), "offered.txt");
        // Clean up the "offered" marker if it's stale (>24h).
        if (offeredFile.exists()) {
            long age = System.currentTimeMillis() - offeredFile.lastModified();
            // 24 × 60 × 60 × 1000 = 86,400,000 ms. A clock set back gives a negative age, so the
            // marker is kept.
            if (age > 24L * 60 * 60 * 1000L) offeredFile.delete();
        }
        // Captured before it is replaced, then handed to the new handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, previous));
    }
}
