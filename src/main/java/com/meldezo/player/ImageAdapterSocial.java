/*
 * Builds list rows for social posts from ^-separated strings: an image source, a title, a
 * description that may itself contain ^, a date-time text and one final field that is not shown.
 * The image loads through Picasso, the title is trimmed and the description is rendered as HTML.
 */
package com.meldezo.player;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ImageAdapterSocial extends BaseAdapter {
	public String[] mSocialItem;
	private Context mContext;
	private Picasso mPicasso;
	public int stringPos = 0;

	public ImageAdapterSocial(Context c, ArrayList<String> imageList) {
		Iterator<String> strIter = imageList.iterator();
		mSocialItem = new String[imageList.size()];

		while (strIter.hasNext()) {
			mSocialItem[stringPos] = strIter.next();
			stringPos++;
		}
		
		mContext = c;
		// Own Picasso instance built from the context and shared by every row of this adapter.
		mPicasso = new Picasso.Builder(mContext).build();
	}

	public int getCount() {
		return mSocialItem.length;
	}

	public Object getItem(int position) {
		return mSocialItem[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String theTokens[] = mSocialItem[position].split("\\^");

		// ===========Social tokens=============
		String theImage = theTokens[0];
		String theTitle = theTokens[1].trim();
		// Rejoins every field between the title and the last two, so "img^T^a^b^when^x" gives
		// description "a^b" and date "when". With exactly four fields the description is empty,
		// and fewer than four throw because no try block guards this method.
		String theDescription = TextUtils.join("^", Arrays.copyOfRange(theTokens, 2, theTokens.length - 2));
		String theDateTime = theTokens[theTokens.length - 2];
		
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.social_cell, null);

		// ======Loading image with picasso====
        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        mPicasso.load(theImage).into(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		// ========Loading title==========
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(theTitle);

		// ========Loading description==========
		TextView description = (TextView) v.findViewById(R.id.description);
		description.setText(Html.fromHtml(theDescription));

		// =======created time==========
		TextView dateTime = (TextView) v.findViewById(R.id.date_time);
		dateTime.setText(theDateTime);

		return v;
	}

}
