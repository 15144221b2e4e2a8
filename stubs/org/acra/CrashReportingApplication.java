// Stand-in for ACRA's CrashReportingApplication (legacy API): an Application that installs
// ErrorReporter as the default uncaught-exception handler when it is created.
package org.acra;

import android.app.Application;
import android.os.Bundle;

public abstract class CrashReportingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorReporter.getInstance().init(this);
    }

    /** Id of the form that would receive the reports; here it only heads the logged report. */
    public abstract String getFormId();

    /** Resources for the crash notice; "RES_TOAST_TEXT" holds the string id of the toast text. */
    public abstract Bundle getCrashResources();
}
