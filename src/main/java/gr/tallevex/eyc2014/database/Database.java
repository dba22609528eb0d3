/*
 * Stores downloaded articles in a single SQLite table and reads them back as Article objects.
 * Every static method opens its own DbHandler, does its work and closes it, so no connection is
 * kept between calls. insertArticles rewrites whitespace-separated category and image lists into
 * dash-delimited strings; getArticles relies on that form to match a category with LIKE, and
 * Article relies on it to split images. checkForNewContent reports which server ids are not yet
 * stored, and the bookmark methods set the bookmarked column and show a toast with the outcome.
 */
package gr.tallevex.eyc2014.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.utils.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * DB class which handles the internal appplication DB.
 * Uses SQLite.
 *
 */
public class Database {
	
	/**
	 * Raising this makes DbHandler.onUpgrade drop and recreate the table, which loses all stored
	 * rows and bookmarks.
	 */
	private static final String DB_NAME = "DB_EYC";
	private static final String T_ARTICLES = "articles";
	private static final int DB_VERSION = 1;
	
	/**
	 * Class for each article Entry.
	 */
	public static class Entry {
		/**
		 * Raw article as passed to insertArticles, holding both language versions plus
		 * whitespace-separated categories and images.
		 */
		public int id, id_img;
		byte[] image;
		String date_start, date_end;
		String title_en, title_el;
		String descr_en, descr_el;
		String categories;
		String images;
		
		public Entry(int id, int id_img, byte[] image, String date_start, String date_end, String title_en, String title_el, String descr_en, String descr_el, String categories, String images) {
			this.id = id;
			this.id_img = id_img;
			this.image = image;
			this.date_start = date_start;
			this.date_end = date_end;
			this.title_en = title_en;
			this.title_el = title_el;
			this.descr_en = descr_en;
			this.descr_el = descr_el;
			this.categories = categories;
			this.images = images;
		}
	}
	
	
	/**
	 * Inserts all downloaded articles to db.
	 */
	public static void insertArticles(Context c, Entry[] entries) {
		DbHandler dbHandler = new DbHandler(c);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		for(Entry entry : entries) {
			ContentValues cv = new ContentValues();
			
			cv.put(Article.ID, entry.id);
			cv.put(Article.ID_IMG, entry.id_img);
			cv.put(Article.IMAGE, entry.image);
			cv.put(Article.DATE_START, entry.date_start);
			cv.put(Article.DATE_END, entry.date_end);
			cv.put(Article.TITLE_EN, entry.title_en);
			cv.put(Article.TITLE_EL, entry.title_el);
			cv.put(Article.DESCR_EN, entry.descr_en);
			cv.put(Article.DESCR_EL, entry.descr_el);
			
			// Default delimiters split on whitespace, so categories "3 7" become "-3-7-". The
			// outer dashes let getArticles match "%-3-%" against whole ids only, so 3 does not
			// match 13, and an empty list stores just "-".
			StringTokenizer tok = new StringTokenizer(entry.categories);
			StringBuilder sb = new StringBuilder("-");
			while(tok.hasMoreTokens()) sb.append(tok.nextToken()+"-");
			cv.put(Article.CATEGORIES, sb.toString());
			
			tok = new StringTokenizer(entry.images);
			sb = new StringBuilder("-");
			while(tok.hasMoreTokens()) sb.append(tok.nextToken()+"-");
			cv.put(Article.IMAGES, sb.toString());
			
			// id is the INTEGER PRIMARY KEY, so a row whose id is already stored is rejected and
			// the loop moves on to the next entry.
			db.insert(T_ARTICLES, null, cv);
		}
		
		dbHandler.close();
	}
	
	/**
	 * Deletes all rows from articles table.
	 */
	public static void deleteAll(Context c) {
		DbHandler dbHandler = new DbHandler(c);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		// Dropping the table and recreating it through onCreate empties it and restores the schema
		// in one step.
		db.execSQL("DROP TABLE IF EXISTS "+T_ARTICLES);
		dbHandler.onCreate(db);
		
		dbHandler.close();
	}
	
	/**
	 * Inserts new bookmark.
	 */
	public static boolean insertBookmark(Context c, String id) {
		boolean success = true;
		DbHandler dbHandler = new DbHandler(c);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(Article.BOOKMARKED, 1);
		
		// update returns the number of rows changed, so 0 means no article has this id and the
		// toast reports an error.
		int res = db.update(T_ARTICLES, cv, Article.ID+" = ?", new String[] {id});
		dbHandler.close();
		if(res > 0) {
			Toast.makeText(c, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
		} else {
			success = false;
			Toast.makeText(c, R.string.bookmark_error, Toast.LENGTH_SHORT).show();
		}
		
		return success;
	}
	
	/**
	 * Removes bookmark.
	 */
	public static boolean deleteBookmark(Context c, String id) {
		// Mirrors insertBookmark with the value 0; success starts false and is set only when a row
		// changed.
		boolean success = false;
		DbHandler dbHandler = new DbHandler(c);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(Article.BOOKMARKED, 0);
		int res = db.update(T_ARTICLES, cv, Article.ID+" = ?", new String[] {id});
		dbHandler.close();
		if(res > 0) {
			Toast.makeText(c, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
			success = true;
		} else {
			Toast.makeText(c, R.string.bookmark_error, Toast.LENGTH_SHORT).show();
		}
		
		return success;
	}
	
	/**
	 * Returns the articles of the specified category from the articles table and fills them inside {@code Article} 
	 * objects.
	 * @param theCategory Category if the category has a specific id found in server.
	 * @param bookmarksOnly True if only user's bookmarks should be returned.
	 * @return ArrayList of {@code Article} objects.
	 */
	public static ArrayList<Article> getArticles(Context c, String theCategory, boolean bookmarksOnly) {
		DbHandler dbHandler = new DbHandler(c);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		// WHERE clause
		String where = null;
		// The parts are joined with AND. For example, category "5" with bookmarksOnly gives
		// "categories LIKE ? AND bookmarked = 1" with the argument "%-5-%". With neither filter,
		// where stays null and all rows are returned.
		ArrayList<String> whereParts = new ArrayList<String>();
		ArrayList<String> whereArgs = new ArrayList<String>();
		if(theCategory != null) {
			whereParts.add(Article.CATEGORIES+" LIKE ?");
			whereArgs.add("%-"+theCategory+"-%");
		}
		if(bookmarksOnly) whereParts.add(Article.BOOKMARKED+" = 1");
		if(!whereParts.isEmpty()) {
			where = "";
			int i;
			for(i=0; i < whereParts.size()-1; i++) where += whereParts.get(i)+" AND ";
			where += whereParts.get(i);
		}
		
		String langTag = "el";
		// Only LANGUAGE_EN selects the English columns; every other value reads title_el
		// and descr_el.
		if(Utils.LANGUAGE_CURRENT == Utils.LANGUAGE_EN) langTag = "en";

		// Categories are not read back; they are used only in the WHERE clause.
		Cursor cur = db.query(T_ARTICLES, new String[] {
				Article.ID,
				Article.ID_IMG,
				Article.IMAGE,
				Article.DATE_START,
				Article.DATE_END,
				Article.TITLE_+langTag,
				Article.DESCR_+langTag,
				Article.IMAGES,
				Article.BOOKMARKED
		}, where, whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
		
		int id = cur.getColumnIndex(Article.ID);
		int id_img = cur.getColumnIndex(Article.ID_IMG);
		int image = cur.getColumnIndex(Article.IMAGE);
		int date_start = cur.getColumnIndex(Article.DATE_START);
		int date_end = cur.getColumnIndex(Article.DATE_END);
		int title = cur.getColumnIndex(Article.TITLE_+langTag);
		int descr = cur.getColumnIndex(Article.DESCR_+langTag);
		int images = cur.getColumnIndex(Article.IMAGES);
		int bookmarked = cur.getColumnIndex(Article.BOOKMARKED);
		ArrayList<Article> result = new ArrayList<Article>();
		
		// Walks the cursor from the last row to the first, so the list is in reverse query order.
		// An empty cursor counts as before first, so the loop does not run and the list is empty.
		for(cur.moveToLast(); !cur.isBeforeFirst(); cur.moveToPrevious()) {
			result.add(new Article(cur.getString(id), cur.getString(id_img), cur.getBlob(image), cur.getString(date_start), cur.getString(date_end), cur.getString(title), cur.getString(descr), cur.getString(images), cur.getInt(bookmarked)));
		}
		
		cur.close();
		dbHandler.close();
		return result;
	}
	
	/**
	 * @param ids Array of articles' ids downloaded from server.
	 * @return ArrayList of new articles ids which should also be downloaded.
	 */
	public static ArrayList<String> checkForNewContent(Context c, String[] ids) {
		DbHandler dbHandler = new DbHandler(c);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ArrayList<String> newIds = new ArrayList<String>();
		
		// An id already in newIds is not queried again, so a server id that repeats appears once
		// in the result. Each other id costs one query, and it is new when no row matches.
		for(int i=0; i < ids.length; i++) {
			if(!newIds.contains(ids[i])) {
				Cursor cur = db.query(T_ARTICLES, new String[] {Article.ID}, Article.ID+" = ?", new String[] {ids[i]}, null, null, null);
				cur.moveToLast();
				if(cur.getCount() == 0) newIds.add(ids[i]);
				cur.close();
			}
		}
		
		dbHandler.close();
		
		return newIds;
	}
	
	/**
	 * Inner class which handles connectivity with application DB.
	 *
	 */
	private static class DbHandler extends SQLiteOpenHelper {

		public DbHandler(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this when the database file is first created; deleteAll and
		 * onUpgrade also call it directly to rebuild the table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create articles table
			db.execSQL("CREATE TABLE "+T_ARTICLES+" ("
					+Article.ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
					+Article.ID_IMG+" INTEGER, "
					+Article.IMAGE+" BLOB, "
					+Article.DATE_START+" TEXT, "
					+Article.DATE_END+" TEXT, "
					+Article.TITLE_EN+" TEXT, "
					+Article.TITLE_EL+" TEXT, "
					+Article.DESCR_EN+" TEXT, "
					+Article.DESCR_EL+" TEXT, "
					+Article.CATEGORIES+" TEXT, "
					+Article.IMAGES+" TEXT, "
					+Article.BOOKMARKED+" INTEGER DEFAULT 0"
					+");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS "+T_ARTICLES);
			onCreate(db);
		}
	}
}
