/*
 * A small stand-in for the LitePal ORM (org.litepal), which no registry here serves.
 * initialize(Context) keeps the context whose database DataSupport opens.
 */
package org.litepal;

import android.content.Context;

public class LitePalApplication {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }

    /**
     * The context given to initialize, read by DataSupport (as in LitePal).
     */
    public static Context getContext() {
        return sContext;
    }
}
