/*
 * Maps a "#"-prefixed group or field key to a localized display title. Fixed keys pick a string
 * resource, "#country_" keys become a country name, and any other key yields null.
 */
package com.zalnodor.balance.labels;

import android.content.Context;

import com.zalnodor.balancepro.R;

import java.util.Locale;

/* This class is tool for get title for common objects (Often - Provider or commono groups)
* */
public final class ResourceTitles {

    /**
     * The checks run in order and stop at the first match. A null key fails every equals call and
     * the null guard and returns null. Unknown keys also return null, so callers need their own
     * fallback.
     */
    public static String getTitle(Context context, String groupNameExt){
        String result = null;
        if("#phone_num".equals(groupNameExt))
            result = context.getString(R.string.name_phone_num);
        else if("#telephony".equals(groupNameExt))
            result = context.getString(R.string.name_telephony);
        else if("#inet_providers".equals(groupNameExt))
            result = context.getString(R.string.name_inet_providers);
        else if("#tv_iptel".equals(groupNameExt))
            result = context.getString(R.string.name_tv_iptel);
        else if("#finance".equals(groupNameExt))
            result = context.getString(R.string.name_finance);
        else if("#hosting".equals(groupNameExt))
            result = context.getString(R.string.name_hosting);
        else if("#transport".equals(groupNameExt))
            result = context.getString(R.string.name_transport);
        else if("#weather".equals(groupNameExt))
            result = context.getString(R.string.name_weather);
        else if("#bonus".equals(groupNameExt))
            result = context.getString(R.string.name_bonus);
        else if("#shops".equals(groupNameExt))
            result = context.getString(R.string.name_shops);
        else if("#games".equals(groupNameExt))
            result = context.getString(R.string.name_games);
        else if("#other".equals(groupNameExt))
            result = context.getString(R.string.name_other);
        else if("#inter".equals(groupNameExt))
            result = context.getString(R.string.country_inter);
        else if("#custom".equals(groupNameExt))
            result = context.getString(R.string.name_custom);
        else if(groupNameExt != null && groupNameExt.startsWith("#country_")){
            // Index 9 is the length of "#country_", so "#country_de" gives "de".
            String countryCode = groupNameExt.substring(9);
            // "inter" is not a region code, so it reuses the international title. Other codes go
            // to a Locale with an empty language, whose getDisplayCountry gives the country name
            // in the device's default language, e.g. "de" → "Germany" on an English device.
            if("inter".equals(countryCode))
                result = context.getString(R.string.country_inter);
            else
                result = new Locale("", countryCode).getDisplayCountry();
        }
        else if("#login".equals(groupNameExt))
            result = context.getString(R.string.account_login_title);
        else if("#password".equals(groupNameExt))
            result = context.getString(R.string.account_password_title);
        else if("#region".equals(groupNameExt))
            result = context.getString(R.string.account_region_title);
        return result;
    }
}
