/*
 * Binds a list of flashcard decks to RecyclerView cards and wires up each card's actions.
 * onBindViewHolder fills a ViewHolder with the deck's update age, its name and card count, and
 * optionally its author. It then attaches click handlers: a favourite star for decks owned by
 * other users, an edit and delete menu for the app user's own decks, and study and quiz buttons.
 * The flashcardDecks list is shared state: unfavouriting on the favourites screen and deleting
 * both take an item out of it and call notifyItemRemoved with that item's index, so the
 * RecyclerView stays in step with the list. The app user whose id decides ownership is read once
 * from Helper at construction.
 */
package bd.mobile.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.DeckEditActivity;
import bd.mobile.FlashcardQuizActivity;
import bd.mobile.FlashcardStudyActivity;
import bd.mobile.R;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.fragments.decks.FavoritesFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;
import bd.mobile.ui.TypefaceSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    private List<FlashcardDeck> flashcardDecks = Collections.emptyList();
    private Context context;
    private Helper helper;
    private User user;
    private Boolean showAuthorDetails;
    /**
     * Checked only by the favourite toggle: when it is a FavoritesFragment, unfavouriting also
     * removes the card from the list.
     */
    private Fragment fragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Reassigned on every bind; the click listeners read it when clicked, so they always act
         * on the deck currently bound to this holder.
         */
        public FlashcardDeck flashcardDeck;
        public TextView name;
        public TextView deckUpdateDate;
        public TextView author;
        public ImageView control;
        public ImageView authorImage;
        public Button study;
        public Button quiz;

        public ViewHolder(View v) {
            super(v);
            this.deckUpdateDate = (TextView) v.findViewById(R.id.deckUpdateDate);
            this.control = (ImageView) v.findViewById(R.id.deckFavorited);
            this.name = (TextView) v.findViewById(R.id.deckName);
            this.author = (TextView) v.findViewById(R.id.deckAuthorName);
            this.authorImage = (ImageView) v.findViewById(R.id.deckAuthorImage);
            this.study = (Button) v.findViewById(R.id.flashcardStudy);
            this.quiz = (Button) v.findViewById(R.id.flashcardQuiz);
        }
    }

    public RecyclerAdapter(Context context, Helper helper, List<FlashcardDeck> flashcardDecks, boolean showAuthorDetails, Fragment fragment) {
        this.context = context;
        this.helper = helper;
        this.showAuthorDetails =  showAuthorDetails;
        this.user = helper.getAppUser();
        this.flashcardDecks = flashcardDecks;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card uses the same layout, so viewType is not consulted.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_flashcard_recycler, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.flashcardDeck = flashcardDecks.get(position);

        // The stored update time is parsed as yyyy-MM-dd HH:mm:ss in the default time zone, then
        // shown as a relative age or, from two weeks on, as month name, day and year.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat output = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        Date today = new Date();
        try {
            Date date = input.parse(holder.flashcardDeck.getDt_update());
            long diff = today.getTime() - date.getTime();
            // TimeUnit.convert truncates, so 47 hours gives 1 day and anything under 24 hours
            // reads as moments ago.
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            if (days == 0) {
                holder.deckUpdateDate.setText("Updated moments ago");
            } else if (days == 1) {
                holder.deckUpdateDate.setText("Updated 1 day ago");
            } else if (days < 14) {
                holder.deckUpdateDate.setText("Updated " + days + " days ago");
            } else {
                holder.deckUpdateDate.setText(output.format(date));
            }
        } catch (ParseException ignored) {
        }

        // Decks owned by another user get a favourite star; the app user's own decks get an
        // overflow menu instead.
        if (user.getUser_id() != holder.flashcardDeck.getUser_id()) {
            // Tinted here and cleared in the other branch, because a recycled holder may have been
            // bound to the other kind of deck.
            holder.control.setColorFilter(Color.rgb(255, 172, 7));
            if (holder.flashcardDeck.isFavored()) {
                holder.control.setImageResource(R.drawable.ic_fa_star);
            } else {
                holder.control.setImageResource(R.drawable.ic_fa_star_o);
            }
            holder.control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.flashcardDeck.isFavored()) {
                        holder.flashcardDeck.unfavorite();
                        holder.control.setImageResource(R.drawable.ic_fa_star_o);
                        // On the favourites screen an unfavourited deck no longer belongs, so its
                        // card is removed; the loop finds the index by id before removal, because
                        // notifyItemRemoved needs the position the deck held.
                        if (fragment instanceof FavoritesFragment) {
                            int position = 0;
                            for (FlashcardDeck flashcardDeckItem : flashcardDecks) {
                                if (flashcardDeckItem.getId() == holder.flashcardDeck.getId()) {
                                    break;
                                } else {
                                    position++;
                                }
                            }

                            // List.remove(Object) drops the first element equal to this deck, and
                            // notifyItemRemoved then animates the card at the index found above.
                            flashcardDecks.remove(holder.flashcardDeck);
                            notifyItemRemoved(position);
                        }

                        // The cast requires the adapter's context to be an Activity.
                        helper.showMessageToast(context.getResources().getString(R.string.deck_unfavorited), (Activity) context, Toast.LENGTH_SHORT);
                    } else {
                        holder.flashcardDeck.favorite(Helper.getYmdHisFormat());
                        holder.control.setImageResource(R.drawable.ic_fa_star);

                        helper.showMessageToast(context.getResources().getString(R.string.deck_favorited), (Activity) context, Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            holder.control.clearColorFilter();
            holder.control.setImageResource(R.drawable.ic_fa_ellipsis_v);
            holder.control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popup = new PopupMenu(context, v);

                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        public void onDismiss(PopupMenu popupMenu) {
                            popupMenu.dismiss();
                        }
                    });
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Item ids come from the menu_flashcard_control menu inflated below;
                            // any other id is left unhandled by returning false.
                            switch (menuItem.getItemId()) {
                                case R.id.action_edit:
                                    Intent intent = new Intent(context, DeckEditActivity.class);
                                    intent.putExtra("deck_id", holder.flashcardDeck.getId());
                                    context.startActivity(intent);
                                    return true;
                                case R.id.action_delete:
                                    // Deletion waits for confirmation; the negative button only
                                    // cancels the dialog.
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.delete_deck_title)
                                            .setMessage(R.string.delete_deck_message)
                                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The index is found before anything is removed,
                                                    // since removal shifts later decks down; deleting
                                                    // the third deck removes index 2 and tells the
                                                    // RecyclerView to animate position 2 away.
                                                    int position = 0;
                                                    for (FlashcardDeck flashcardDeckItem : flashcardDecks) {
                                                        if (flashcardDeckItem.getId() == holder.flashcardDeck.getId()) {
                                                            break;
                                                        } else {
                                                            position++;
                                                        }
                                                    }

                                                    // The deck's own delete() runs first, then the
                                                    // in-memory list and the RecyclerView are updated to
                                                    // match.
                                                    holder.flashcardDeck.delete();
                                                    flashcardDecks.remove(position);
                                                    notifyItemRemoved(position);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    MenuInflater inflater = popup.getMenuInflater();
                    // A new popup and menu are built on each tap of the control.
                    inflater.inflate(R.menu.menu_flashcard_control, popup.getMenu());
                    popup.show();
                }
            });
        }

        // For a deck named " Verbs " with 12 cards this gives "Verbs   12 cards": the trimmed
        // name, three spaces, then the count suffix.
        String title = holder.flashcardDeck.getName().trim() + "   " + holder.flashcardDeck.getCardsCount() + " cards";
        SpannableString s = new SpannableString(title);
        // Both spans start at the trimmed name's length, 5 in the example, and run to the end, 16,
        // so only the spaces and the "12 cards" suffix are styled; the same trim must be used in
        // both places or the boundary shifts.
        s.setSpan(new TypefaceSpan(context, "Roboto/Roboto-LightItalic.ttf"),
                holder.flashcardDeck.getName().trim().length(), s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.8f), holder.flashcardDeck.getName().trim().length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.name.setText(s);
        // The bold title typeface applies to the whole view, while the spans above restyle the
        // suffix inside it.
        holder.name.setTypeface(FontCache.get(Helper.getTitleBoldTypefaceString(), context));

        // A User is loaded by the deck's user id on every bind to get the author's name and image.
        User author = new User(context);
        author.loadByUserId(holder.flashcardDeck.getUser_id());

        // Author views are hidden when details are turned off for this list or when no such user
        // is found.
        if (!showAuthorDetails | !author.exists()) {
            holder.author.setVisibility(View.GONE);
            holder.authorImage.setVisibility(View.GONE);
        } else {
            // Recycled holders may have had the author views hidden
            holder.author.setVisibility(View.VISIBLE);
            holder.authorImage.setVisibility(View.VISIBLE);
            holder.author.setText("By " + author.getName());
            helper.loadImage(author.getImage(), holder.authorImage, 400);
        }

        // Applied even when the author view is hidden, so it is already in place if a later bind
        // shows it.
        holder.author.setTypeface(FontCache.get(Helper.getDefaultTypefaceString(), context));
        holder.study.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent flashcardsIntent = new Intent(context, FlashcardStudyActivity.class);
                flashcardsIntent.putExtra("deck_id", holder.flashcardDeck.getId());
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not
                // an Activity.
                flashcardsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(flashcardsIntent);
            }
        });
        // Same launch as study, but opens the quiz screen for the deck under "deck_id".
        holder.quiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent flashcardsIntent = new Intent(context, FlashcardQuizActivity.class);
                flashcardsIntent.putExtra("deck_id", holder.flashcardDeck.getId());
                flashcardsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(flashcardsIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the live list, so it drops by one right after either removal path.
        return flashcardDecks.size();
    }
}
