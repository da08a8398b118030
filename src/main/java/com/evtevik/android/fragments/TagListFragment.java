/*
 * Lets the user add, edit and swipe-delete their profile tags, working directly on the static
 * ProfileFragment.mUserTagList that populateList binds to the list view. Tapping a row loads it
 * into the text field, and adding then replaces that row in place; otherwise the text is appended.
 * The edit index mEditedTagPosition is shared by the tap handler, the add path and the swipe
 * callbacks, which shift it so it keeps pointing at the same tag. When the view is destroyed,
 * ProfileFragment.instance.setTags is called so the profile reflects the edited list.
 */
package com.evtevik.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.ProfileActivity;
import com.evtevik.android.R;
import com.evtevik.android.adapters.TagListAdapter;
import com.evtevik.android.customs.SwipeDismissList;

import java.util.ArrayList;
import java.util.List;

public class TagListFragment extends Fragment {

	FragmentActivity mActivity;
	MyApplication app;
	ListView mListView;
	EditText mEditTextNewTag;
	TextView mTextCounter;
	TextView mTextViewNoTags;
	TagListAdapter mAdapter;
	List<String> items;
	Button mAddButton;
	/**
	 * Index of the tag being edited in the list, or -1 when the field holds a new tag.
	 */
	int mEditedTagPosition = -1;
	private SwipeDismissList mSwipeList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		app = (MyApplication) mActivity.getApplication();
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Picks the girl-styled button and empty-state image further down; a missing current user
		// keeps the default style.
		boolean isGirl = false;
		if (app.getCurrentUser() != null) {
			if (app.getCurrentUser().isGirl())
				isGirl = true;
		}

		if (mActivity == null)
			mActivity = getActivity();

		View rootView = inflater.inflate(R.layout.fragment_tag_list, container, false);

		app.addMixpanelEvent("View My Profile Edit Tags", null);

		mListView = (ListView) rootView.findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Load the tapped tag into the editor; it replaces the original when added
				mEditedTagPosition = position;
				mEditTextNewTag.setText(items.get(position));
				((TagListAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
				if (!mEditTextNewTag.hasFocus())
					mEditTextNewTag.requestFocus();
			}
		});
		AddSwipeDismissWithUndo();

		mTextCounter = (TextView) rootView.findViewById(R.id.textViewCounter);
		mTextViewNoTags = (TextView) rootView.findViewById(R.id.textViewNoTags);
		mEditTextNewTag = (EditText) rootView.findViewById(R.id.editTextEnterTag);
		// Gaining focus simulates a tap on the field, and losing focus hides the keyboard and
		// re-enables the button so it can be used again to focus the field.
		mEditTextNewTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					long eventtime = SystemClock.uptimeMillis();

					// A synthetic down/up pair at (0,0) makes the field react as if tapped when
					// focus arrives from code, such as requestFocus from the add button.
					MotionEvent motionEvent = MotionEvent.obtain(eventtime, eventtime, MotionEvent.ACTION_DOWN, 0, 0, 0);
					v.dispatchTouchEvent(motionEvent);

					motionEvent = MotionEvent.obtain(eventtime, eventtime, MotionEvent.ACTION_UP, 0, 0, 0);
					v.dispatchTouchEvent(motionEvent);
					setButtonEnabled(mEditTextNewTag.getText());
				} else {
					InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mAddButton.setEnabled(true);
				}
			}
		});
		mEditTextNewTag.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Shows how many of 20 characters remain, e.g. "hello" shows 15; longer text goes
				// negative, as the count is not clamped.
				mTextCounter.setText(String.valueOf(20 - s.length()));
				// Only adjusts the button while focused, so clearing the text after an add does
				// not leave the button disabled.
				if (mEditTextNewTag.hasFocus())
					setButtonEnabled(s);

			}
		});
		mEditTextNewTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Parsed as (event present and Enter) or Done, so the Done action adds even with a
				// null event; returning false leaves the default editor handling in place.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
					addTagToTheList();
				}
				return false;
			}
		});
		mAddButton = (Button) rootView.findViewById(R.id.button);
		if (isGirl) {
			mAddButton.setBackgroundResource(R.drawable.button_selector_girl);
			mTextViewNoTags.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.game_final_sad_girl, 0, 0);
		}

		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The first click focuses the field and a second click adds, so the button doubles
				// as an entry point into editing.
				if (!mEditTextNewTag.hasFocus())
					mEditTextNewTag.requestFocus();
				else
					addTagToTheList();
			}
		});

		populateList();

		return rootView;
	}

	private void addTagToTheList() {
		// Whitespace-only input is ignored, but the stored tag keeps any surrounding spaces since
		// only the check trims.
		if (mEditTextNewTag.getText().toString().trim().length() > 0) {
			if (ProfileFragment.mUserTagList == null)
				ProfileFragment.mUserTagList = new ArrayList<String>();

			if (mEditedTagPosition > -1) {
				// items refers to the same list as mUserTagList after populateList, so removing
				// then inserting at the same index replaces the tag in place, e.g. editing index 2
				// leaves the new text at index 2.
				items.remove(mEditedTagPosition);
				ProfileFragment.mUserTagList.add(mEditedTagPosition, mEditTextNewTag.getText().toString());
				mEditedTagPosition = -1;
			} else {
				ProfileFragment.mUserTagList.add(mEditTextNewTag.getText().toString());
			}

			populateList();

			// Focus is cleared before the text is emptied, so the text watcher sees no focus and
			// does not disable the button; the counter resets to 20.
			mEditTextNewTag.clearFocus();
			mEditTextNewTag.setText("");
		}
	}

	private void setButtonEnabled(Editable s) {
		if (s.length() < 1)
			mAddButton.setEnabled(false);
		else
			mAddButton.setEnabled(true);
	}

	void populateList() {
		// The adapter is rebuilt over the shared list on every call; with no tags the old adapter
		// stays and only the empty-state text is shown.
		items = ProfileFragment.mUserTagList;
		if (items != null && items.size() > 0) {
			mListView.setAdapter(null);
			mAdapter = new TagListAdapter(mActivity, R.layout.cell_tag, items);
			mListView.setAdapter(mAdapter);
			mTextViewNoTags.setVisibility(View.INVISIBLE);
		} else
			mTextViewNoTags.setVisibility(View.VISIBLE);
	}

	public void onDetach() {
		super.onDetach();
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Hands the edited tags back to the profile screen and restores the hamburger icon that
		// onResume switched to an arrow.
		if (ProfileFragment.instance != null) {
			ProfileFragment.instance.setTags();
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).setHamburgerToArrow(false);
			} else if (mActivity instanceof ProfileActivity) {
				((ProfileActivity) mActivity).setHamburgerToArrow(false);
			}

		}
	}

	public void onResume() {
		super.onResume();

		mActivity.setTitle(mActivity.getString(R.string.view_my_profile_edit_tags_title));
		if (mActivity instanceof MainActivity) {
			mActivity.getActionBar().setHomeButtonEnabled(true);
			mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
			((MainActivity) mActivity).setHamburgerToArrow(true);
		} else if (mActivity instanceof ProfileActivity) {
			((ProfileActivity) mActivity).setHamburgerToArrow(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the host activity's menu items so this screen shows none; Home is still handled
		// below.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// Home pops this fragment off the back stack immediately, which leads on to
			// onDestroyView and the tag sync.
			mActivity.getSupportFragmentManager().popBackStackImmediate();
			return true;
		}

		return false;
	}

	private void AddSwipeDismissWithUndo() {
		mSwipeList = new SwipeDismissList(mListView, new SwipeDismissList.OnDismissCallback() {
			@Override
			public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {
				// Partial Delete
				final String item = mAdapter.getItem(position);
				mAdapter.remove(item);
				// The tag being edited moves up, or is gone and the edit adds a new tag
				if (position < mEditedTagPosition)
					mEditedTagPosition--;
				else if (position == mEditedTagPosition)
					mEditedTagPosition = -1;
				return new SwipeDismissList.Undoable() {
					@Override
					public String getTitle() {
						return "" + item + " deleted";
					}

					@Override
					public void undo() {
						mAdapter.insert(item, position);
						// Re-inserting at or before the edited tag shifts it down again, e.g.
						// editing 3, swiping 1 makes it 2, and undo at 1 restores 3.
						if (position <= mEditedTagPosition)
							mEditedTagPosition++;
					}

					@Override
					public void discard() {
						Log.w("DISCARD", "item " + item + " now finally discarded");
					}
				};
			}
		});
		// The undo prompt hides after 3000 ms.
		mSwipeList.setAutoHideDelay(3000);
	}
}
