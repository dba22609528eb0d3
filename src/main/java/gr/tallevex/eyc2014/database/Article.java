/*
 * Holds one article as read back by Database.getArticles, already in the chosen language. The
 * constructor reverses the stored dash-separated dates into slash-separated form, splits the
 * dash-joined image list, and maps the integer bookmark flag to a boolean. Only that flag can
 * change afterwards.
 */
package gr.tallevex.eyc2014.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Article implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Column names of the articles table, shared with Database; TITLE_ and DESCR_ are prefixes
	 * that take an "en" or "el" suffix to name a language column.
	 */
	public static final String ID = "id";
	public static final String ID_IMG = "id_img";
	public static final String IMAGE = "image";
	public static final String DATE_START = "date_start";
	public static final String DATE_END = "date_end";
	public static final String TITLE_EN = "title_en";
	public static final String TITLE_EL = "title_el";
	public static final String TITLE_ = "title_";
	public static final String DESCR_EN = "descr_en";
	public static final String DESCR_EL = "descr_el";
	public static final String DESCR_ = "descr_";
	public static final String CATEGORIES = "categories";
	public static final String CATEGORY = "category";
	public static final String IMAGES = "images";
	public static final String BOOKMARKED = "bookmarked";
	
	private byte[] image;
	private String id, id_img, date_start, date_end;
	private String title, descr;
	private boolean bookmarked;
	private ArrayList<String> images;
	
	public Article(String id, String id_img, byte[] image, String date_start, String date_end, String title, String descr, String images, int bookmarked) {
		this.id = id;
		this.id_img = id_img;
		this.image = image;
		this.title = title;
		this.descr = descr;
		this.bookmarked = bookmarked != 0;
		
		// Create dates
		String[] date = new String[3];
		// Reverses the first three tokens, so "A-B-C" becomes "C/B/A"; a value with fewer than
		// three tokens makes nextToken throw.
		StringTokenizer st = new StringTokenizer(date_start, "-");
		date[2] = st.nextToken();
		date[1] = st.nextToken();
		date[0] = st.nextToken();
		this.date_start = date[0]+"/"+date[1]+"/"+date[2];
		
		st = new StringTokenizer(date_end, "-");
		date[2] = st.nextToken();
		date[1] = st.nextToken();
		date[0] = st.nextToken();
		this.date_end = date[0]+"/"+date[1]+"/"+date[2];
		
		// Create images
		this.images = new ArrayList<String>();
		// The stored form is "-a-b-"; empty tokens between dashes are skipped, giving ["a", "b"],
		// and a bare "-" gives an empty list.
		st = new StringTokenizer(images, "-");
		while(st.hasMoreTokens()) this.images.add(st.nextToken());
	}
	
	public String getId() {
		return id;
	}
	
	public String getId_img() {
		return id_img;
	}
	
	/**
	 * Decodes the blob again on every call, and returns null when no image was stored.
	 */
	public Bitmap getThumbnail() {
		return (image == null) ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
	}
	
	public String getDate_start() {
		return date_start;
	}
	
	public String getDate_end() {
		return date_end;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public boolean isBookmarked() {
		return bookmarked;
	}
	
	/**
	 * Changes only this object; the stored row is updated through Database.insertBookmark or
	 * deleteBookmark.
	 */
	public void setBookmarked(boolean toggle) {
		bookmarked = toggle;
	}
	
	public ArrayList<String> getImages() {
		return images;
	}
}
