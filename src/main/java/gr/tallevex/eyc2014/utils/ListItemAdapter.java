/*
 * Fills list rows from an ArrayAdapter of Article objects, inflating rows only when the ListView
 * has none to recycle.
 */
package gr.tallevex.eyc2014.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.database.Article;

import java.util.ArrayList;

/**
 * One row per article: its thumbnail (the launcher icon when none was stored), its title and its
 * short description.
 */
public class ListItemAdapter extends ArrayAdapter<Article> {
	
	/**
	 * Kept for its layout inflater. The adapter owns no other state beyond the article list passed
	 * to ArrayAdapter.
	 */
	private Activity activity;
	
	public ListItemAdapter(Activity activity, ArrayList<Article> articles) {
		super(activity, R.layout.listitem, articles);
		this.activity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled convertView already has the listitem layout, so it is reused as it is and
		// only its contents are rewritten.
		if(row == null)
			row = activity.getLayoutInflater().inflate(R.layout.listitem, parent, false);
		Article article = getItem(position);
		Bitmap thumbnail = article.getThumbnail();
		ImageView ivThumb = (ImageView)row.findViewById(R.id.ivthumb);
		// Both branches set an image, because a recycled row may still show the thumbnail of the
		// article it held before.
		if(thumbnail != null)
			ivThumb.setImageBitmap(thumbnail);
		else
			ivThumb.setImageResource(R.drawable.ic_launcher);
		((TextView)row.findViewById(R.id.tvitemtitle)).setText(article.getTitle());
		((TextView)row.findViewById(R.id.tvitemdescr)).setText(article.getDescr());
		return row;
	}
}
