/*
 * Application class built on ACRA's CrashReportingApplication: getFormId supplies the report form
 * id, and getCrashResources adds getLine1Number to the error reporter as custom data "Telefono"
 * and returns a Bundle naming R.string.crash_toast_text as the crash toast text.
 */
package com.fenlatra.gestionventas.util;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.fenlatra.gestionventas.R;

import org.acra.CrashReportingApplication;
import org.acra.ErrorReporter;

public class acra                   extends CrashReportingApplication  {

            @Override
                public String getFormId() {

                return "YOUR_FORM_ID";
            }

            @Override
                public Bundle getCrashResources() {
                TelephonyManager   mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                ErrorReporter errorReporter = ErrorReporter.getInstance();
                errorReporter.addCustomData("Telefono", mTelephonyMgr.getLine1Number());

                Bundle result = new Bundle();
                result.putInt("RES_TOAST_TEXT", R.string.crash_toast_text);
                return result;
            }

        }
