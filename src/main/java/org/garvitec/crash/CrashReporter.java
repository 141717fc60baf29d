/*
 * Writes the trace of an uncaught exception to the file AppPrefsKt.file names, overwriting any
 * earlier one, then passes the exception on to the handler that was installed before.
 */
package org.garvitec.crash;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.garvitec.AppPrefsKt;

/**
 * The uncaught exception handler: writes the trace to crash/last.txt, then hands the exception on
 * to the handler it replaced.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Application app;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReporter(Application app, Thread.UncaughtExceptionHandler previous) {
        this.app = app;
        this.previous = previous;
    }

    @Override public void uncaughtException(Thread thread, Throwable error) {
        File file = AppPrefsKt.file(app);
        // FileWriter does not create the crash directory, so it is made first.
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            error.printStackTrace(out);
        } catch (IOException ignored) {
            // Nothing more can be done while the process dies.
        }
        // With no earlier handler, this only writes the trace and returns.
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
