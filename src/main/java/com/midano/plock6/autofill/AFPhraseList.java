package com.midano.plock6.autofill;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

/**
 * Autofill helpers for the SetupTable row: whether this app is the selected autofill service, and
 * the system screen where the user picks it.
 */
public class AFPhraseList {

    public static boolean isAutoFillSettingsOn(Context ctx) {
        AutofillManager afm = ctx.getSystemService(AutofillManager.class);
        return afm != null && afm.hasEnabledAutofillServices();
    }

    public static void AutoFillSettings(Context ctx) {
        Intent i = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        ctx.startActivity(i);
    }
}
