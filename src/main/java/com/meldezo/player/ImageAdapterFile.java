/*
 * Builds list rows for played files from ^-separated strings holding title, artist, image source
 * and an optional UTC play time. Rows alternate dark and light grey backgrounds, and the row whose
 * position equals ActivityPlayer.odFilePlaying shows the on-air image instead of its own. Long
 * titles and artists are cut to a length taken from resources, and the play time is shown relative
 * to now.
 */
package com.meldezo.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class ImageAdapterFile extends BaseAdapter {
	public String[] mFileItem;
	private Context mContext;
	private Picasso mPicasso;
	public int stringPos = 0;

	public ImageAdapterFile(Context c, ArrayList<String> imageList) {
		Iterator<String> strIter = imageList.iterator();
		// A snapshot of the list, so later changes to the caller's list are not seen by this
		// adapter.
		mFileItem = new String[imageList.size()];

		while (strIter.hasNext()) {
			mFileItem[stringPos] = strIter.next();
			stringPos++;
		}
		
		mContext = c;
		mPicasso = new Picasso.Builder(mContext).build();
	}

	public int getCount() {
		return mFileItem.length;
	}

	public Object getItem(int position) {
		return mFileItem[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String[] theTokens = mFileItem[position].split("\\^");

		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		v = mInflater.inflate(R.layout.file_cell, null);
		
		// Odd positions get dark grey and even ones light grey, so rows 0, 1 and 2 are light, dark
		// and light.
		if (position % 2 == 1) 
			v.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
		else 
			v.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));

		try {
			// ======Loading image with picasso====
			ImageView imageView = (ImageView) v.findViewById(R.id.image);
			
			// set the current file image with on air icon
			if (ActivityPlayer.odFilePlaying == position) {
				mPicasso.load(R.drawable.on_air).into(imageView);
			}
			else {
				// Loads the third field as the image source through this adapter's own Picasso
				// instance.
				mPicasso.load(theTokens[2]).into(imageView);
			}
			
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		try {
			// ========Loading title==========
			TextView title = (TextView) v.findViewById(R.id.title);

			// Cuts to the first N characters, where N is the length_title_artist_playlist integer
			// resource; shorter titles are shown whole.
			if (theTokens[0].length() > mContext.getResources().getInteger(R.integer.length_title_artist_playlist))
				title.setText(theTokens[0].substring(0, mContext.getResources().getInteger(R.integer.length_title_artist_playlist)));
			else
				title.setText(theTokens[0]);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		try {
			// ========Loading artist==========
			TextView artist = (TextView) v.findViewById(R.id.artist);

			if (theTokens[1].length() > mContext.getResources().getInteger(R.integer.length_title_artist_playlist))
				artist.setText(theTokens[1].substring(0, mContext.getResources().getInteger(R.integer.length_title_artist_playlist)));
			else
				artist.setText(theTokens[1]);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		try {
			// =======played time==========
			String thePlayedTime = theTokens[3];

			// An empty play time leaves the text view at its layout default.
			if (thePlayedTime.length() > 0) {
				TextView playedTime = (TextView) v.findViewById(R.id.played_time);

				// ================getting relative date and time formatted========
				Long nowMillis = System.currentTimeMillis();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				formatter.setLenient(false);
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date playedDate;
				try {
					// Strict parsing in UTC; text not matching the pattern throws and is caught
					// below, leaving the view unchanged.
					playedDate = formatter.parse(thePlayedTime);
					long playedMillis = playedDate.getTime();
					long timeDiff = nowMillis - playedMillis;

					// Minutes within the hour and whole hours elapsed: a 5,400,000 ms gap gives hr
					// 1, min 30 and the text "1 hr 30 min ago", while exactly two hours gives "2
					// hr ago".
					int min    = (int) ((timeDiff / (1000*60)) % 60);
					int hr   = (int) (timeDiff / (1000*60*60));

					String theMin = String.format("%01d", min);
					String theHr = String.format("%01d", hr);

					String theString = "";

					if (hr > 0)
						theString = theString + theHr + " hr ";
					if (min > 0)
						theString = theString + theMin + " min ";

					// Under one minute, or a play time in the future, leaves both values at zero
					// or below, so the text is "Now".
					if (hr <= 0 && min <= 0)
						theString = theString + "Now";
					else
						theString = theString + "ago";

					playedTime.setText(theString);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return v;
	}

}
