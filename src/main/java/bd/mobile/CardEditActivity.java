/*
 * Edits one flashcard or creates a new one in a deck: the intent supplies the deck and card ids,
 * the card's position and its current front and back text, which prefill the form. Saving rejects
 * empty sides, stamps the deck's update time, then updates the existing card or inserts a new one
 * flagged for upload, and returns the card id and text to the caller with RESULT_OK. Leaving with
 * unsaved edits asks for confirmation, and finish also hides the soft keyboard.
 */
package bd.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.helpers.Helper;

import java.util.Date;

public class CardEditActivity extends ActionBarActivity {
	private String TAG = "BD App -CARDEDITACTIVITY";

	private Context context;
	private FlashcardDeck deck;
	private Flashcard card;
	private Helper helper;
    private EditText title;
	private EditText front;
	private EditText back;
	private TextView counter;

	/**
	 * Text the form opened with; onBackPressed compares the fields against it to detect edits.
	 */
	private String frontContent, backContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.Black));
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_edit);

		counter = (TextView) findViewById(R.id.cardCounter);
		title = (EditText) findViewById(R.id.title);
		front = (EditText) findViewById(R.id.front);
		back = (EditText) findViewById(R.id.back);

		// Replaces the default opening animation with the app's slide-in and scale pair.
		this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

		context = this;
		helper = (Helper) getApplication();
		helper.setContext(context);

		Intent intent = getIntent();
		int current = intent.getIntExtra("current", 0);
		int card_id = intent.getIntExtra("card_id", 0);
		int deck_id = intent.getIntExtra("deck_id", 0);

		frontContent = (String) intent.getCharSequenceExtra("front");
        backContent = (String) intent.getCharSequenceExtra("back");

        deck = new FlashcardDeck(context);
		deck.loadById(deck_id);

		card = new Flashcard(context);
		card.loadById(card_id);

		// A new card (card_id 0) is not yet in the deck, so the total counts it: current 2 in a
		// 10-card deck shows 3 of 11 cards.
		int cardsCount = (card_id > 0) ? deck.getCardsCount() : deck.getCardsCount() + 1;

		this.counter.setText((current + 1) + " of " + cardsCount + " cards");

        title.setText(deck.getName());
		front.setText(frontContent);
		// Puts the cursor at the end of the prefilled text.
		front.setSelection(front.getText().length());
		back.setText(backContent);
		back.setSelection(back.getText().length());

        if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_primary));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_card_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			this.finish();
		} else if (id == R.id.save) {
			// Both sides must be non-empty; a blank side shows a dialog and the screen stays open.
			if (front.getText().toString().equals("") || back.getText().toString().equals("")) {
				new AlertDialog.Builder(context)
					.setTitle(R.string.invalid_card)
					.setMessage(R.string.edit_card_empty_content_error)
                    .setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
			} else {
                // The deck's update time changes on every save, whether the card is new or edited.
                deck.setDt_update(Helper.getYmdHisFormat().format(new Date()));
                deck.update(true);

                int card_id = 0;

                // A positive id means the card was loaded from storage and is updated in place;
                // otherwise it is inserted with server id 0 and marked for upload.
                if (card.getId() > 0) {
                    card_id = card.getId();
                }

                card.setFront(front.getText().toString());
                card.setBack(back.getText().toString());
                card.setDt_update(Helper.getYmdHisFormat().format(new Date()));

                if (card_id > 0) {
                    card.update(true);
                } else {
                    card.setServer_id(0);
                    card.setDeck_id(deck.getId());
                    card.setUpload_to_server(1);
                    // The id returned by insert becomes the card id passed back to the caller.
                    card_id = (int) card.insert();
                }

                // The caller receives the saved id and the final text of both sides.
                Bundle bundle = new Bundle();
                bundle.putInt("card_id", card_id);
                bundle.putString("front", front.getText().toString());
                bundle.putString("back", back.getText().toString());

                Intent returnIntent = new Intent();
                returnIntent.putExtras(bundle);

                setResult(RESULT_OK, returnIntent);

				finish();

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Any difference from the starting text brings up the discard dialog, as does a null
		// starting text when the extras were absent, since equals(null) is false.
		if (front.getText().toString().equals(frontContent) && back.getText().toString().equals(backContent)) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(context)
					.setTitle(R.string.discard_changes_title)
					.setMessage(R.string.discard_changes_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Calls the base back handling directly so this override does not run
							// again.
							CardEditActivity.super.onBackPressed();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
		}
	}

	/**
	 * Hides the soft keyboard for whichever view still has focus, so it does not stay open after
	 * the screen closes.
	 */
	@Override
	public void finish() {

		super.finish();

		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
