/*
 * Shows a single image, named by the "image" extra, in a zoomable WebView that loads it from an
 * image-resizing service URL.
 */
package gr.tallevex.eyc2014.content;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import gr.tallevex.eyc2014.R;

public class Webview extends Activity{

	private WebView wvImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		init();
	}
	
	private void init() {
		wvImage = (WebView)findViewById(R.id.webview);
		// Fully transparent background, so the layout shows around the image.
		wvImage.setBackgroundColor(0x00000000);
		wvImage.getSettings().setBuiltInZoomControls(true);
		// A wide viewport together with overview mode opens the page zoomed out to fit the screen.
		wvImage.getSettings().setUseWideViewPort(true);
		wvImage.getSettings().setLoadWithOverviewMode(true);
		String id = getIntent().getStringExtra("image");
		StringBuilder sb = new StringBuilder("http://content-host.example/libraries/phpThumb-1.7.11/phpThumb.php?src=/Site/img/p/");
		// the image lives in nested folders, one per character of its id
		for(int i=0;i<id.length();i++)
			sb.append(id.charAt(i)+"/");
		// For id "123" the path becomes ".../p/1/2/3/123.jpg".
		sb.append(id+".jpg");
		wvImage.loadUrl(sb.toString());
	}


}
