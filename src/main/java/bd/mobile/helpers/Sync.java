/*
 * Fetches content from a remote API, pushes local favourite and deck changes to it, and writes the
 * results into the local database through the model classes. Each public method builds request
 * parameters, sends nothing when the helper reports offline mode, and handles the reply
 * asynchronously in onSuccess by parsing JSON and inserting or updating rows. onFailure and
 * onRetry are empty, and JSON or null-pointer errors are caught silently, so rows written before
 * an error stay in place. downloadSomeTerms falls back to downloadRelatedTermsAndExamples when no
 * term needs definitions. Deck replies go through insertDecks, which collects user ids with no
 * local record and passes them to getUsers, which starts a second request.
 */
package bd.mobile.helpers;

import android.content.Context;
import android.widget.Toast;

import bd.mobile.db.Article;
import bd.mobile.db.Category;
import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Settings;
import bd.mobile.db.Term;
import bd.mobile.db.User;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context and helper that every request and callback uses; all network work runs in
 * anonymous AsyncHttpResponseHandler instances that capture this object's context.
 */
public class Sync {

    /**
     * Used to build every model object, the Settings store, the offline-mode toasts and the JSON
     * post in syncModFlashcards.
     */
    private Context context;
    /**
     * Instance helper, asked offlineModeEnabled before each request; URL building and implode are
     * called statically on Helper instead.
     */
    private Helper helper;
    /**
     * Caps how many term ids go into one get_term request; with 2 and local ids 14 and 15, term_id
     * is sent as "14,15".
     */
    private static final int TERM_DOWNLOAD_LIMIT = 2;

    /**
     * The helper gets the same context here, before any public method can ask it about offline
     * mode.
     */
    public Sync(Context context) {
        this.context = context;

        // Init and set helper
        this.helper = new Helper();
        this.helper.setContext(context);
    }

    // Gets home page content
    public void downloadHomePageContent() {
        // Parameters are built before the offline check, so in offline mode this method simply
        // returns and local data is left untouched.
        RequestParams requestParams = new RequestParams();
        requestParams.add("type", "initialize_app");

        if (!this.helper.offlineModeEnabled()) {
            RestClient.get(Helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The body is decoded as UTF-8 whatever the response headers say.
                    String result = new String(response, Charset.forName("UTF-8"));

                    // Save to settings
                    Settings settings = new Settings(context);
                    // The raw reply is stored before any parsing, so it is kept even when the JSON
                    // below turns out to be malformed.
                    settings.setLastHomeContent(result);
                    settings.updateHomeContent();

                    try {
                        // The reply must be an object with an "articles" array and a "tod" object;
                        // getJSONArray and getJSONObject throw JSONException when either key is
                        // absent.
                        JSONObject resultJson = new JSONObject(result);
                        JSONArray articles = resultJson.getJSONArray("articles");
                        JSONObject tod = resultJson.getJSONObject("tod");

                        // Unique categories hash
                        ArrayList<Category> categories = new ArrayList<Category>();
                        // Seeded with 0, so a category whose getId() returns 0 is never added to
                        // the categories list.
                        ArrayList<Integer> categoryIds = new ArrayList<Integer>();
                        categoryIds.add(0);

                        if (articles.length() > 0) {
                            for (int i = 0; i < articles.length(); i++) {
                                JSONObject article = articles.getJSONObject(i);

                                // Create article
                                Article articleObject = new Article(context);
                                // The id arrives as a string and is parsed with Integer.valueOf; a
                                // non-numeric id throws NumberFormatException, which neither catch
                                // clause below handles.
                                articleObject.setId(Integer.valueOf(article.getString("id")));
                                articleObject.setTitle(article.getString("title"));
                                articleObject.setAuthor(article.getString("author"));
                                articleObject.setImage(article.getString("image"));
                                articleObject.setContentPreview(article.getString("content_preview"));
                                articleObject.setUrl(article.getString("url"));

                                // Create category
                                Category category = new Category(context);
                                // The category is looked up locally by the slug from the response;
                                // the article is then linked to whatever id that lookup leaves on
                                // the object.
                                category.loadBySlug(article.getString("category_slug"));

                                // Save article
                                articleObject.insert();

                                // Associate article with category
                                category.markArticleInCategory(articleObject.getId());

                                // Add to categories hash
                                if (!categoryIds.contains(category.getId())) {
                                    // categories and categoryIds stay in step: a category id is
                                    // added at most once, so ten articles from two categories
                                    // yield two entries.
                                    categories.add(category);
                                    categoryIds.add(category.getId());
                                }
                            }
                        }

                        // An empty "tod" object skips the term of the day. A missing "tod" key
                        // throws before the loop above, so no articles are processed at all.
                        if (tod.length() > 0) {
                            // The term of the day is inserted from the response's id, name and
                            // date before the stored row is reloaded below.
                            Term term = new Term(context);
                            term.setId(Integer.valueOf(tod.getString("id")));
                            term.setValue(tod.getString("name"));
                            term.setDtTod(tod.getString("date_ymd"));
                            term.insert();
                            // The stored term keeps its own dates; only the term of the day date
                            // is set, without the upload mark. Then the definition from the
                            // response is set on it.
                            term.loadById(term.getId());
                            term.setDtTod(tod.getString("date_ymd"));
                            term.update(false);
                            term.setTodDefinition(tod.getString("definition"));
                        }
                    } catch (JSONException e) {

                    } catch (NullPointerException npe) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        }
    }

    // Downloads definitions for some new terms
    public void downloadSomeTerms() {
        // Asks the local database for at most TERM_DOWNLOAD_LIMIT terms that still need
        // definitions; an empty result skips the request and goes to the fallback at the end.
        ArrayList<Term> terms = new Term(context).getNextTermsToDownloadDefinitionsFor(TERM_DOWNLOAD_LIMIT);
        
        if (terms.size() > 0) {
            // Local term ids are turned into strings so they can be joined with commas for the
            // term_id parameter.
            String[] termIds = new String[terms.size()];

            for (int i = 0; i < terms.size(); i++) {
                termIds[i] = String.valueOf(terms.get(i).getId());
            }
            
            // Get content
            RequestParams requestParams = new RequestParams();
            requestParams.add("type", "get_term");
            requestParams.add("term_id", Helper.implode(",", termIds));

            // The offline check sits inside the non-empty branch, so in offline mode neither this
            // request nor the fallback call runs.
            if (!this.helper.offlineModeEnabled()) {
                RestClient.get(Helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String result = new String(response, Charset.forName("UTF-8"));

                        try {
                            // The reply must be a JSON array; each element needs a "term" object
                            // with term_id, definitions, related_terms and examples, and all four
                            // are read before anything is saved for that element.
                            JSONArray resultArray = new JSONArray(result);
                            if (resultArray.length() > 0) {
                                for (int j = 0; j < resultArray.length(); j++) {
                                    // A missing key in one element throws and ends the whole loop;
                                    // elements processed earlier keep their saved rows.
                                    JSONObject resultJson = resultArray.getJSONObject(j);

                                    JSONObject termJson = resultJson.getJSONObject("term");
                                    Integer termId = termJson.getInt("term_id");
                                    JSONArray definitions = termJson.getJSONArray("definitions");
                                    JSONArray relatedTerms = termJson.getJSONArray("related_terms");
                                    JSONArray examples = termJson.getJSONArray("examples");

                                    Term term = new Term(context);
                                    // Terms in the reply that are not found locally are skipped
                                    // entirely, including their related terms and examples.
                                    term.loadById(termId);

                                    if (term.exists()) {
                                        // Save all definitions
                                        if (definitions.length() > 0) {
                                            for (int i = 0; i < definitions.length(); i++) {
                                                JSONObject definition = definitions.getJSONObject(i);
                                                // Each definition is stored against this term with
                                                // the server's definition id and text.
                                                term.insertDefinition(definition.getInt("id"), definition.getString("definition"));
                                            }
                                        }

                                        // Save all related terms
                                        if (relatedTerms.length() > 0) {
                                            for (int i = 0; i < relatedTerms.length(); i++) {
                                                JSONObject relatedTerm = relatedTerms.getJSONObject(i);

                                                Term newTerm = new Term(context);
                                                // Each related term becomes its own Term row built
                                                // from id, name and path, then gets the same
                                                // relation recorded in both directions.
                                                newTerm.setId(Integer.valueOf(relatedTerm.getString("id")));
                                                newTerm.setValue(relatedTerm.getString("name"));
                                                newTerm.setPath(relatedTerm.getString("path"));
                                                newTerm.insert();

                                                // Insert relation
                                                term.insertRelatedTerm(newTerm.getId());
                                                // The reverse link lets the related term list the
                                                // original term as related too.
                                                newTerm.insertRelatedTerm(term.getId());
                                            }
                                        }

                                        // Save all examples
                                        if (examples.length() > 0) {
                                            for (int i = 0; i < examples.length(); i++) {
                                                JSONObject example = examples.getJSONObject(i);
                                                // Example ids arrive as strings and go through
                                                // Integer.valueOf; text, source and source URL are
                                                // stored as given.
                                                term.insertExample(Integer.valueOf(example.getString("id")),
                                                        example.getString("example"), example.getString("source"),
                                                        example.getString("source_url"));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {

                        } catch (NullPointerException npe) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
            }
        } else {
            // Only reached when no term needs definitions, so one call to downloadSomeTerms does
            // at most one of the two kinds of download.
            downloadRelatedTermsAndExamples(); // Try downloading related terms and examples instead
        }
    }

    // Downloads related terms and examples for some terms
    public void downloadRelatedTermsAndExamples() {
        // Used only to run the two queries below; the results are separate Term objects.
        Term term = new Term(context);
        
        // Terms needing related terms take priority; the examples query runs only when that list
        // is empty, so at most TERM_DOWNLOAD_LIMIT terms from one list are requested.
        ArrayList<Term> terms = term.getNextTermsToDownloadRelatedTerms(TERM_DOWNLOAD_LIMIT);
        if (terms.size() <= 0) {
            terms = term.getNextTermsToDownloadExamples(TERM_DOWNLOAD_LIMIT);
        }

        if (terms.size() > 0) {
            String[] termIds = new String[terms.size()];

            for (int i = 0; i < terms.size(); i++) {
                termIds[i] = String.valueOf(terms.get(i).getId());
            }

            // Get content
            RequestParams requestParams = new RequestParams();
            // The same get_term request as downloadSomeTerms; any definitions in the reply are not
            // read here.
            requestParams.add("type", "get_term");
            requestParams.add("term_id", Helper.implode(",", termIds));

            if (!this.helper.offlineModeEnabled()) {
                RestClient.get(Helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String result = new String(response, Charset.forName("UTF-8"));

                        try {
                            JSONArray resultArray = new JSONArray(result);
                            if (resultArray.length() > 0) {
                                for (int j = 0; j < resultArray.length(); j++) {
                                    JSONObject resultJson = resultArray.getJSONObject(j);

                                    JSONObject termJson = resultJson.getJSONObject("term");
                                    Integer termId = termJson.getInt("term_id");
                                    JSONArray relatedTerms = termJson.getJSONArray("related_terms");
                                    JSONArray examples = termJson.getJSONArray("examples");

                                    Term term = new Term(context);
                                    term.loadById(termId);

                                    // Set flags
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    term.setDtRelatedTerms(dateFormat.format(new Date()));
                                    term.setDtExamples(dateFormat.format(new Date()));

                                    // Save flags
                                    term.update(false);

                                    // As in downloadSomeTerms, related terms and examples are
                                    // stored only for terms that exist locally.
                                    if (term.exists()) {
                                        // Save all related terms
                                        if (relatedTerms.length() > 0) {
                                            for (int i = 0; i < relatedTerms.length(); i++) {
                                                JSONObject relatedTerm = relatedTerms.getJSONObject(i);

                                                Term newTerm = new Term(context);
                                                // Related terms are created and linked both ways
                                                // exactly as in downloadSomeTerms.
                                                newTerm.setId(Integer.valueOf(relatedTerm.getString("id")));
                                                newTerm.setValue(relatedTerm.getString("name"));
                                                newTerm.setPath(relatedTerm.getString("path"));
                                                newTerm.insert();

                                                // Insert relation
                                                term.insertRelatedTerm(newTerm.getId());
                                                newTerm.insertRelatedTerm(term.getId());
                                            }
                                        }

                                        // Save all examples
                                        if (examples.length() > 0) {
                                            for (int i = 0; i < examples.length(); i++) {
                                                JSONObject example = examples.getJSONObject(i);
                                                // Examples are inserted with the same fields and
                                                // parsing as in downloadSomeTerms.
                                                term.insertExample(Integer.valueOf(example.getString("id")),
                                                        example.getString("example"), example.getString("source"),
                                                        example.getString("source_url"));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {

                        } catch (NullPointerException npe) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
            }
        }
    }

    // Syncs terms only
    public void syncTerms(SimpleDateFormat dateFormat, final int userId, final Boolean insertChangesToDatabase) {
        // The favourite timestamp is fixed when the call is made, using the caller's format and
        // time zone, and is captured by the callback rather than taken when the reply arrives.
        final String favoriteDate = dateFormat.format(new Date());

        Term term = new Term(context);
        // Both lists come from local state before the request; their ids are sent as comma-joined
        // strings.
        ArrayList<Term> unsyncedFavoritedTerms = term.getUnsyncedFavoritedTerms();
        ArrayList<Term> unsyncedUnfavoritedTerms = term.getUnsyncedUnfavoritedTerms();

        String[] favoritedTermIds = new String[unsyncedFavoritedTerms.size()];
        for (int i = 0; i < unsyncedFavoritedTerms.size(); i++) {
            favoritedTermIds[i] = String.valueOf(unsyncedFavoritedTerms.get(i).getId());
        }

        String[] unfavoritedTermIds = new String[unsyncedUnfavoritedTerms.size()];
        for (int i = 0; i < unsyncedUnfavoritedTerms.size(); i++) {
            unfavoritedTermIds[i] = String.valueOf(unsyncedUnfavoritedTerms.get(i).getId());
        }

        // Get content
        RequestParams requestParams = new RequestParams();
        // The request goes to the general API URL with type sync_favorites and the given user id.
        requestParams.add("type", "sync_favorites");
        requestParams.add("user_id", String.valueOf(userId));

        // Each id list is added only when non-empty, so a user with no local changes still sends a
        // request with just type and user_id.
        if (favoritedTermIds.length > 0) {
            requestParams.add("favorited_term_id_string", Helper.implode(",", favoritedTermIds));
        }

        if (unfavoritedTermIds.length > 0) {
            requestParams.add("unfavorited_term_id_string", Helper.implode(",", unfavoritedTermIds));
        }

        if (!this.helper.offlineModeEnabled()) {
            RestClient.get(Helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String result = new String(response, Charset.forName("UTF-8"));

                    try {
                        // The reply must be a JSON array of objects with a term_id; those terms
                        // are the ones the server treats as favourites for this user.
                        JSONArray termIdsJson = new JSONArray(result);

                        // A null Boolean here unboxes with a NullPointerException, which the catch
                        // below absorbs, so markAllTermsAsUploadedToServer is skipped as well.
                        if (insertChangesToDatabase) {
                            for (int i = 0; i < termIdsJson.length(); i++) {
                                int termId = termIdsJson.getJSONObject(i).getInt("term_id");

                                Term termObject = new Term(context);
                                termObject.loadById(termId);

                                // Terms already favourited locally keep their existing date; only
                                // the others get favoriteDate.
                                if (!termObject.isFavorited()) {
                                    termObject.setDtFavorited(favoriteDate);
                                    termObject.update(false);
                                }
                            }
                        }

                        // Mark terms as uploaded
                        Term termObject = new Term(context);
                        // Runs only when the reply parsed and the loop finished; any JSON error
                        // skips it.
                        termObject.markAllTermsAsUploadedToServer();
                    } catch (JSONException e) {

                    } catch (NullPointerException npe) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        }
    }

    // Uploads unsynced decks and optionally saves the decks returned by the server
    public void syncModFlashcards(final int userId, final Boolean insertChangesToDatabase) {
        FlashcardDeck flashcardDeck = new FlashcardDeck(context);
        // The user's unsynced decks come back already shaped as a JSON array and are wrapped under
        // a "decks" key for the post body.
        JSONArray unsyncedDecks = flashcardDeck.getUnsyncedDecks(userId);

        JSONObject jsonDecks = new JSONObject();
        // Stays null if put or the StringEntity constructor throws, and that null is still passed
        // to post below.
        StringEntity entity = null;

        try {
            jsonDecks.put("decks", unsyncedDecks);
            entity = new StringEntity(jsonDecks.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }

        // Built by string concatenation; for user id 7 the query is "?user_id=7&sync=all".
        String url = Helper.getSyncUrl() + "?user_id=" + userId + "&sync=all";

        // Unlike the term methods, offline mode here shows a long toast instead of returning
        // silently.
        if (!this.helper.offlineModeEnabled()) {
            RestClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The reply must be an object with a boolean "success" and a "decks" array;
                    // the array is serialised back to a string for insertDecks, as non-trending
                    // and with no favourite date.
                    if (insertChangesToDatabase) {
                        try {
                            String result = new String(response, Charset.forName("UTF-8"));

                            JSONObject jsonObj = new JSONObject(result);

                            if (jsonObj.getBoolean("success")) {
                                insertDecks(jsonObj.getJSONArray("decks").toString(), 0, null);
                            }
                        } catch (JSONException e) {

                        }
                    }

                    // Set all as uploaded
                    FlashcardDeck flashcardDeck = new FlashcardDeck(context);
                    // Sits outside the flag check and the try, so decks are marked uploaded after
                    // any successful response, even one that failed to parse.
                    flashcardDeck.markAllDecksAsUploadedToServer();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        } else {
            Toast.makeText(context, "Couldn't sync your flashcards, please check your Internet connection.", Toast.LENGTH_LONG).show();
        }
    }

    // Just sync favorite decks
    public void syncFavoriteFlashcards(SimpleDateFormat dateFormat, int userId, final Boolean insertChangesToDatabase) {
        // As in syncTerms, the timestamp is taken at call time and captured for the callback.
        final String favoriteDate = dateFormat.format(new Date());

        FlashcardDeck flashcardDeck = new FlashcardDeck(context);
        ArrayList<FlashcardDeck> unsyncedFavoriteDecks = flashcardDeck.getUnsyncedFavoredDecks();
        ArrayList<FlashcardDeck> unsyncedUnfavoriteDecks = flashcardDeck.getUnsyncedUnfavoredDecks();

        String[] favoriteDeckIds = new String[unsyncedFavoriteDecks.size()];
        for (int i = 0; i < unsyncedFavoriteDecks.size(); i++) {
            // Decks are identified to the server by their server ids, not their local row ids.
            favoriteDeckIds[i] = String.valueOf(unsyncedFavoriteDecks.get(i).getServer_id());
        }

        String[] unfavoriteDeckIds = new String[unsyncedUnfavoriteDecks.size()];
        for (int i = 0; i < unsyncedUnfavoriteDecks.size(); i++) {
            unfavoriteDeckIds[i] = String.valueOf(unsyncedUnfavoriteDecks.get(i).getServer_id());
        }

        // Get content
        RequestParams requestParams = new RequestParams();
        // This endpoint takes an "action" parameter on the deck URL rather than the "type" used by
        // the API URL.
        requestParams.put("action", "sync_favorited_decks");
        requestParams.put("user_id", String.valueOf(userId));

        if (favoriteDeckIds.length > 0) {
            requestParams.put("favorited_deck_id_string", Helper.implode(",", favoriteDeckIds));
        }

        if (unfavoriteDeckIds.length > 0) {
            requestParams.put("unfavorited_deck_id_string", Helper.implode(",", unfavoriteDeckIds));
        }

        if (!this.helper.offlineModeEnabled()) {
            RestClient.get(Helper.getDeckUrl(), requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String result = new String(response, Charset.forName("UTF-8"));

                    if (insertChangesToDatabase) {
                        // Passing favoriteDate makes insertDecks stamp returned decks that are not
                        // yet favoured, whether they are new or already stored.
                        insertDecks(result, 0, favoriteDate);
                    }

                    // Set all as uploaded
                    FlashcardDeck flashcardDeck = new FlashcardDeck(context);
                    // As in syncModFlashcards, marking happens after any successful response,
                    // whether or not anything was inserted.
                    flashcardDeck.markAllDecksAsUploadedToServer();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        } else {
            // Offline mode gives the user feedback here but changes no local state.
            Toast.makeText(context, "Couldn't sync favored flashcards, please check your Internet connection.", Toast.LENGTH_LONG).show();
        }
    }

    // Gets recommended decks and saves them in the database
    public void getRecommendedDecks(int userId) {
        RequestParams requestParams = new RequestParams();
        // Requests recommended decks for the user from the deck URL; in offline mode nothing is
        // requested and no message is shown.
        requestParams.put("action", "get_recommended");
        requestParams.put("user_id", String.valueOf(userId));

        if (!this.helper.offlineModeEnabled()) {
            RestClient.get(Helper.getDeckUrl(), requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String result = new String(response, Charset.forName("UTF-8"));
                    // isTrending 1 flags every newly inserted deck from this reply as trending;
                    // decks already stored are not changed.
                    insertDecks(result, 1, null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        }
    }

    // Insert decks JSON String data
    private void insertDecks(String result, int isTrending, String favoriteDate) {
        // The input must be a JSON array of deck objects, each with its cards inline; userIds
        // collects the owners that still need a user-info request.
        try {
            ArrayList<String> userIds = new ArrayList<String>();
            JSONArray recommendedJson = new JSONArray(result);

            for (int i = 0; i < recommendedJson.length(); i++) {
                JSONObject deckJson = recommendedJson.getJSONObject(i);

                // Read before the existence check so that owners of new decks can be checked
                // against local users below.
                int userId = deckJson.getInt("user_id");

                FlashcardDeck flashcardDeck = new FlashcardDeck(context);
                // The server id decides the path: an unknown deck is inserted with its cards, a
                // known one can only gain a favourite date.
                flashcardDeck.loadByServerId(deckJson.getInt("id"));

                if (!flashcardDeck.exists()) {
                    flashcardDeck.setServer_id(deckJson.getInt("id"));
                    flashcardDeck.setName(deckJson.getString("name"));
                    flashcardDeck.setSubject(deckJson.getString("subject"));
                    flashcardDeck.setDescription(deckJson.getString("description"));
                    // The server's update time is stored as given, with no reformatting.
                    flashcardDeck.setDt_update(deckJson.getString("dt_update"));
                    flashcardDeck.setIs_public(deckJson.getInt("public"));
                    flashcardDeck.setUser_id(deckJson.getInt("user_id"));
                    flashcardDeck.setIs_deleted(deckJson.getInt("deleted"));
                    // Set only on insert, so a deck keeps its trending flag from the reply that
                    // first stored it.
                    flashcardDeck.setIs_trending(isTrending);
                    flashcardDeck.setUpload_to_server(0); // Came from the server, no need to upload

                    // Save favorite date if favorite date is present and
                    // deck isn't favored yet
                    if (favoriteDate != null && !flashcardDeck.isFavored()) {
                        flashcardDeck.setDt_favored(favoriteDate);
                    }

                    // insert() returns the local row id, cast to int. Cards below store this local
                    // id as deck_id, not the server id read from deckJson.
                    int id = (int)flashcardDeck.insert();

                    // Save cards from this deck
                    JSONArray cards = deckJson.getJSONArray("cards");
                    // Cards are inserted only for new decks; the cards of a deck that is already
                    // stored are not read or refreshed.
                    for (int j = 0; j < cards.length(); j++) {
                        JSONObject cardJson = cards.getJSONObject(j);
                        Flashcard card = new Flashcard(context);
                        card.setServer_id(cardJson.getInt("id"));
                        card.setDeck_id(id);
                        card.setFront(cardJson.getString("front_content"));
                        card.setBack(cardJson.getString("back_content"));
                        card.setDt_update(cardJson.getString("dt_update"));
                        card.setUpload_to_server(0); // Came from the server, no need to upload
                        card.insert();
                    }

                    // See if we need information about the user, and if so,
                    // add their id to the list of ids that we'll fetch
                    // information for.
                    User user = new User(context);
                    // The owner is looked up by server user id; the list only grows for users with
                    // no local row.
                    user.loadByUserId(userId);

                    // Ids are compared as strings, so two decks by user 7 add "7" once and
                    // getUsers asks for it only once.
                    if (!user.exists() && !userIds.contains(String.valueOf(userId))) {
                        userIds.add(String.valueOf(userId));
                    }
                } else {
                    // Check if deck is favored and if it isn't, save favorite
                    // date in the deck and update it
                    if (favoriteDate != null && !flashcardDeck.isFavored()) {
                        // For a stored deck only the favourite date changes; name, cards and other
                        // server fields in the reply are ignored. An exception anywhere in the
                        // loop also skips the getUsers call after it.
                        flashcardDeck.setDt_favored(favoriteDate);
                        flashcardDeck.update(false);
                    }
                }
            }

            // Fetch all users that still have no information about them
            getUsers(userIds);
        } catch (JSONException e) {

        } catch (NullPointerException npe) {

        }
    }

    // Get specific user info (user name, picture, etc.)
    private void getUsers(ArrayList<String> userIdsList) {
        // An empty list sends no request; this is the usual case when every deck owner is already
        // stored.
        if (userIdsList.size() > 0) {
            String[] userIds = new String[userIdsList.size()];
            // toArray fills the presized array, and implode joins it, so ["7", "9"] becomes "7,9".
            userIds = userIdsList.toArray(userIds);
            String userIdString = Helper.implode(",", userIds);

            RequestParams requestParams = new RequestParams();
            // Uses the general API URL with a "type" parameter, unlike the deck endpoints.
            requestParams.put("type", "get_user_info");
            requestParams.put("user_id_string", userIdString);

            if (!this.helper.offlineModeEnabled()) {
                RestClient.get(Helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String result = new String(response, Charset.forName("UTF-8"));

                        try {
                            JSONArray users = new JSONArray(result);

                            if (users.length() > 0) {
                                for (int i = 0; i < users.length(); i++) {
                                    JSONObject userJson = users.getJSONObject(i);

                                    // Each user object must carry name, picture and user_id; a
                                    // missing key ends the loop, and users inserted before it
                                    // stay.
                                    String name = userJson.getString("name");
                                    // The reply's email is not read; every user stored here gets
                                    // an empty email.
                                    String email = "";
                                    String picture = userJson.getString("picture");
                                    int userId = userJson.getInt("user_id");

                                    User user = new User(context);
                                    user.setName(name);
                                    user.setEmail(email);
                                    user.setImage(picture);
                                    user.setUser_id(userId);
                                    // Every user in the reply is inserted, without checking
                                    // whether it was among the ids requested.
                                    user.insert();
                                }
                            }
                        } catch (JSONException e) {

                        } catch (NullPointerException npe) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
            }
        }
    }
}
