/*
 * Shows a dialog holding a progress bar that starts at zero with a maximum of 245, and that the
 * user cannot dismiss.
 */
package com.midano.lib;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.midano.plock6.R;

public class PLProgress extends DialogFragment {

    public interface UserNameListener {
        void onFinishUserDialog(String userName);
    }
    /**
     * Set only in onCreateView, so it is null until the dialog's view has been created.
     */
    private ProgressBar mProgressBar;

    public PLProgress(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_plprogress,container);
        mProgressBar = v.findViewById(R.id.idleprogressBar);
        // Default Progress Is Zero
        mProgressBar.setProgress(0);
        // Maximum Progress Is 245
        mProgressBar.setMax(245);
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(false);
        // With both flags off, neither an outside touch nor the back key closes the dialog, so it
        // stays open until code dismisses it.
        getDialog().setCancelable(false);
        return v;
    }
}
