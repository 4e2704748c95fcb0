/*
 * Stand-in for cardslib's CardArrayAdapter, which no registry here serves: only the members the app calls.
 * Inflates each card's inner layout, lets the card fill it and hands a tap on it to the card's listener.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = getItem(position);
        // convertView is ignored and every call inflates a new view, unlike cardslib, which reuses
        // views inside a CardView.
        View view = LayoutInflater.from(getContext()).inflate(card.getInnerLayout(), parent, false);
        card.setupInnerViewElements((ViewGroup) view, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (card.getOnClickListener() != null) {
                    card.getOnClickListener().onClick(card, v);
                }
            }
        });
        return view;
    }
}
