// Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: written from the
// app's calls, with only the members that the app uses.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private final Context context;
    /** The switch that the app's cards turn off in initCard; it is only kept. */
    protected boolean enabled = true;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
