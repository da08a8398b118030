/*
 * Shows one page of the intro tutorial, picking its image, HTML-formatted title and body from the
 * page index passed in the arguments. The continue button sends a local "switchToLogin" broadcast
 * for whichever receiver listens for it.
 */
package com.evtevik.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.R;

public class TutorialFragment extends Fragment {
	View mRootView;
	int mPageNr = 0;
	TextView mTitle;
	TextView mBottomLine;
	Button mContinueButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments must be set before the fragment is created; the page index under "object" is
		// expected to be 0 to 3.
		mPageNr = args.getInt("object");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
		mTitle = (TextView) mRootView.findViewById(R.id.textViewTitle);
		ImageView imageView = (ImageView) mRootView.findViewById(R.id.imageView);
		mBottomLine = (TextView) mRootView.findViewById(R.id.textViewBottom);
		mContinueButton = (Button) mRootView.findViewById(R.id.buttonGotToLogin);
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A local broadcast keeps the page free of any link to its host, which decides how
				// to switch to login.
				Intent intent = new Intent("switchToLogin");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		});

		// Html.fromHtml renders markup held in the string resources; an index outside 0 to 3
		// leaves the layout's own defaults.
		switch (mPageNr) {
		case 0:
			imageView.setImageResource(R.drawable.step1);
			mTitle.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step1_title)));
			mBottomLine.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step1_body)));
			break;

		case 1:
			imageView.setImageResource(R.drawable.step2);
			mTitle.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step2_title)));
			mBottomLine.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step2_body)));
			break;

		case 2:
			imageView.setImageResource(R.drawable.step3);
			mTitle.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step3_title)));
			mBottomLine.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step3_body)));
			break;

		case 3:
			imageView.setImageResource(R.drawable.step4);
			mTitle.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step4_title)));
			mBottomLine.setText(Html.fromHtml(getResources().getString(R.string.view_tutorial_step4_body)));
			// The fourth page is the only case that makes the continue button visible, so the way
			// to login appears once the tutorial ends.
			mContinueButton.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

		return mRootView;
	}

}
