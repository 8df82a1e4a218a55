/*
 * The stub's wrap returns a plain ContextWrapper with no font-applying inflater, unlike
 * Calligraphy, whose wrapper injects one.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the Calligraphy font library's context wrapper, which no registry serves: the
 * screens keep the system font.
 */
public final class CalligraphyContextWrapper {

    public static ContextWrapper wrap(Context base) {
        return new ContextWrapper(base);
    }
}
