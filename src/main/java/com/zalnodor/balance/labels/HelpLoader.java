/*
 * Builds the HTML for update notices from provider ids, looking up each id in the repository to
 * get its display name.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.text.TextUtils;

import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.model.Provider;

/**
 * Texts the notices and the version history show.
 */
public final class HelpLoader {

    /**
     * An HTML block: the title in bold, then one line per provider, by its repository name (the id
     * when the repository no longer has it).
     */
    public static String buildProviderList(Context context, String[] providerIds, int titleRes) {
        // The title and every name are HTML-escaped, so a name holding < or & shows as text and
        // cannot break the markup. Example: ids {"a", "b"} where only a is found give
        // "<b>Title</b><br>Name of a<br>b".
        StringBuilder html = new StringBuilder("<b>").append(TextUtils.htmlEncode(context.getString(titleRes))).append("</b>");
        for (String id : providerIds) {
            Provider provider = RepositoryDao.findById(context, id);
            html.append("<br>").append(TextUtils.htmlEncode(provider != null ? provider.getName() : id));
        }
        return html.toString();
    }
}
