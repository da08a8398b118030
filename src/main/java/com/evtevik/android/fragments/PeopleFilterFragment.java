/*
 * Lets the current user edit their people-search filter: the gender they are looking for, an age
 * range and a distance mode. onCreateView loads the stored filter from the application's current
 * user into radio buttons, a distance spinner and a range seek bar. The widgets' listeners keep
 * the fields min, max and mDistanceSelectedIdx in step. onPause calls saveFilters, which compares
 * those values and the radio choice with the stored filter. Only if something differs does it
 * write them back, save locally and on the server, show a toast and log an analytics event naming
 * the changed values.
 */
package com.evtevik.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.customs.RangeSeekBar;
import com.evtevik.android.data.Age;

import java.util.LinkedHashMap;
import java.util.Map;

public class PeopleFilterFragment extends Fragment {

	Spinner mDistanceSpinner;
	private MyApplication mApplication;
	/**
	 * Spinner position from 0 to 3, turned into a stored code by getDistanceCode.
	 */
	int mDistanceSelectedIdx=0;
	RadioButton mRadioBoy,mRadioGirl;
	/**
	 * Age bounds shown in the bar; they start from the stored filter and the seek bar listener
	 * updates them.
	 */
	int min,max;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get app reference
		mApplication = (MyApplication)getActivity().getApplication();
		final View lRoot = inflater.inflate(R.layout.fragment_peple_filter, container, false);	
		
		mRadioBoy=((RadioButton)lRoot.findViewById(R.id.radioButtonBoy));
		mRadioGirl=((RadioButton)lRoot.findViewById(R.id.radioButtonGirl));
	
		// Needs mApplication and both radio buttons, so it must run after they are assigned above.
		setHomoSwitch();	
		
		setLabelsColor(lRoot);
		
		if(isAdded()){
			mDistanceSpinner = (Spinner)lRoot.findViewById(R.id.spinner);
			
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.distance_items, R.layout.spinner_item_layout);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mDistanceSpinner.setAdapter(adapter);
			
			mDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        	mDistanceSelectedIdx=position;
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {}
		    });

			LinearLayout ageLayout = (LinearLayout)lRoot.findViewById(R.id.layout_age_range);
						
			Age lAge=mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge();
			String lDistance=mApplication.getCurrentUser().getUserDTO().getDefault_filter().getLocation_mode();
			
			// Runs after the spinner has its adapter, because setSelectedDistanceIdx calls
			// setSelection on it.
			setSelectedDistanceIdx(lDistance);
			min=lAge.getMin();
			max=lAge.getMax();
			
			final TextView minAge=(TextView)lRoot.findViewById(R.id.textViewMinAge);
		    final TextView maxAge=(TextView)lRoot.findViewById(R.id.textViewMaxAge);
			
			minAge.setText(String.valueOf(min));
			// Shows max as "60+" at the top of the range, e.g. a stored max of 60.
			SetValidatedAgeOnSeekBar(maxAge);
			
			// setting min and max age here 
			RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(15,60, getActivity(),mApplication.getCurrentUser().isGirl());
		    
		    // Fire event not only when user stops dragging but while dragging, as we set text values here
		    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		        @Override
		        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		        	min=minValue;
		        	max=maxValue;
		        	
		            // handle changed range values
		            minAge.setText(String.valueOf(min));
		            SetValidatedAgeOnSeekBar(maxAge);
		        }
		    });
		    seekBar.setNotifyWhileDragging(true);		  
		    // The bar's range is fixed at 15 to 60, and the stored bounds are placed inside it.
		    seekBar.setSelectedMinValue(min);
		    seekBar.setSelectedMaxValue(max);
		    ageLayout.addView(seekBar);
		}
		
		return lRoot;
	}

	/**
	 * Shows max as a plain number below 60 and as "60+" otherwise, e.g. 45 gives "45" and 60 gives
	 * "60+".
	 */
	private void SetValidatedAgeOnSeekBar(TextView pMaxAge) {
		if(max<60)
			pMaxAge.setText(String.valueOf(max));
		else
			pMaxAge.setText(String.valueOf(60)+ "+");
	}


	private void setLabelsColor(final View pRoot) {
		((TextView)pRoot.findViewById(R.id.textLabelAge)).setTextColor(getResources().getColor(mApplication.getGenderColor()));
		((TextView)pRoot.findViewById(R.id.textLabelDistance)).setTextColor(getResources().getColor(mApplication.getGenderColor()));
		((TextView)pRoot.findViewById(R.id.text_view_gender)).setTextColor(getResources().getColor(mApplication.getGenderColor()));
		
	}
	
	@Override
    public void onDetach() {
        super.onDetach();       
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    saveFilters();
	}
	
	public void saveFilters(){
		
		// Marks the user initialized on every save, even when no filter value changed.
		if(!((MyApplication)(getActivity().getApplication())).getCurrentUser().isInitialized())
		{
			((MyApplication)(getActivity().getApplication())).getCurrentUser().setInitialized(true);
		}
		// Update user filter
		if(mApplication!=null && mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge().getMax()!=max || 
				mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge().getMin()!=min || 
				!mApplication.getCurrentUser().getUserDTO().getDefault_filter().getLocation_mode().equals(getDistanceCode(mDistanceSelectedIdx)) ||
				mApplication.getCurrentUser().getUserDTO().isHomo()!=isHomo()){
			
			// A LinkedHashMap keeps the changed keys in the order checked, which is the order they
			// appear in the event.
			Map<String, String> props = new LinkedHashMap<String, String>();
			
			if(mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge().getMax()!=max){
				props.put("Age Max.", String.valueOf(max));
			}
			
			if(mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge().getMin()!=min){
				props.put("Age Min.",String.valueOf(min));
			}
			
			if(!mApplication.getCurrentUser().getUserDTO().getDefault_filter().getLocation_mode().equals(getDistanceCode(mDistanceSelectedIdx))){
				props.put("Distance", getDistanceCode(mDistanceSelectedIdx));
			}
			
			if(mApplication.getCurrentUser().getUserDTO().isHomo()!=isHomo()){
				props.put("Homosexual", String.valueOf(isHomo()));
			}
			

			
			// All four values are written back even if only one of them changed.
			mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge().setMax(max);
			
			mApplication.getCurrentUser().getUserDTO().setHomo(isHomo());
			
			mApplication.getCurrentUser().getUserDTO().getDefault_filter().getAge().setMin(min);
			mApplication.getCurrentUser().getUserDTO().getDefault_filter().setLocation_mode(getDistanceCode(mDistanceSelectedIdx));
			
			// Saves locally first, then sends the user to the server.
			mApplication.getCurrentUser().save();
			mApplication.getCurrentUser().saveUserOnServer(mApplication);			
			Toast.makeText(mApplication, mApplication.getString(R.string.view_people_toast_filter_saved), Toast.LENGTH_SHORT).show();			
			mApplication.addMixpanelEvent("People Filters Changed", props);
			
			mApplication.setOnboardingSuperProperty(false);
		}
	}
	
	/**
	 * Turns a spinner position into a stored code: 0 gives "country", 1 "distmax", 2 "distmid", 3
	 * "distmin", and any other position gives "unlimited". A stored "unlimited" loads as index 0
	 * and comes back as "country", so saveFilters sees a change and saves.
	 */
	static String getDistanceCode(int position)
	{
		String res="unlimited";
		switch (position) {
		case 0:
			res="country";
			break;
		case 1:
			res="distmax";
			break;
		case 2:
			res="distmid";
			break;
		case 3:
			res="distmin";
			break;

		default:
			break;
		}
		return res;
	}
	
	/**
	 * If the code is none of these, mDistanceSelectedIdx keeps its current value, which is 0
	 * before any selection.
	 */
	private void setSelectedDistanceIdx(String pDistanceFilter) {		
		if(pDistanceFilter.equals("unlimited"))
			mDistanceSelectedIdx=0;
		else if(pDistanceFilter.equals("country"))
			mDistanceSelectedIdx=0;
		else if(pDistanceFilter.equals("distmax"))
			mDistanceSelectedIdx=1;
		else if(pDistanceFilter.equals("distmid"))
			mDistanceSelectedIdx=2;
		else if(pDistanceFilter.equals("distmin"))
			mDistanceSelectedIdx=3;
		mDistanceSpinner.setSelection(mDistanceSelectedIdx);
	}
	
	/**
	 * True when the checked radio matches the user's own gender: a girl with Girl checked, or a
	 * boy with Boy checked. If the user is neither girl nor boy, it is false.
	 */
	private boolean isHomo()
	{
		boolean result=false;
		if((mApplication.getCurrentUser().isGirl() && mRadioGirl.isChecked()) || (mApplication.getCurrentUser().isBoy() && mRadioBoy.isChecked()))
		{
			result=true;
		}
		return result;
	}
	
	/**
	 * The inverse of isHomo, so the radio shows the gender being sought. For example, a boy who is
	 * not homo gets Girl checked, and isHomo() then returns false, matching the stored value. Any
	 * other case, including a user who is neither girl nor boy, checks Boy.
	 */
	private void  setHomoSwitch()
	{
		if((mApplication.getCurrentUser().isGirl() && mApplication.getCurrentUser().getUserDTO().isHomo()) || (mApplication.getCurrentUser().isBoy() && !mApplication.getCurrentUser().getUserDTO().isHomo()))
		{
			mRadioGirl.setChecked(true);
		}
		else
		{
			mRadioBoy.setChecked(true);
		}
	}
}
