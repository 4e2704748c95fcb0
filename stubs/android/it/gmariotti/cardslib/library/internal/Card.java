/*
 * Stand-in for cardslib's Card, which no registry here serves: only the members the app calls.
 * A card knows its inner layout, fills it in setupInnerViewElements and hands a tap to its listener.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    private final int innerLayout;
    private OnCardClickListener onClickListener;

    /**
     * The context is not kept in this stub, unlike cardslib's Card, which stores it.
     */
    public Card(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public void setOnClickListener(OnCardClickListener listener) {
        onClickListener = listener;
    }

    public OnCardClickListener getOnClickListener() {
        return onClickListener;
    }
}
