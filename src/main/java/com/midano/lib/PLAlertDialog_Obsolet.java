/*
 * Older builder for rounded, autofill-excluded dialogs whose title and message live in an inflated
 * layout, either the default one or one the caller names by resource ID. Dialogs start
 * non-cancelable.
 */
package com.midano.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.midano.plock6.R;

import java.util.Objects;

public class PLAlertDialog_Obsolet extends AlertDialog {
    /**
     * Protected, so only subclasses and this package create the dialog directly; PLBuilder
     * produces plain AlertDialogs.
     */
    protected PLAlertDialog_Obsolet(Context context) {
        super(context);
    }
    public static class PLBuilder extends AlertDialog.Builder {
        private View customView = null ;
        public PLBuilder(Context context) {
            super(context);
            customView = LayoutInflater.from( context ).inflate( R.layout.pl_alert_content , null);
            setView( customView );
            setCancelable( false );
        }
        /**
         * A custom layout has to contain dlgTitle and dlgMessageView if setTitle or setMessage is
         * called, because both look those views up and set text on them without a null check.
         */
        public PLBuilder(Context context, int mCustomLayoutID ) {
            super(context);
            customView = LayoutInflater.from( context ).inflate( mCustomLayoutID , null);
            setView( customView );
            setCancelable( false );
        }
        @Override
        public AlertDialog create()  {
            // Rounded background, and the window is excluded from autofill.
            AlertDialog ret =  super.create();
            Objects.requireNonNull(ret.getWindow()).setBackgroundDrawableResource(R.drawable.dialog_shape_round_alert );
            ret.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            return ret;
        }
        @Override
        public PLBuilder setTitle(CharSequence title) {
            TextView dlgTitle = customView.findViewById( R.id.dlgTitle );
            dlgTitle.setText( title );
            return this;
        }
        @Override
        public PLBuilder setMessage(CharSequence message) {
            TextView dlgMsg = customView.findViewById( R.id.dlgMessageView );
            dlgMsg.setText( message );
            return this;
        }
    }
}
