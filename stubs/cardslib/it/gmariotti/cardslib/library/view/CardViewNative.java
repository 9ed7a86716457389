// Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written from the
// app's calls, with only the members that the app uses. It shows a card as its header and, for a
// CardWithList, one bound row per list object.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        if (!(card instanceof CardWithList)) {
            return;
        }
        final CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (list.header != null) {
            View header = inflater.inflate(list.header.innerLayout, this, false);
            addView(header);
            list.header.setupInnerViewElements(header);
        }
        for (final CardWithList.ListObject row : list.children) {
            View view = list.setupChildView(row, inflater.inflate(list.getChildLayoutId(), this, false));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getOnItemClickListener() != null) {
                        row.getOnItemClickListener().onItemClick(row);
                    }
                }
            });
            addView(view);
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
