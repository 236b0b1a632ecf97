package bd.mobile.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each asset font once and hands out the same Typeface afterwards.
 */
public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static synchronized Typeface get(String path, Context context) {
        Typeface typeface = fontCache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            fontCache.put(path, typeface);
        }
        return typeface;
    }
}
