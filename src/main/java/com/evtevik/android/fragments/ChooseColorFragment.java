/*
 * Shows a grid of 16 colour dots, four per row. Tapping a dot stores its value as the current
 * user's favourite colour, pops this fragment off the back stack and logs an analytics event. The
 * action bar's up arrow also pops the back stack. Rows are horizontal LinearLayouts built by
 * createLayout and stacked in the host layout, with an empty row above and below the grid.
 */
package com.evtevik.android.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtevik.android.BaseActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment that lets the user pick a profile color
 */
public class ChooseColorFragment extends Fragment {
    LinearLayout mHostLayout;
    private BaseActivity mActivity;
    /**
     * Colours are 24-bit RGB values without alpha. Alpha is added only when a dot is tinted, and
     * the bare value is what gets saved.
     */
    List<Integer> mColorList = Arrays.asList(
            0xD61F1F, 0xB44D03,
            0xF86D18, 0xF6AF06,
            0xAED10C, 0x6BBA05,
            0x1D803B, 0x07C27D,
            0x49CEEA, 0x2B90F6,
            0x000064CA, 0x001A37A3,
            0x0060368C, 0x009B56D0,
            0x00D069E3, 0x00B2257F);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title and up arrow come back when returning to this screen.
        mActivity.setTitle(mActivity.getString(R.string.view_my_profile_edit_color_title));
        mActivity.getActionBar().setHomeButtonEnabled(true);
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.setHamburgerToArrow(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops immediately, returning to the previous fragment; no other item is handled.
                mActivity.getSupportFragmentManager().popBackStackImmediate();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (mActivity == null) {
            mActivity = (BaseActivity) getActivity();
        }
        View rootView = inflater.inflate(R.layout.fragment_color_chooser, container, false);

        mHostLayout = (LinearLayout) rootView.findViewById(R.id.host_layout);

        int i = 0;


        LinearLayout lCurrentLayout = null;

        // Every row, including the empty top and bottom ones, has layout weight 2, so the host's
        // free space is shared evenly among the rows.
        LinearLayout lTopLayout = createLayout();
        mHostLayout.addView(lTopLayout);


        for (final Integer lColor : mColorList) {
            //every four colors create a new line
            if (i == 0 || i % 4 == 0) {
                lCurrentLayout = createLayout();
                mHostLayout.addView(lCurrentLayout);
            }

            final ImageView lCurrentColorImage = new ImageView(mActivity);
            lCurrentColorImage.setImageResource(R.drawable.ico_dot_big);
            // Adding 0xff000000 gives the RGB value full alpha, e.g. 0x2B90F6 becomes 0xFF2B90F6;
            // SRC_ATOP tints only the dot's opaque pixels.
            lCurrentColorImage.setColorFilter(0xff000000 + lColor, PorterDuff.Mode.SRC_ATOP);
            // The tag carries the raw colour to the click handler, which reads it back for both
            // saving and logging.
            lCurrentColorImage.setTag(lColor);
            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LLParams.weight = 1;
            lCurrentColorImage.setLayoutParams(LLParams);

            lCurrentColorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {

                    ((MyApplication) mActivity.getApplication()).getCurrentUser().getUserDTO().setFavcolor((Integer) lCurrentColorImage.getTag());
                    // The fragment is popped before logging. The event records the tag as
                    // lowercase hex without leading zeros, e.g. 0x2B90F6 is logged as "2b90f6".
                    mActivity.getSupportFragmentManager().popBackStackImmediate();

                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Color", Integer.toHexString((Integer) lCurrentColorImage.getTag()));
                    ((MyApplication) mActivity.getApplication()).addMixpanelEvent("Profile Color Selected", props);

                }
            });

            if (lCurrentLayout != null)
                lCurrentLayout.addView(lCurrentColorImage);

            i++;

        }

        LinearLayout lBottomLayout = createLayout();
        mHostLayout.addView(lBottomLayout);

        return rootView;
    }

    /**
     * Creates one centred horizontal row that is full width, wraps its height and has weight 2.
     */
    public LinearLayout createLayout() {
        LinearLayout result = new LinearLayout(mActivity);
        result.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LLParams.weight = 2;
        result.setLayoutParams(LLParams);
        result.setGravity(Gravity.CENTER);

        return result;
    }
}
