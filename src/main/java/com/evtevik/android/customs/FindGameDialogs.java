/*
 * Builds two full-screen, untitled, back-cancelable dialogs over a FragmentActivity. One says
 * there are no free slots and has a single button that opens the all-games fragment. The other is
 * a menu to open the people filter, invite friends or close. Both methods store their dialog in
 * the shared field, and the click listeners read that field when clicked, so they dismiss the
 * dialog this instance showed last. Both cast the activity to MainActivity, so callers must pass
 * one.
 */
package com.evtevik.android.customs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.dialog_fragments.PeopleFilterFragmentDialog;
import com.evtevik.android.fragments.AllGamesFragment;

public class FindGameDialogs {
	
	/**
	 * Dialog most recently built by either method; the anonymous listeners dismiss through this
	 * field rather than a local copy.
	 */
	Dialog dialog;

	/**
	 * Reuses the tutorial layout and repurposes it: the cancel button is removed, the action
	 * button becomes a red "my games" button, and the texts and icon are swapped for the no-slots
	 * message. The application's current user must be non-null, since the icon choice calls
	 * isBoy() on it.
	 */
	public void ShowNoSlotsDialog(final FragmentActivity pActivity) {


		dialog = new Dialog(pActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_game_prop_tutorial);
		// MATCH_PARENT in both directions stretches the window over the whole screen, with the
		// colour resource as its backdrop.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(pActivity.getResources().getColor(R.color.dialog_background)));
		dialog.setCancelable(true);

		Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
		// GONE takes the button out of the layout, so only the action button and the back key
		// close this dialog.
		btnCancel.setVisibility(View.GONE);

		Button btnAction = (Button) dialog.findViewById(R.id.button_action);
		btnAction.setBackgroundResource(R.drawable.button_selector_reject_red);
		btnAction.setText(R.string.view_game_proposition_pop_up_button_my_games);

		btnAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The fragment receives tab_index 1 through its arguments, which are set before
				// switchFragment so they are in place when the fragment starts.
				AllGamesFragment agf = new AllGamesFragment();
				final Bundle  bdl = new Bundle();
				bdl.putInt("tab_index", 1);
				agf.setArguments(bdl);
				((MainActivity)pActivity).switchFragment(agf, AllGamesFragment.FRAG_TAG);
				// The dialog is dismissed only after the fragment switch has been requested.
				dialog.dismiss();
			}
		});

		TextView lTextQuestion = (TextView) dialog.findViewById(R.id.text_question);
		TextView lTextDecription = (TextView) dialog.findViewById(R.id.text_description);

		lTextQuestion.setText(R.string.view_game_proposition_pop_up_no_slots_title);
		lTextDecription.setText(R.string.view_game_proposition_pop_up_no_slots_body);

		ImageView imageIcon = (ImageView) dialog.findViewById(R.id.image_icon);

		// Picks the boy or girl artwork from the isBoy flag on getCurrentUser().
		if(((MyApplication)pActivity.getApplication()).getCurrentUser().isBoy())
		{
			imageIcon.setImageResource(R.drawable.game_proposition_no_free_slots_boy);
		}
		else
		{
			imageIcon.setImageResource(R.drawable.game_proposition_no_free_slots_girl);
		}

		dialog.show();
	}
	
	public void showMenuDialog(FragmentActivity pActivity) {

		// Final copy of the activity so the anonymous listeners below can capture it.
		final FragmentActivity localActivity = pActivity;
		
		dialog = new Dialog(pActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_find_games_menu);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(pActivity.getResources().getColor(R.color.dialog_background)));
		dialog.setCancelable(true);

		Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnFilters = (Button) dialog.findViewById(R.id.button_filter);
		btnFilters.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				FragmentManager fm = localActivity.getSupportFragmentManager();

				PeopleFilterFragmentDialog fil = new PeopleFilterFragmentDialog();
				// The filter dialog is shown through the activity's fragment manager under its own
				// tag before the menu is dismissed, so the filter stays up on its own.
				fil.show(fm, "fragment_people_filter");
				dialog.dismiss();
			}
		});
		
		Button btnInvite = (Button) dialog.findViewById(R.id.button_invite_friends);
		btnInvite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				((MainActivity)localActivity).inviteFriends("Game Proposition");
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
