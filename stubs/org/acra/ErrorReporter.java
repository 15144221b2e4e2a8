// Stand-in for ACRA's ErrorReporter (legacy API): on an uncaught exception it shows the crash
// toast, logs the report (stack trace and custom data) under the tag "ACRA", then hands the
// exception on to the handler that was installed before it. Nothing is sent over the network.
package org.acra;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ACRA";
    private static ErrorReporter instance;

    private final Map<String, String> customData = new LinkedHashMap<String, String>();
    private CrashReportingApplication application;
    private Thread.UncaughtExceptionHandler previousHandler;

    private ErrorReporter() {
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /** Adds or replaces a key=value line of the report. */
    public void addCustomData(String key, String value) {
        synchronized (customData) {
            customData.put(key, value);
        }
    }

    /** Remembers the application and installs this reporter as the default handler. */
    void init(CrashReportingApplication application) {
        this.application = application;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A new application instance (a second onCreate) must not chain the reporter to itself.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            if (application != null) {
                Bundle resources = null;
                try {
                    resources = application.getCrashResources();
                } catch (RuntimeException e) {
                    Log.w(TAG, "getCrashResources failed", e);
                }
                showToast(resources);
            }
            Log.e(TAG, buildReport(error));
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            }
        }
    }

    private void showToast(Bundle resources) {
        if (resources == null) {
            return;
        }
        int textId = resources.getInt("RES_TOAST_TEXT", 0);
        if (textId == 0) {
            return;
        }
        try {
            Toast.makeText(application, textId, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            // A thread without a looper cannot show a toast; the report is still logged.
            Log.w(TAG, "crash toast not shown", e);
        }
    }

    private String buildReport(Throwable error) {
        StringBuilder report = new StringBuilder();
        if (application != null) {
            report.append("formId=").append(application.getFormId()).append('\n');
        }
        report.append(Log.getStackTraceString(error));
        synchronized (customData) {
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                report.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return report.toString();
    }
}
