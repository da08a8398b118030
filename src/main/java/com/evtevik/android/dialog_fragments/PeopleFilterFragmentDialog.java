/*
 * Shows a title-less dialog that hosts a PeopleFilterFragment as a child fragment, with a close
 * button whose background depends on the current user's gender. Everything is built in
 * onCreateView. The dialog closes through that button or automatically whenever it pauses.
 */
package com.evtevik.android.dialog_fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.fragments.PeopleFilterFragment;

public class PeopleFilterFragmentDialog extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_people_filter, container);

        // The feature is requested here because a window feature must be set before the dialog's
        // content is installed, and DialogFragment installs the returned view only after
        // onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button lCloseButton = (Button) view.findViewById(R.id.buttonClose);
        lCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeopleFilterFragmentDialog.this.dismiss();
            }
        });

        if(((MyApplication) getActivity().getApplication()).getCurrentUser().isBoy()){
            lCloseButton.setBackgroundResource(R.drawable.button_selector_boy);
        }

        PeopleFilterFragment lFilterFragment = new PeopleFilterFragment();
        // The child fragment manager ties the filter fragment's lifecycle to this dialog, and
        // replace swaps out anything already in the frame.
        getChildFragmentManager().beginTransaction().replace(R.id.fragmentFrame , lFilterFragment).commit();

        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog never outlives the screen going to the background.
        dismiss();
    }
}
