/*
 * Dialog builder that inflates one custom layout holding a title, a message, an idle spinner and a
 * progress bar with percentage and count texts. The constructors detach the widgets a caller does
 * not ask for. setTitle and setMessage write into the layout's own text views instead of the
 * builder's, so they keep working after the dialog is shown. show() keeps the created dialog for
 * close(), and the progress methods update the bar and texts from a stored count and maximum.
 */
package com.midano.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midano.plock6.R;

import java.util.Objects;

public class PLAlertBuilder extends AlertDialog.Builder {
    private final ProgressBar progressIdle;
    private final ProgressBar progressBar;
    private final LinearLayout progressTxt;
    private final TextView progressTxtLeft;
    private final TextView progressTxtRight;
    private View customView = null ;

    /**
     * Plain dialog: all three progress widgets are detached from the layout, and it is
     * non-cancelable unless the caller changes that.
     */
    public PLAlertBuilder(Context context) {
        super(context);
        customView = LayoutInflater.from( context ).inflate( R.layout.pl_alert_builder , null);
        setView( customView );
        progressIdle = customView.findViewById( R.id.progressIdle );
        progressBar = customView.findViewById( R.id.progressBar );
        progressTxt = customView.findViewById( R.id.progressTxt );
        progressTxtLeft = customView.findViewById( R.id.progressTxtLeft );
        progressTxtRight = customView.findViewById( R.id.progressTxtRight );
        mMaxProg = 0;
        mProg = 0;
        ((ViewGroup)progressIdle.getParent()).removeView( progressIdle );
        ((ViewGroup)progressBar.getParent()).removeView( progressBar );
        ((ViewGroup)progressTxt.getParent()).removeView( progressTxt );
        setCancelable( false );
    }
    public PLAlertBuilder(Context context , boolean bIdle , boolean bProgress ) {
        super(context);
        customView = LayoutInflater.from( context ).inflate( R.layout.pl_alert_builder , null);
        setView( customView );
        progressIdle = customView.findViewById( R.id.progressIdle );
        progressBar = customView.findViewById( R.id.progressBar );
        progressTxt = customView.findViewById( R.id.progressTxt );
        progressTxtLeft = customView.findViewById( R.id.progressTxtLeft );
        progressTxtRight = customView.findViewById( R.id.progressTxtRight );
        mMaxProg = 0;
        mProg = 0;
        // Detached widgets stay referenced by the final fields, so later calls on them change
        // views that are not on screen.
        if ( bIdle == false ) ((ViewGroup)progressIdle.getParent()).removeView( progressIdle );
        else {
            progressIdle.setVisibility( View.VISIBLE );
            progressIdle.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#004080")));
        }
        if ( bProgress == false ) {
            ((ViewGroup)progressBar.getParent()).removeView( progressBar );
            ((ViewGroup)progressTxt.getParent()).removeView( progressTxt );
        } else {
            progressBar.setVisibility( View.VISIBLE );
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#004080")));
        }
        setCancelable( false );
    }

    private int mMaxProg;
    private int mProg;

    /**
     * Must be called with a non-zero max before setProgress or incProgress, since both divide by
     * it; it also resets the count and blanks both texts.
     */
    public void setMaxProgress( int max ) {
        mMaxProg = max;
        mProg = 0;
        progressTxtLeft.setText( "" );
        progressTxtRight.setText( "" );
        progressBar.setMax( mMaxProg );
    }
    public void setProgress( int curr ) {
        mProg = curr;
        // Int arithmetic truncates: max 200 and curr 50 give "25%" and "50/200", and max 3 with
        // curr 1 gives "33%".
        progressTxtLeft.setText( String.format( "%d%%" , 100 * mProg / mMaxProg ) );
        progressTxtRight.setText( String.format( "%d/%d" , mProg , mMaxProg ) );
        progressBar.setProgress( mProg );
    }
    /**
     * Not clamped: max 10 and a count of 12 show "120%" and "12/10", while the bar itself stops at
     * its maximum.
     */
    public void incProgress( int delta ) {
        mProg += delta;
        progressTxtLeft.setText( String.format( "%d%%" , 100 * mProg / mMaxProg ) );
        progressTxtRight.setText( String.format( "%d/%d" , mProg , mMaxProg ) );
        progressBar.setProgress( mProg );
    }

    @Override
    public AlertDialog create()  {
        // Each dialog gets the rounded background and is excluded from autofill along with its
        // children; requireNonNull throws if the dialog has no window.
        AlertDialog ret =  super.create();
        Objects.requireNonNull(ret.getWindow()).setBackgroundDrawableResource(R.drawable.dialog_shape_round_alert );
        ret.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        return ret;
    }
    /**
     * Set only by show(); a dialog made by create() alone is not recorded, so close() needs an
     * earlier show() on this builder.
     */
    AlertDialog mAlertDialog;
    @Override
    public AlertDialog show() {
        mAlertDialog = super.show();
        return mAlertDialog;
    }
    public void close() {
        mAlertDialog.dismiss();
    }
    @Override
    public PLAlertBuilder setTitle(CharSequence title) {
        // The builder's own title is never set, so the standard title area stays empty and the
        // text lands in the layout's dlgTitle view instead.
        TextView dlgTitle = customView.findViewById( R.id.dlgTitle );
        dlgTitle.setText( title );
        return this;
    }
    @Override
    public PLAlertBuilder setMessage(CharSequence message) {
        TextView dlgMsg = customView.findViewById( R.id.dlgMessageView );
        dlgMsg.setText( message );
        return this;
    }
    @Override
    public PLAlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton( text, listener );
        return this;
    }
    @Override
    public PLAlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton( text, listener );
        return this;
    }
}
