/*
 * Builds the home screen: a term-of-the-day card, a random trending term, up to two category
 * listings and a promo of three trending flashcard decks. onCreateView sets fonts, the Helper
 * application object and Settings. loadHomeContentFromDb then picks the data source: the home
 * content JSON saved in Settings, which loadHomeContentFromJson parses, or local categories when
 * nothing is saved. Both paths end in loadTerms and loadCategories, which fill the inflated view
 * held in the view field. When no saved content was found, loadTerms posts one retry three seconds
 * later that reloads Settings, parses only the term of the day and redraws its card.
 */
package bd.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.mobile.DecksActivity;
import bd.mobile.FlashcardStudyActivity;
import bd.mobile.R;
import bd.mobile.TermActivity;
import bd.mobile.db.Article;
import bd.mobile.db.Category;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Settings;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Set to true once saved home content is found; while it is false, loadTerms schedules the
     * delayed retry.
     */
    private Boolean todLoaded = false;
    /**
     * Caps both the local category query and the loop in loadCategories.
     */
    private static final int MAX_CATEGORIES = 2;
    private static final int MAX_DEFINITION_LENGTH = 160;
    private static final int ALLOWED_CARD_LENGTH = 30;
    private Context context;
    private View view = null;
    /**
     * Filled only from the "tod" object of the home content JSON; while it is null, loadTod hides
     * the card.
     */
    private Term tod = null;
    private Settings settings;
    private Tracker googleTracker = null;
    private Typeface defaultTypeface;
    private Typeface titleTypeface;
    private Helper helper;
    String trackerBaseName = "HomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        context = getActivity();
        // The field copy is what the helper methods below search for their views, so it must be
        // set before any of them runs.
        this.view = view;

        defaultTypeface = FontCache.get(Helper.getDefaultTypefaceString(), getActivity());
        titleTypeface = FontCache.get(Helper.getTitleBoldTypefaceString(), getActivity());

        // Assumes the application object is a Helper; its context is set before it is used for
        // tracking and layout work.
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);

        settings = new Settings(context);
        // Must be loaded before loadHomeContentFromDb reads the saved home content.
        settings.load();

        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        loadHomeContentFromDb();
        FlashcardDeck flashcardDeck = new FlashcardDeck(context);
        ArrayList<FlashcardDeck> decks = flashcardDeck.getTrendingDecks(3);
        // loadFlashcardsPromo fills three fixed slots with get(0), get(1) and get(2), so anything
        // other than exactly three decks hides the whole promo.
        if(decks.size() == 3){
            loadFlashcardsPromo(decks);
        }else{
            LinearLayout flashcardsPromo = (LinearLayout) view.findViewById(R.id.flashcardsPromo);
            flashcardsPromo.setVisibility(View.GONE);
        }

        return view;
    }

    private void loadFlashcardsPromo(ArrayList<FlashcardDeck> decks){
        RelativeLayout exploreFlashcards = (RelativeLayout) view.findViewById(R.id.exploreFlashcards);
        exploreFlashcards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent flashcardsIntent = new Intent(context, DecksActivity.class);
                startActivity(flashcardsIntent);
            }
        });

        TextView popularFlashcards = (TextView) view.findViewById(R.id.popularFlashcards);
        popularFlashcards.setTypeface(defaultTypeface);

        RelativeLayout deckOne = (RelativeLayout) view.findViewById(R.id.deckOne);
        TextView deckTitleOne = (TextView) view.findViewById(R.id.deckTitleOne);

        RelativeLayout deckTwo = (RelativeLayout) view.findViewById(R.id.deckTwo);
        TextView deckTitleTwo = (TextView) view.findViewById(R.id.deckTitleTwo);

        RelativeLayout deckThree = (RelativeLayout) view.findViewById(R.id.deckThree);
        TextView deckTitleThree = (TextView) view.findViewById(R.id.deckTitleThree);

        deckTitleOne.setTypeface(defaultTypeface);
        deckTitleTwo.setTypeface(defaultTypeface);
        deckTitleThree.setTypeface(defaultTypeface);

        // Each slot's deck is captured as final so that its click listener can pass that deck's id
        // as "deck_id".
        final FlashcardDeck flashcardDeckOne = decks.get(0);
        // shorten text if necessary
        deckTitleOne.setText(helper.truncate(flashcardDeckOne.getName(), ALLOWED_CARD_LENGTH));
        deckOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent flashcardsIntent = new Intent(context, FlashcardStudyActivity.class);
                flashcardsIntent.putExtra("deck_id", flashcardDeckOne.getId());
                context.startActivity(flashcardsIntent);
            }
        });


        final FlashcardDeck flashcardDeckTwo = decks.get(1);
        deckTitleTwo.setText(helper.truncate(flashcardDeckTwo.getName(), ALLOWED_CARD_LENGTH));
        deckTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent flashcardsIntent = new Intent(context, FlashcardStudyActivity.class);
                flashcardsIntent.putExtra("deck_id", flashcardDeckTwo.getId());
                context.startActivity(flashcardsIntent);
            }
        });


        final FlashcardDeck flashcardDeckThree = decks.get(2);
        deckTitleThree.setText(helper.truncate(flashcardDeckThree.getName(), ALLOWED_CARD_LENGTH));
        deckThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent flashcardsIntent = new Intent(context, FlashcardStudyActivity.class);
                flashcardsIntent.putExtra("deck_id", flashcardDeckThree.getId());
                context.startActivity(flashcardsIntent);
            }
        });
    }

    /**
     * Load terms and categories from the last saved home content if possible, otherwise load
     * from local storage.
     */
    private void loadHomeContentFromDb(){
        if (settings.getLastHomeContent() != null) {
            // Set before parsing so that loadTerms skips the retry; the JSON error path sets it
            // back to false.
            todLoaded = true;
            loadHomeContentFromJson(settings.getLastHomeContent(), false);
        } else {
            // With nothing saved, categories come from local storage, and the term-of-the-day card
            // stays hidden until the retry finds content.
            Category category = new Category(context);
            ArrayList<Category> categories = category.getCategoriesWithTermsByLimit(MAX_CATEGORIES);
            loadTerms();
            loadCategories(categories);
        }
    }

    /**
     * When extractDataOnly is true, only this.tod is updated and no views are touched. Any JSON
     * error keeps the earlier tod; when views are loaded, the terms and categories then come from
     * local storage, as if no home content was saved.
     */
    private void loadHomeContentFromJson(String homeContent, Boolean extractDataOnly){
        try {
            JSONObject resultJson = new JSONObject(homeContent);
            // The content must hold an "articles" array and a "tod" object; a missing key or a
            // missing article string field throws JSONException.
            JSONArray articles = resultJson.getJSONArray("articles");
            JSONObject tod = resultJson.getJSONObject("tod");
            ArrayList<Category> homeCategories = new ArrayList<>();
            ArrayList<Integer> categoryIds = new ArrayList<>();
            // Seeding the list with 0 means a category whose getId() is 0 is never added.
            categoryIds.add(0);

            if(articles.length() > 0) {
                for (int x = 0; x < articles.length(); x++) {
                    JSONObject articleJson = articles.getJSONObject(x);
                    Article article = new Article(context);
                    article.setId(Integer.valueOf(articleJson.getString("id")));
                    article.setTitle(articleJson.getString("title"));
                    article.setAuthor(articleJson.getString("author"));
                    article.setImage(articleJson.getString("image"));
                    article.setContentPreview(articleJson.getString("content_preview"));
                    article.setUrl(articleJson.getString("url"));
                    // load in a category, and add it to our list if it hasn't been added previously
                    Category category = new Category(context);
                    category.loadBySlug(articleJson.getString("category_slug"));
                    // Keeps the first article's category once, in order; for example, articles in
                    // categories 5, 5 and 7 give the listings 5 and 7.
                    if(!categoryIds.contains(category.getId())) {
                        homeCategories.add(category);
                        categoryIds.add(category.getId());
                    }
                }
            }

            // length() counts the object's keys, so an empty "tod" object leaves this.tod as it
            // was.
            if(tod.length() > 0){
                Term todTerm = new Term(context);
                todTerm.setId(Integer.valueOf(tod.getString("id")));
                todTerm.setValue(tod.getString("name"));
                todTerm.setTodDefinition(tod.getString("definition"));
                this.tod = todTerm;
            }

            // The delayed retry passes true, so that it refreshes only this.tod and does not add
            // listings or terms a second time.
            if(!extractDataOnly) {
                loadTerms();
                loadCategories(homeCategories);
            }
        } catch (JSONException e) {
            // Json is probably malformed or null, so the terms and categories come from local storage
            if(!extractDataOnly) {
                // Resetting the flag makes loadTerms schedule the delayed retry, as on the path
                // where nothing was saved.
                todLoaded = false;
                loadTerms();
                loadCategories(new Category(context).getCategoriesWithTermsByLimit(MAX_CATEGORIES));
            }
        } catch (NullPointerException e) {
            // Json is probably malformed or null, don't add any categories or terms
        }
    }

    private void loadCategories(ArrayList<Category> categories){
        // The counter starts at 1 and rises after each listing, so with MAX_CATEGORIES 2 it
        // reaches 3 after the second listing and the loop breaks.
        int currentIteration = 1;
        Typeface defaultTypeface = FontCache.get(Helper.getDefaultTypefaceString(), context);
        LinearLayout categoryListingsLayout = (LinearLayout) view.findViewById(R.id.categoryListings);
        for (Category category : categories) {
            helper.loadCategoryListings(categoryListingsLayout, getActivity().getLayoutInflater(),
                    category, titleTypeface, defaultTypeface);
            currentIteration++;
            if(currentIteration > MAX_CATEGORIES) {
                break;
            }
        }
    }

    private void loadTod() {
        RelativeLayout todLayout = (RelativeLayout) view.findViewById(R.id.termOfDay);

        // The card stays hidden while tod is null and is shown again once the retry sets it.
        if(tod != null) {
            TextView topCategoryText = (TextView) view.findViewById(R.id.todTopCategoryText);
            TextView todName = (TextView) view.findViewById(R.id.todName);
            TextView todDefinition = (TextView) view.findViewById(R.id.todDefinition);
            ImageView todPronunciation = (ImageView) view.findViewById(R.id.todPronunciation);
            todName.setText(tod.getTermToSpeak());
            todDefinition.setText(tod.getTodDefinition());
            topCategoryText.setTypeface(defaultTypeface);
            todDefinition.setTypeface(defaultTypeface);
            todName.setTypeface(titleTypeface);
            todPronunciation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the tod field at click time, so it speaks the term the card currently
                    // shows.
                    helper.hearPronunciation(tod.getTermToSpeak());
                }

            });

            todLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TermActivity.class);
                    intent.putExtra("term_id", tod.getId());
                    startActivity(intent);
                }
            });

            // An earlier call may have hidden the card before the retry found a term, so it is
            // made visible again here.
            if(todLayout.getVisibility() == View.GONE) {
                todLayout.setVisibility(View.VISIBLE);
            }
        } else {
            todLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Load a trending term (random in this case)
     */
    private void loadTrendingTerm(){
        final Term trendingTerm = new Term(context);
        trendingTerm.loadRandomTerm();
        // With no term stored, the trending card keeps its layout defaults and gets no listeners.
        if(!trendingTerm.exists()){
            return;
        }
        TextView trendingTermText = (TextView) view.findViewById(R.id.trendingTermText);
        ImageView trendingPronunciation = (ImageView) view.findViewById(R.id.trendingPronunciation);
        TextView trendingTermName = (TextView) view.findViewById(R.id.trendingTermName);
        TextView trendingTermDefinition = (TextView) view.findViewById(R.id.trendingTermDefinition);

        trendingTermName.setText(trendingTerm.getTermToSpeak());
        // Shows at most MAX_DEFINITION_LENGTH (160) characters of the definition, as returned by
        // getDefinitionStringPart.
        trendingTermDefinition.setText(trendingTerm.getDefinitionStringPart(MAX_DEFINITION_LENGTH));

        trendingTermText.setTypeface(defaultTypeface);
        trendingTermDefinition.setTypeface(defaultTypeface);
        trendingTermName.setTypeface(titleTypeface);

        trendingPronunciation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.hearPronunciation(trendingTerm.getTermToSpeak());
            }

        });

        RelativeLayout trendingTermLayout = (RelativeLayout) view.findViewById(R.id.trendingTerm);
        trendingTermLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TermActivity.class);
                intent.putExtra("term_id", trendingTerm.getId());
                startActivity(intent);
            }
        });

    }

    private void loadTerms() {
        loadTod();
        loadTrendingTerm();

        // home content may be saved later, so try loading the term of the day again after a delay
        if(!todLoaded){
            // The Handler binds to the calling thread's looper, the UI thread from onCreateView,
            // so the runnable may touch views.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Settings is reloaded because home content may have been saved after the
                    // first load. Only loadTod runs afterward, not loadTerms, so the retry happens
                    // once and the trending term is not replaced.
                    settings.load();
                    loadHomeContentFromJson(settings.getLastHomeContent(), true);
                    loadTod();
                }
            }, 3000);

        }
    }
}
