/*
 * Lists the articles of one category, fetched from the API unless offline mode is on. onCreateView
 * loads the Category whose id came in the arguments and, if it exists, calls loadCategoryArticles,
 * which either sends the request or shows an offline card with a retry button. A successful
 * response is stored in the local DB row by row and collected into the articles field, and
 * loadArticles then rebuilds the list container from that field or shows an empty notice. The
 * noticed flag limits the offline card to one per inflated view.
 */
package bd.mobile.fragments.categories;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import bd.mobile.R;
import bd.mobile.db.Article;
import bd.mobile.db.Category;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;

import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment extends Fragment {
    private String font = Helper.getDefaultTypefaceString();
    private Context context;
    private Helper helper;
    private ArrayList<Article> articles = new ArrayList<Article>();
    private Category category;
    private View view = null;
    /**
     * True once an offline card was added to the current view; it keeps repeated retries from
     * stacking further cards.
     */
    private Boolean noticed = false;
    
    private Tracker googleTracker;
    String trackerBaseName = "ArticlesFragment";
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = this.getActivity();
    	    	
        view = inflater.inflate(R.layout.fragment_category_articles, container, false);
        // A new view holds no offline card yet.
        noticed = false;
        
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);
        
        googleTracker = helper.getTracker();
    	helper.trackPage(googleTracker, trackerBaseName);
		
		int categoryId = getArguments().getInt("category_id");
		
		// Loading the category
		category = new Category(context);
		category.loadById(categoryId);
		
		// An unknown category id leaves the inflated layout empty, and no request is sent.
		if (category.exists()) {
			this.loadCategoryArticles(category);
		}
        
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }    
    
    private void loadCategoryArticles(final Category category) {
    	// Get Articles
    	RequestParams params = new RequestParams();
    	// The request names the operation in the type parameter and picks the category by its slug
    	// rather than by the local id.
    	params.add("type", "get_articles_by_category");
    	params.add("category_slug", String.valueOf(category.getSlug()));
		
    	// Check if we are on offline mode, then show the offline notification
    	if (!helper.offlineModeEnabled()){
	    	RestClient.get(Helper.getApiUrl(), params, new AsyncHttpResponseHandler() {
	            
	            @Override
	            public void onStart() {}
	 
	            
	            @Override
	    		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData){
	    			// reading the results and put them into the DB
	    			String jsonRes = new String(binaryData, Charset.forName("UTF-8"));
	    			// A JSONException anywhere in this block switches to loadArticlesFromDb, which
	    			// replaces the articles field wholesale, so rows collected before the error
	    			// drop out of the display even though they stay inserted in the DB.
	    			try {
						JSONObject obj = new JSONObject(jsonRes);
						
						JSONArray res = obj.getJSONArray("articles");
						articles.clear();
						
						// Adding the articles into the local DB
						if (res.length() > 0) {
							JSONObject a;
							for (int i=0; i<res.length(); i++) {
								a = res.getJSONObject(i);
								Article article = new Article(context);
								
								// The id arrives as a string and is parsed to an int; a row
								// missing any of these keys throws JSONException, and the rows
								// before it have already been inserted.
								article.setId(Integer.valueOf(a.getString("id")));
								article.setTitle(a.getString("title"));
								article.setAuthor(a.getString("author"));
								article.setImage(a.getString("image"));
								article.setContentPreview(a.getString("content_preview"));
								article.setUrl(a.getString("url"));
	
								article.insert();
								
								// Each row's own category_slug decides which category the article
								// is linked to, rather than the Category object this fragment
								// displays.
								Category category = new Category(context);
								category.loadBySlug(a.getString("category_slug"));
								category.markArticleInCategory(article.getId());
								
								// Rows are appended to the field list, which this response
								// cleared above, so a second successful load replaces them.
								articles.add(article);
							}
						}
						
						// This uses the method's category parameter, because the Category declared
						// inside the loop is out of scope here; an empty articles array leads to
						// the no-articles card.
						loadArticles(category);
						
					} catch (JSONException e) {
						// Fall back to the articles stored locally
						loadArticlesFromDb(category);						
					}            	
	            		            		            	
	    		}
	            
	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            	// Loading Offline Mode Notification
	            	LinearLayout articleList = (LinearLayout) view.findViewById(R.id.articleList);
	            	// A network or HTTP failure shows the offline card with a retry button, and no
	            	// stored articles are shown on this path.
	            	loadOfflineNotification(articleList, "Don't miss out! Connect to the Internet to see must-know articles.");
	            }
	            
	            
	            
	            @Override
	            public void onRetry(int retryNo) {
	                // called when request is retried
	            }
	        });
    	} else {
    		// Loading Offline Mode Notification
    		LinearLayout articleList = (LinearLayout) view.findViewById(R.id.articleList);
    		loadOfflineNotification(articleList, context.getResources().getString(R.string.offline_mode_error_message));
    	}
    }
    
    private void loadArticlesFromDb(Category category) {
    	// Loading the articles from the database
    	Article article = new Article(context);
		// At most the maxArticles resource count of stored articles is read for the category.
		articles = article.getArticlesByCategory(category, context.getResources().getInteger(R.integer.maxArticles));
		
		loadArticles(category);
    }
    
    
    private void loadArticles(Category category) {
		LinearLayout articleList = (LinearLayout) view.findViewById(R.id.articleList);
		// The container is emptied first so that a reload, and any earlier offline card, do not
		// stay beside the new list.
		articleList.removeAllViews();
		
		if (articles.size() > 0) {
			helper.loadArticleList(articleList, (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), articles, category.getSlug());
		} else {
			loadNotification(articleList);
		}
	}
    
    private void loadNotification(LinearLayout layout) {
    	String title = "No articles here yet!";
    	FrameLayout notificationCard = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_card_view, null);
    	
    	helper.loadCardView(notificationCard, title, null, null, null, null);
    	layout.addView(notificationCard);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @SuppressWarnings("deprecation")
	private void loadOfflineNotification(LinearLayout layout, String title) {
    	String btn2 = "RETRY";
    	FrameLayout notificationCard = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_card_view, null);
    	helper.loadCardView(notificationCard, title, null, null, null, btn2);
    	
    	// Only the first call for this view attaches the card. A retry that fails again reaches
    	// this method with noticed already true, so the existing card and its listener stay as
    	// they are.
    	if(!noticed){
	    	layout.addView(notificationCard);
	    	// Setting the retry button here
	        Button retryBtn = (Button) view.findViewById(R.id.cardButtonRight);
	        helper.loadBackground(retryBtn, context.getResources().getDrawable(R.drawable.button_online));
	        
			// A tap reruns the whole request, so its outcome again goes through onSuccess or
			// onFailure, or through the offline branch.
			retryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Try to retrieve the articles from the server again
					loadCategoryArticles(category);
					Toast.makeText(context, "Trying to reload articles, please wait ...", Toast.LENGTH_LONG).show();
				}
			});
    	}
    	noticed = true;
    }
    
}
