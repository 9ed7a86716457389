// Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written from the
// app's calls, with only the members that the app uses.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    public final int innerLayout;
    /** The title, which the app's headers bind in setupInnerViewElements(View). */
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated inner layout; the app's headers override it. */
    public void setupInnerViewElements(View view) {
    }
}
