/*
 * Edits one flashcard deck, chosen by the deck_id intent extra, on two screens that slide over
 * each other: a card list and a form for the deck's own fields. onCreate loads the deck and its
 * cards, seeds an empty deck with two cards, fills both screens and wires the buttons.
 * setupEditForm animates between the screens and keeps CURRENT_SCREEN and the action bar title in
 * step. Adding a card launches CardEditActivity with request code 1, and onActivityResult folds
 * the returned card back into the shared cards list. The sync button posts the deck as JSON and
 * writes the server's ids back onto the local deck and its cards.
 */
package bd.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import bd.mobile.adapters.RecyclerEditAdapter;
import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeckEditActivity extends ActionBarActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter = null;
    private RecyclerView.LayoutManager mLayoutManager;
    private Context context;
    private FlashcardDeck deck;
    /**
     * The same list object is handed to RecyclerEditAdapter, so every change made to it here is
     * followed by one of the adapter's notify calls.
     */
    private ArrayList<Flashcard> cards;

    private Button deckSync;
    private Button deckSave;
    private Button mcardsAdd;
    private TextView mcardsCounter;
    private TextView deckSyncBar;
    private Switch deckShare;
    private EditText deckTitle;
    private EditText deckSubject;
    private EditText deckDescription;
    private Helper helper;
    /**
     * Holds the share switch's state between toggles; it is written to the deck only when Save is
     * pressed.
     */
    private boolean checked;

    /**
     * Screen ids that are compared with CURRENT_SCREEN. Because they are final and set to
     * constants, they can serve as switch case labels.
     */
    private final int EDIT_CARDS_SCREEN = 0;
    private final int EDIT_DECK_SCREEN = 1;
    /**
     * The form currently showing. It starts on the card list and changes only when a slide
     * animation in setupEditForm ends.
     */
    private int CURRENT_SCREEN = EDIT_CARDS_SCREEN;

    private String TAG = "BD App -DECKEDITACTIVITY";

    @Override
    public void onCreate(Bundle savedInstanceState) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.BD_PrimaryDark));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deck_edit);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        context = this;
        helper = (Helper) getApplication();
        helper.setContext(context);


        Intent intent = getIntent();
        // An absent extra gives id 0, which no deck has, so the screen closes below.
        Integer deck_id = intent.getIntExtra("deck_id",0);
        deck = new FlashcardDeck(context);
        deck.loadById(deck_id);
        //Check if deck id is valid
        if(deck.exists()) {
            cards = deck.getCards();

            //An empty deck gets two starter cards
            if(cards.size() == 0) {
                // Each starter card gets server id 0 and upload flag 1 and is inserted first. The
                // row id returned by insert is put back on the card, so a later result from
                // CardEditActivity can match the card by id.
                Flashcard card = new Flashcard(context);
                card.setServer_id(0);
                card.setDeck_id(deck.getId());
                card.setFront("My first card");
                card.setBack("My first card back");
                card.setDt_update(Helper.getYmdHisFormat().format(new Date()));
                card.setUpload_to_server(1);
                int id = (int)card.insert();
                card.setId(id);
                cards.add(card);
                card = new Flashcard(context);
                card.setServer_id(0);
                card.setDeck_id(deck.getId());
                card.setFront("My second card");
                card.setBack("My second card back");
                card.setDt_update(Helper.getYmdHisFormat().format(new Date()));
                card.setUpload_to_server(1);
                id = (int)card.insert();
                card.setId(id);
                cards.add(card);
            }
        } else {
            // The return is needed because finish does not stop onCreate, and the view setup below
            // reads cards, which is still null here.
            finish();
            return;
        }

        deckSyncBar = (TextView) findViewById(R.id.deckSyncBar);

        mRecyclerView = (RecyclerView) findViewById(R.id.flashcardsList);
        mcardsCounter = (TextView) findViewById(R.id.cardsCounter);
        // The counter reads "N cards", for example "2 cards" for a freshly seeded deck; the
        // adapter is given the same TextView.
        mcardsCounter.setText(cards.size() + " cards");
        mcardsCounter.setTextColor(getResources().getColor(R.color.White));
        deckSync = (Button) findViewById(R.id.deckSync);
        mcardsAdd = (Button) findViewById(R.id.cardsAdd);


        // The stored dt_update is parsed with the yyyy-MM-dd HH:mm:ss pattern, shifted by the
        // current local zone offset and shown as month, day and time. With an offset of two hours,
        // a stored 10:00 shows as 12:00. A value that does not parse leaves the bar with its
        // layout text.
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = formatter.parse(deck.getDt_update());
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();

            /* date formatter in local timezone */

            int localOffset = tz.getOffset(System.currentTimeMillis());

            cal.setTimeInMillis(date.getTime() + localOffset);
            formatter = new SimpleDateFormat ("MMMM dd, HH:mm");
            deckSyncBar.setText("Last sync: " + formatter.format(cal.getTime()));
            
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new RecyclerEditAdapter(context, helper, deck.getId(), cards, mcardsCounter);
        mRecyclerView.setAdapter(mAdapter);

        deckSync.setOnClickListener(new View.OnClickListener() {
            // A single dialog is created with the listener and reused on every tap.
            ProgressDialog syncDialog = new ProgressDialog(context);
            @Override
            public void onClick(View v) {
                // The deck is stamped and saved before the body is built, so the posted JSON
                // carries the new update time.
                deck.setDt_update(Helper.getYmdHisFormat().format(new Date()));
                deck.update(true);

                // The body is {"decks":[...]} holding just this deck, and the URL adds the user id
                // and the sync=one and android=1 flags.
                JSONArray decks = new JSONArray();
                decks.put(deck.toJson(false));
                StringEntity se = null;
                try {
                    JSONObject postObj = new JSONObject();
                    postObj.put("decks", decks);
                    se = new StringEntity(postObj.toString(), "application/json", "UTF-8");

                } catch (UnsupportedEncodingException | JSONException e) {
                }
                User user = helper.getAppUser();
                String url = Helper.getSyncUrl() + "?user_id="+ user.getUser_id()+"&sync=one&android=1";
                RestClient.post(context, url, se, "application/json", new AsyncHttpResponseHandler () {
                    // Set once the server's ids are stored; only then does onFinish show a new sync time.
                    boolean synced = false;

                    @Override
                    public void onStart() {
                        syncDialog.setMessage("Sync to the cloud, please wait ... ");
                        syncDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        String jsonResponse = new String(response, Charset.forName("UTF-8"));
                        try {
                            // phone_card_ids and online_card_ids are read as parallel arrays,
                            // where entry i of each names the same card. For example, phone ids
                            // [12,13] with online ids [501,502] give card 12 server id 501 and
                            // card 13 server id 502.
                            JSONObject jsonObj = new JSONObject(jsonResponse);
                            deck.setServer_id( jsonObj.getInt("online_deck_id") );
                            deck.update(false);
                            JSONArray card_ids = jsonObj.getJSONArray("phone_card_ids");
                            // One Flashcard object is reloaded for each id instead of a new object
                            // being made per card.
                            Flashcard card = new Flashcard(context);
                            for(int i=0; i < card_ids.length(); i++) {
                                int phone_card_id = card_ids.getInt(i);
                                int online_card_id = jsonObj.getJSONArray("online_card_ids").getInt(i);
                                card.loadById(phone_card_id);
                                card.setServer_id(online_card_id);
                                card.setDeck_id(deck.getId());
                                card.update(false);
                            }
                            synced = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        syncDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // A failed request only closes the dialog and changes no local data.
                        syncDialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        // The handler calls onFinish after either outcome, so this guard limits
                        // the new sync time to a response that was fully applied.
                        if (!synced) return;
                        Calendar cal = Calendar.getInstance();
                        String date;
                        SimpleDateFormat dateFormat;
                        dateFormat = new SimpleDateFormat ("MMMM dd, HH:mm");
                        date = dateFormat.format(cal.getTime());
                        deckSyncBar.setText("Last sync: " +date);
                    }

                });
            }
        });
        // Opens CardEditActivity for a new card with empty front and back and the current card
        // count. Request code 1 is the code onActivityResult checks.
        mcardsAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), CardEditActivity.class);
            intent.putExtra("current", cards.size());
            intent.putExtra("deck_id", deck.getId());
            intent.putExtra("front", "");
            intent.putExtra("back", "");
            ((Activity) v.getContext()).startActivityForResult(intent, 1);
            }
        });


        deckTitle = (EditText) findViewById(R.id.deckTitle);
        deckSubject = (EditText) findViewById(R.id.deckSubject);
        deckDescription = (EditText) findViewById(R.id.deckDescription);
        deckShare = (Switch) findViewById(R.id.deckShare);
        deckSave = (Button) findViewById(R.id.deckSave);

        deckTitle.setText(deck.getName());
        deckTitle.setSelection(deckTitle.getText().length());
        deckSubject.setText(deck.getSubject());
        deckSubject.setSelection(deckSubject.getText().length());
        deckDescription.setText(deck.getDescription());
        deckDescription.setSelection(deckDescription.getText().length());
        // is_public is stored as an int, and any non-zero value shows the switch as on.
        checked = deck.getIs_public() == 0 ? false : true;
        deckShare.setChecked(checked);

        deckShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked = isChecked;
            }
        });

        deckSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save copies the three text fields and the share flag, stamps the time, stores
                // the deck, then slides back to the card list.
                deck.setName(deckTitle.getText().toString());
                deck.setSubject(deckSubject.getText().toString());
                deck.setDescription(deckDescription.getText().toString());
                deck.setDt_update(Helper.getYmdHisFormat().format(new Date()));
                deck.setIs_public( checked ? 1: 0 );
                deck.update(true);
                RelativeLayout editCardsForm = (RelativeLayout) findViewById(R.id.editCards);
                setupEditForm(editCardsForm, EDIT_CARDS_SCREEN);
            }
        });

        if(null!= getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_edit_cards));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_primary));
        }
    }

    /**
     * The start form is chosen from CURRENT_SCREEN. When the target is already the start form
     * nothing happens; otherwise the start form slides out left while the target slides in from
     * the right.
     */
    private void setupEditForm(final RelativeLayout targetForm, final int STATUS) {
        RelativeLayout startForm;
        Animation slideOutLeft;
        final Animation slideInRight;

        switch ( CURRENT_SCREEN ) {
            case EDIT_DECK_SCREEN:
                startForm = (RelativeLayout) findViewById(R.id.editDeck);
                break;
            default:
                startForm = (RelativeLayout) findViewById(R.id.editCards);
                break;
        }
        if (startForm.getId() != targetForm.getId()) {
            slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            slideInRight = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);

            final RelativeLayout finalStartForm = startForm;
            slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The incoming slide starts together with the outgoing one, so both forms move
                    // at the same time.
                    targetForm.startAnimation(slideInRight);
                    targetForm.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finalStartForm.setVisibility(View.GONE);
                    // The state and title change only when the outgoing slide ends, so a request
                    // made during the slide still treats the old form as the start.
                    CURRENT_SCREEN = STATUS;
                    updateTitle();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startForm.startAnimation(slideOutLeft);
        }
    }
    private void updateTitle() {
        // The card-list title is the default; only the deck screen overrides it.
        int string = R.string.title_edit_cards;
        switch (CURRENT_SCREEN) {
            case EDIT_DECK_SCREEN:
                string = R.string.title_edit_deck;
                break;
        }
        getSupportActionBar().setTitle( context.getResources().getString(string) );
    }

    /**
     * Handles the result of request code 1 from the add button. The extras card_id, front and back
     * either update a listed card in place or, if no listed card has that id, append the card
     * loaded from storage.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                Bundle extra = data.getExtras();
                Integer card_id = extra.getInt("card_id");
                String front = extra.getString("front");
                String back = extra.getString("back");
                // i counts the position being examined so the adapter can be notified at that
                // index. With cards of ids 5, 6 and 7 and a returned id of 9, the loop reaches i =
                // 2 without a match, loads card 9 and appends it at index 3, and the counter shows
                // "4 cards".
                int i = 0;
                for(Flashcard card : cards) {
                    if (card.getId() == card_id) {
                        card.setFront(front);
                        card.setBack(back);
                        mAdapter.notifyItemChanged(i);
                        break;
                    } else if(i == cards.size() - 1) {
                        // Card not in the list yet: append it and stop iterating the modified list
                        Flashcard inner = new Flashcard(context);
                        inner.loadById(card_id);
                        cards.add(inner);
                        mcardsCounter.setText(cards.size() + " cards");
                        mAdapter.notifyItemInserted(cards.size() - 1);
                        break;
                    }
                    i++;
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deck_edit, menu);

        // The two menu items switch between the deck form and the card list through setupEditForm.
        MenuItem editDeck = menu.findItem(R.id.editDeck);
        editDeck.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RelativeLayout editDeckForm = (RelativeLayout) findViewById(R.id.editDeck);
                setupEditForm(editDeckForm, EDIT_DECK_SCREEN);
                return false;
            }
        });

        MenuItem editCards = menu.findItem(R.id.editCards);
        editCards.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RelativeLayout editCardsForm = (RelativeLayout) findViewById(R.id.editCards);
                setupEditForm(editCardsForm, EDIT_CARDS_SCREEN);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back from the deck form returns to the card list instead of leaving the activity.
        if( CURRENT_SCREEN != EDIT_CARDS_SCREEN ) {
            RelativeLayout editCardsForm = (RelativeLayout) findViewById(R.id.editCards);
            setupEditForm(editCardsForm, EDIT_CARDS_SCREEN);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up button behaves like back: it returns to the card list first and finishes only
            // from there.
            if( CURRENT_SCREEN != EDIT_CARDS_SCREEN ) {
                    RelativeLayout editCardsForm = (RelativeLayout) findViewById(R.id.editCards);
                    setupEditForm(editCardsForm, EDIT_CARDS_SCREEN);
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    public void finish() {
        super.finish();
        // After finishing, the soft keyboard is hidden through the focused view's window token, so
        // it does not stay open over the previous screen.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
