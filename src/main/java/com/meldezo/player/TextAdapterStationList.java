/*
 * List adapter that shows station call signs, one text cell per entry. The constructor copies the
 * given list into an array, and getCount, getItem and getView read that array by position.
 */
package com.meldezo.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class TextAdapterStationList extends BaseAdapter {  
	private Context mContext;  
	public String[] mStationItem;
	/**
	 * Write index during construction; afterwards it equals the number of stations copied.
	 */
	public int stringPos = 0;

	/** 
	 * Constructor
	 */  
	public TextAdapterStationList(Context c, ArrayList<String> stationList) {  
		int size = stationList.size();
		Iterator<String> itr = stationList.iterator(); 

		mStationItem = new String[size];

		while (itr.hasNext()) {
			mStationItem[stringPos] = itr.next();

			stringPos++;
		}

		mContext = c;  
	}

	public int getCount() {  
		return mStationItem.length;  
	}

	public Object getItem(int position) {  
		return mStationItem[position];  
	}

	public long getItemId(int position) {  
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;  
	}

	// inflate a new cell view for each item referenced by the Adapter  
	public View getView(final int position, View convertView, ViewGroup parent) {  
		// A new cell is inflated on each call instead of reusing convertView, and its text is set
		// from the array entry at position.
		LayoutInflater m_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = m_inflater.inflate(R.layout.station_list_cell, null);

		String theStationCallsign = mStationItem[position];

		TextView stationCallSign = (TextView)v.findViewById(R.id.station_list_callsign);
		stationCallSign.setText(theStationCallsign);

		return v;  
	} 
}
