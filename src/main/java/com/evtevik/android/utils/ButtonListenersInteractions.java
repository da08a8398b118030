/*
 * Wires the wink and favorite buttons of a shown user's profile to the API. Each click records a
 * "Profile Interaction" event with the application, disables the clicked view, and shows the
 * loading animation when the host is a MainActivity. It then sends an ApiRequest whose callback,
 * on a non-null response, swaps the ImageButton's image, hides the animation and shows a custom
 * toast. The favorite button toggles: isUserFavorite checks the application's shared favorites
 * list to choose "add" or "rm", and the callbacks update that list so the next click picks the
 * other action.
 */
package com.evtevik.android.utils;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Fav;
import com.evtevik.android.data.Favorites;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.fragments.InteractionsFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class ButtonListenersInteractions {

	FragmentActivity mActivity;
	UserDTO mUser2Show;
	MyApplication mApplication;

	public ButtonListenersInteractions(FragmentActivity pActivity, UserDTO pUser2Show) {

		mActivity = pActivity;
		mUser2Show = pUser2Show;
		mApplication = (MyApplication) mActivity.getApplicationContext();
	}

	public OnClickListener winkButtonClick = new OnClickListener() {

		@Override
		public void onClick(final View pView) {

			Map<String, String> props = new LinkedHashMap<String, String>();
			props.put("Action", "Send Wink");
			mApplication.addMixpanelEvent("Profile Interaction", props);

			if (mActivity instanceof MainActivity)
				((MainActivity) mActivity).showLoadingAnimation(true);

			// Disabling the button stops repeat taps while the request runs.
			pView.setEnabled(false);

			new ApiRequest(mActivity, InteractionsFragment.MODEL_WINK, "add").setStringProperty("user_id", mUser2Show.get_id()).setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception pE, JsonObject pData) {
					// A null pData only hides the loading animation; the icon stays unchanged.
					if (pData != null) {
						((ImageButton) pView).setImageResource(R.drawable.profile_wink_filled);

						LayoutInflater inflater = mActivity.getLayoutInflater();
						View view = inflater.inflate(R.layout.toast_wink, (ViewGroup) mActivity.findViewById(R.id.rootLayout));
						ShowCustomToast(view);

						if (mActivity instanceof MainActivity)
							((MainActivity) mActivity).showLoadingAnimation(false);
					} else if (mActivity instanceof MainActivity) {
						((MainActivity) mActivity).showLoadingAnimation(false);
					}
				}
			}).send();
		}
	};

	public OnClickListener favButtonClick = new OnClickListener() {

		@Override
		public void onClick(final View pView) {

			if (mActivity instanceof MainActivity)
				((MainActivity) mActivity).showLoadingAnimation(true);

			pView.setEnabled(false);

			// Whether to add or remove is decided from the local favorites list at click time, not
			// by asking the server.
			if (!(isUserFavorite())) {

				Map<String, String> props = new LinkedHashMap<String, String>();
				props.put("Action", "Add to Fav");
				mApplication.addMixpanelEvent("Profile Interaction", props);

				new ApiRequest(mActivity, InteractionsFragment.MODEL_FAV, "add")
				.setStringProperty("user_id",mUser2Show.get_id())
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception pE, JsonObject pData) {

						// The button is re-enabled and the loading animation hidden whether or not
						// the response carries data.
						if (pData != null) {
							Gson gson = new Gson();
							try {
								Favorites favoritesPeople = gson.fromJson(pData, Favorites.class);
								// The response is parsed as Favorites, and its first Fav is
								// appended to the shared list, which makes isUserFavorite true on
								// the next click. An empty or unparsable response throws and is
								// caught and logged, leaving the icon unchanged, yet the button is
								// still re-enabled and the "added" toast still shown.
								mApplication.getFavs().add(favoritesPeople.getFav().get(0));

								// change fav icon to filled
								((ImageButton) pView).setImageResource(R.drawable.profile_fav_filled);

							} catch (Exception ex) {
								Log.e("elimidate","Problem parsing favorites: " + ex.getMessage());
							}


							pView.setEnabled(true);

							if (mActivity instanceof MainActivity)
								((MainActivity) mActivity).showLoadingAnimation(false);

							LayoutInflater inflater = mActivity.getLayoutInflater();
							View view = inflater.inflate(R.layout.toast_fav_add, (ViewGroup) mActivity.findViewById(R.id.rootLayout));
							ShowCustomToast(view);

						} else {
							pView.setEnabled(true);
							if (mActivity instanceof MainActivity)
								((MainActivity) mActivity).showLoadingAnimation(false);
						}
					}
				}).send();
			} else {

				Map<String, String> props = new LinkedHashMap<String, String>();

				props.put("Action", "Remove from Fav");
				mApplication.addMixpanelEvent("Profile Interaction", props);

				new ApiRequest(mActivity, InteractionsFragment.MODEL_FAV, "rm")
				.setStringProperty("user_id",mUser2Show.get_id())
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception pE, JsonObject pData) {

						if (pData != null) {
							try {
								// getFavByUserId finds this user's entry, so removing it makes
								// isUserFavorite false on the next click and the button offers add
								// again.
								mApplication.getFavs().remove(getFavByUserId(mUser2Show.get_id()));

								// change fav icon to empty
								((ImageButton) pView).setImageResource(R.drawable.profile_fav);
							} catch (Exception ex) {
								Log.e("elimidate","Problem parsing favorites: " + ex.getMessage());
							}
							pView.setEnabled(true);

							if (mActivity instanceof MainActivity)
								((MainActivity) mActivity).showLoadingAnimation(false);

							LayoutInflater inflater = mActivity.getLayoutInflater();
							View view = inflater.inflate(R.layout.toast_fav_rm, (ViewGroup) mActivity.findViewById(R.id.rootLayout));
							ShowCustomToast(view);
						} else {
							pView.setEnabled(true);
							if (mActivity instanceof MainActivity)
								((MainActivity) mActivity).showLoadingAnimation(false);
						}
					}
				}).send();
			}
		}
	};

	private void ShowCustomToast(View pView) {

		// The toast shows the given inflated view, centred vertically for the short duration,
		// instead of a plain text message.
		Toast toast = new Toast(mActivity);

		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(pView);
		toast.show();
	}

	// check if user is in favorites
	public boolean isUserFavorite() {
		// Linear scan that stops at the first Fav whose user id equals the shown user's id; an
		// empty list gives false.
		boolean isFavorite = false;
		
		for (Fav f : mApplication.getFavs()) {

			if (f.getUser_id().equals(mUser2Show.get_id())) {
				isFavorite = true;
				break;
			}
		}

		return isFavorite;
	}

	/**
	 * Returns the first Fav with a matching user id, or null when none matches.
	 */
	Fav getFavByUserId(String id) {
		Fav lTmpFav = null;
		for (Fav f : mApplication.getFavs()) {

			if (f.getUser_id().equals(id)) {
				lTmpFav = f;
				break;
			}
		}
		return lTmpFav;
	}
}
