package gr.tallevex.eyc2014.utils;

import android.content.Context;

import gr.tallevex.eyc2014.database.Database;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentFetcher {

	//Contacts the webservice to fetch the lists of data and call the appropriate database methods
	public static boolean fetchNewContent(Context c, AsyncTasks.firstRun progress) {
		Document doc_categories;
		Document doc_product;
		
		//List of all news and event IDs
		//Start downloading newsIDs and eventIDS
		doc_categories = getDoc(Utils.PATH_CATEGORIES+Utils.NEWS);

		//parse them from their xml into an Elements list
		Elements newsIDs = doc_categories.getElementsByTag("product");

		//Same for eventIds
		doc_categories = getDoc(Utils.PATH_CATEGORIES+Utils.EVENTS);

		//parse them from their xml into an Elements list
		Elements eventIDs = doc_categories.getElementsByTag("product");

		//Create a quick reference List to check if new articles are available
		newsIDs.addAll(eventIDs);
		// News IDs come first and event IDs follow, all in one array that is checked against the
		// database.
		String[] articleIDs = new String[newsIDs.size()];
		for(int i=0; i<articleIDs.length; i++) {
			articleIDs[i] = newsIDs.get(i).text();	
		}
		//Check if existing data is different, and return the new IDs
		ArrayList<String> newArticles = Database.checkForNewContent(c, articleIDs);
			
		//if new content is available download content for those ids only
		if(!newArticles.isEmpty()) {
			
			//prepare progress bar if necessary
			if(progress != null) progress.setMaxProgress(newArticles.size());
			
			//create empty table of entry objects
			Database.Entry [] entries = new Database.Entry[newArticles.size()];
			
			//Download each new article via their element product id list
			for(int i=0; i<newArticles.size(); i++) {

				byte imageByteArray [] = null;
				
				//download product xml page based on ID
				doc_product = getDoc(newsIDs.select("product:matchesOwn(^"+newArticles.get(i)+"$)").attr("xlink:href"));
				
				//article ID, -1 if empty
				int id = newArticles.get(i).equals("")?-1:Integer.parseInt(newArticles.get(i));

				//ID of default image for this article
				int id_image;

				String id_image_str = doc_product.select("id_default_image").get(0).text();

				if(!id_image_str.equals("")) {
					id_image = Integer.parseInt(id_image_str);

					//download a bitmap thumbnail of the default image
					imageByteArray = getBitmapByteArray(id_image_str, 150, 150, true);
				}
				else {
					// With no default image the ID falls back to this value, and imageByteArray
					// stays null, so no thumbnail is stored.
					id_image = 244;
				}

				//the start and end date
				String date_start = doc_product.select("date").get(0).text();
				String date_end = doc_product.select("dateends").get(0).text();

				//article title
				String title_en = doc_product.select("name").select("language[id=1]").get(0).text();
				String title_el = doc_product.select("name").select("language[id=2]").get(0).text();

				//short description
				String xml_description_en = doc_product.select("description_short").select("language[id=1]").get(0).text();
				String xml_description_el = doc_product.select("description_short").select("language[id=2]").get(0).text();

				//parse the descriptions from their markup into plain text
				String description_en = Jsoup.parse(xml_description_en).text();
				String description_el = Jsoup.parse(xml_description_el).text();

				//list of all categories this article belongs to
				String categories = doc_product.select("associations").select("categories").get(0).text();
				//list of all image ids
				String images = doc_product.select("associations").select("images").get(0).text();

				//create the new article object
				entries[i] = new Database.Entry(id, 
						id_image, imageByteArray, 
						date_start, date_end,
						title_en, title_el, 
						description_en, description_el,
						categories, images);
				
				//increment progress bar if necessary
				if(progress != null) progress.incrementProgress();	
			}			
			//insert new data to the database
			Database.insertArticles(c, entries);
			return true;
		}
		return false;
	}
	
	//downloads the specified xml document and return it as a Jsoup Documents
	private static Document getDoc(String pathProducts) {
		Document doc = null;
		try {
			 // Any IOException, including an HTTP error status, returns null here; unlike
			 // fetchDocument there is no fallback document.
			 doc = Jsoup.connect(pathProducts+"?ws_key=YOUR_WS_KEY").timeout(5000).get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	//download a bitmap byte array from the server
	public static byte[] getBitmapByteArray(String imageID, int maxWidth, int maxHeight, boolean crop) {
		byte[] imageReturned = null;
		StringBuilder imagePath = new StringBuilder("http://events.example/libraries/phpThumb-1.7.11/phpThumb.php?src=/Site/img/p/");
		// Each digit becomes a directory level. For example, ID "123" gives
		// .../img/p/1/2/3/123.jpg.
		for(int j=0; j<imageID.length(); j++) {
      	  imagePath.append(imageID.charAt(j)+"/");
		}
		imagePath.append(imageID+".jpg");
		// A zero width or height leaves that limit out of the URL.
		if(maxWidth != 0) imagePath.append("&w="+maxWidth);
		if(maxHeight != 0) imagePath.append("&h="+maxHeight);
		if(crop) imagePath.append("&zc=1");
		InputStream is = null;
		try {
      	  URL imageUrl = new URL(imagePath.toString());
      	  URLConnection ucon = imageUrl.openConnection();
      	  // The 5000 ms limit applies to connecting only.
      	  ucon.setConnectTimeout(5000);
      	  is = ucon.getInputStream();
      	  BufferedInputStream bis = new BufferedInputStream(is);

      	  ByteArrayBuffer baf = new ByteArrayBuffer(100);
      	  int current = 0;
      	  // Reads one byte at a time into a buffer that starts at 100 bytes and grows; the
      	  // BufferedInputStream keeps each read from hitting the socket.
      	  while ((current = bis.read()) != -1) {
      		  baf.append((byte) current);
      	  }

      	  imageReturned = baf.toByteArray();
        } catch (Exception e) {
      	  // Any failure returns null.
      	  e.printStackTrace();
        } finally {
      	  // Closes the connection's stream whether the read finished or failed.
      	  try { if (is != null) is.close(); } catch (IOException e) {}
        }
		return imageReturned;
	}	
}
