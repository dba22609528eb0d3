/*
 * Lists the articles of one category and opens the one the user taps in ArticleView. The category
 * arrives as the "category" extra and picks both the title and the database query that fills
 * articles. A tap stores the article in the shared intent i, records its index and starts a
 * background fetch of the article's document. When the document arrives, onTaskComplete adds it to
 * the same intent and starts ArticleView for a result, and onActivityResult copies the returned
 * bookmark change back to the article at lastPos.
 */
package gr.tallevex.eyc2014.content;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.database.Article;
import gr.tallevex.eyc2014.database.Database;
import gr.tallevex.eyc2014.utils.AsyncTasks;
import gr.tallevex.eyc2014.utils.ListItemAdapter;
import gr.tallevex.eyc2014.utils.Utils;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class ArticleListView extends ActionBarActivity implements Utils.AsyncTaskCallback<Document>,
		AdapterView.OnItemClickListener {
	
	private ListView list;
	/**
	 * One intent is reused for every tap; "category" is set once here, while "article" and "doc"
	 * are overwritten on each tap.
	 */
	private Intent i;
	private ArrayList<Article> articles;
	/**
	 * Index of the last tapped row, kept so onActivityResult knows which article's bookmark flag
	 * to update.
	 */
	private int lastPos;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articlelist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String category = getIntent().getStringExtra("category");
        i = new Intent(this, ArticleView.class);
        i.putExtra("category", category);
        // The category must be Utils.NEWS, Utils.EVENTS or a numeric topic id, because every other
        // value goes to setTopicTitle, which parses it with Integer.parseInt.
        if (category.equals(Utils.NEWS)) {
        	setTitle(R.string.news);
        }else if(category.equals(Utils.EVENTS)){
        	setTitle(R.string.topic_all);
        }else {
        	setTopicTitle(category);
        }
        // Must run before the adapter is set, since this call is what assigns articles.
        getListItems(category);
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(new ListItemAdapter(this, articles));
        list.setOnItemClickListener(this);
    }
    
    private void setTopicTitle(String category) {
    	// Only ids 27 to 37 set a title and icon; any other number keeps the activity's default
    	// title.
    	switch(Integer.parseInt(category)){
			case 27:
				setTitle(R.string.topic_27);
				getSupportActionBar().setIcon(R.drawable.topic_27_thumb);
				break;
			case 28:
				setTitle(R.string.topic_28);
				getSupportActionBar().setIcon(R.drawable.topic_28_thumb);
				break;
			case 29:
				setTitle(R.string.topic_29);
				getSupportActionBar().setIcon(R.drawable.topic_29_thumb);
				break;
			case 30:
				setTitle(R.string.topic_30);
				getSupportActionBar().setIcon(R.drawable.topic_30_thumb);
				break;
			case 31:
				setTitle(R.string.topic_31);
				getSupportActionBar().setIcon(R.drawable.topic_31_thumb);
				break;
			case 32:
				setTitle(R.string.topic_32);
				getSupportActionBar().setIcon(R.drawable.topic_32_thumb);
				break;
			case 33:
				setTitle(R.string.topic_33);
				getSupportActionBar().setIcon(R.drawable.topic_33_thumb);
				break;
			case 34:
				setTitle(R.string.topic_34);
				getSupportActionBar().setIcon(R.drawable.topic_34_thumb);
				break;
			case 35:
				setTitle(R.string.topic_35);
				getSupportActionBar().setIcon(R.drawable.topic_35_thumb);
				break;
			case 36:
				setTitle(R.string.topic_36);
				getSupportActionBar().setIcon(R.drawable.topic_36_thumb);
				break;
			case 37:
				setTitle(R.string.topic_37);
				getSupportActionBar().setIcon(R.drawable.topic_37_thumb);
				break;
		}
	}

	/**
	 * Besides filling articles, builds a title array whose index i matches articles.get(i).
	 */
	private String[] getListItems(String category) {
		articles = Database.getArticles(this,category,false);
		int size = articles.size();
		String[] items = new String[size];
		for(int i = 0; i < size; i++)
			items[i] = articles.get(i).getTitle();
		return items;
	}

    @Override
    public void onTaskComplete(Document doc, String source) {
    	// The document is sent as a string, and ArticleView parses it again with Jsoup.
    	i.putExtra("doc", doc.toString());
    	startActivityForResult(i, 0);
    }
	
	// ArticleView reports 1 when the article was bookmarked, 2 when the bookmark was removed
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Any other result code, such as 0 (RESULT_CANCELED) when the user leaves without toggling
		// the bookmark, leaves the flag unchanged.
		if(resultCode==1) {
			articles.get(lastPos).setBookmarked(true);
		}else if(resultCode==2) {
			articles.get(lastPos).setBookmarked(false);
		}
	}
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The article is stored before the fetch starts, so the intent already carries it when
		// onTaskComplete fires.
		i.putExtra("article", articles.get(pos));
		lastPos = pos;
		// The request URL ends with the article id; the parsed document comes back through
		// onTaskComplete.
		new AsyncTasks.fetchDocument(this).execute("http://content-host.example/Site/api/products/"+articles.get(pos).getId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			this.finish();
		return true;
	}
}
