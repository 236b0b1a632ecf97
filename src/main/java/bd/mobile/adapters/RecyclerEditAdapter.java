/*
 * Binds the flashcards of one deck to editable rows. A row tap starts the card editor for result
 * with the card's position and contents, and the delete icon removes the card from the database
 * and from the list. It then notifies the RecyclerView and rewrites the counter text. The adapter
 * works on the caller's own list object, so removals here shrink that list too.
 */
package bd.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bd.mobile.CardEditActivity;
import bd.mobile.R;
import bd.mobile.db.Flashcard;
import bd.mobile.helpers.Helper;

import java.util.List;

/**
 * The cards of the deck being edited. A tap opens the card in CardEditActivity for result 1, and
 * the delete icon soft-deletes the card and updates the counter.
 */
public class RecyclerEditAdapter extends RecyclerView.Adapter<RecyclerEditAdapter.ViewHolder> {

    private Context context;
    private int deckId;
    /**
     * The caller's list, not a copy; removing an item here changes what the caller sees.
     */
    private List<Flashcard> cards;
    /**
     * Rewritten after each delete with the current card count.
     */
    private TextView counterView;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView front;
        public TextView back;
        public ImageView delete;

        public ViewHolder(View v) {
            super(v);
            front = (TextView) v.findViewById(R.id.cardFront);
            back = (TextView) v.findViewById(R.id.cardBack);
            delete = (ImageView) v.findViewById(R.id.cardDelete);
        }
    }

    public RecyclerEditAdapter(Context context, Helper helper, int deckId, List<Flashcard> cards, TextView counterView) {
        this.context = context;
        this.deckId = deckId;
        this.cards = cards;
        this.counterView = counterView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_flashcard_edit, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Flashcard card = cards.get(position);
        holder.front.setText(card.getFront());
        holder.back.setText(card.getBack());

        // The position is read at click time, since rows move when others are deleted.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than taken from the bound position, since
                // notifyItemRemoved shifts the rows after a deleted one.
                int current = holder.getAdapterPosition();
                Flashcard card = cards.get(current);
                Intent intent = new Intent(context, CardEditActivity.class);
                // The position is sent along so the result handler can find which row to update.
                intent.putExtra("current", current);
                intent.putExtra("card_id", card.getId());
                intent.putExtra("deck_id", deckId);
                intent.putExtra("front", card.getFront());
                intent.putExtra("back", card.getBack());
                ((Activity) context).startActivityForResult(intent, 1);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                // The card is fetched and deleted before it is removed from the list; removing
                // first would delete the following card instead.
                cards.get(current).delete();
                cards.remove(current);
                notifyItemRemoved(current);
                // For example, deleting one of 5 cards shows "4 cards".
                counterView.setText(cards.size() + " cards");
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
}
