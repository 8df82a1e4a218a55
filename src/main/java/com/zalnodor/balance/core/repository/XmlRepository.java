/*
 * Runs a provider's XML script for one account. A subclass's prepare() must store the parsed
 * XmlNode in document; until it does, the getters return null or 0 and fetchStatusCode throws
 * "[06.1]". The document links back to this repository, which supplies the script's services.
 * resolveValue and resolveTemplate expand ${prefix.name} placeholders from the account, variables,
 * cookies, dates, phone data and ancestor node results. applyFilter and applyFunction transform
 * values, while setVariable keeps state in this instance and setProperty writes into the account.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.zalnodor.balance.core.account.AccountProvider;
import com.zalnodor.balance.core.exceptions.ApiVersionException;
import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.phone.PhoneNumber;
import com.zalnodor.balance.core.util.Base64Helper;
import com.zalnodor.balance.core.util.HashUtils;
import com.zalnodor.balance.core.util.HtmlUtils;
import com.zalnodor.balance.core.util.Logger;
import com.zalnodor.balance.core.repository.xml.function.AddFunction;
import com.zalnodor.balance.core.repository.xml.function.DivFunction;
import com.zalnodor.balance.core.repository.xml.function.EncryptFunction;
import com.zalnodor.balance.core.repository.xml.function.HmacMd5Function;
import com.zalnodor.balance.core.repository.xml.function.HmacSha1Function;
import com.zalnodor.balance.core.repository.xml.function.HtmlWrapFunction;
import com.zalnodor.balance.core.repository.xml.function.IndexFunction;
import com.zalnodor.balance.core.repository.xml.function.LengthFunction;
import com.zalnodor.balance.core.repository.xml.function.MaxFunction;
import com.zalnodor.balance.core.repository.xml.function.MinFunction;
import com.zalnodor.balance.core.repository.xml.function.MulFunction;
import com.zalnodor.balance.core.repository.xml.function.Pkcs5Function;
import com.zalnodor.balance.core.repository.xml.function.RandomFunction;
import com.zalnodor.balance.core.repository.xml.function.Rt2AuthBfFunction;
import com.zalnodor.balance.core.repository.xml.function.SubFunction;
import com.zalnodor.balance.core.repository.xml.function.XmlFunction;
import com.zalnodor.balance.core.repository.xml.ParsedNode;
import com.zalnodor.balance.core.repository.xml.PreferenceXmlElement;
import com.zalnodor.balance.core.repository.xml.XmlElement;
import com.zalnodor.balance.core.repository.xml.XmlNode;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class XmlRepository extends AccountProvider {

    /**
     * Provider key, set in the constructor.
     */
    protected String providerKey;
    /**
     * Passed from Provider.getXml() by RepositoryManager; in this class it only appears in error
     * messages.
     */
    String xmlFile;
    /**
     * Root of the parsed script, set by a subclass's prepare(); null until then.
     */
    XmlNode document;
    /**
     * Named items in first-insertion order; adding a name again replaces the element but keeps its
     * original position, as LinkedHashMap does.
     */
    private final Map<String, XmlElement> itemsByName = new LinkedHashMap<>();
    /**
     * Created by the first setVariable or setNumericVariable call, so it stays null for a script
     * that sets none.
     */
    private Map<String, String> variables;

    /**
     * Only stores the key and script name; document stays null until prepare() runs.
     */
    public XmlRepository(Context ctx, String providerKey, String xmlFile) throws ProviderException {
        super(ctx);
        this.providerKey = providerKey;
        this.xmlFile = xmlFile;
    }

    @Override
    public final String getProviderKey() {
        return providerKey;
    }

    /**
     * The url attribute of the document root, also given by provider.url in resolveValue and by
     * RepositoryManager.getProviderUrl.
     */
    public final String getUrl() {
        return document != null ? document.getAttribute("url") : null;
    }

    /**
     * Adds the item to the collection by its name, replacing an item with the same name.
     * Items without a name are ignored.
     *
     * @param item - new item
     */
    public final void addItem(XmlElement item) {
        if (item.getAttribute("name") != null) {
            itemsByName.put(item.getAttribute("name"), item);
        }
    }

    /**
     * A field of the account form the script declares, kept among the items by its name.
     */
    public final void addPreference(PreferenceXmlElement preference) {
        addItem(preference);
    }

    /**
     * Returns a live view of every named item, preferences or not, in insertion order; later
     * addItem calls show through it.
     */
    public final Iterable<XmlElement> getPreferences() {
        return itemsByName.values();
    }

    /**
     * Returns 200 when minUpdateInterval skips the run and 1 after the script has run; the
     * external-command branch skips both the version and interval checks.
     */
    @Override
    public final int fetchStatusCode() throws Exception {
        if (document == null) {
            throw new ProviderException("[06.1]", providerKey + ',' + xmlFile);
        }

        if (TextUtils.isEmpty(this.externalCommand)) {
            // A script declaring a versionCode above the installed app's causes
            // ApiVersionException; a failed package lookup skips the check.
            if ((document.getVersionCode() > 0)) {
                PackageInfo pinfo;
                try {
                    pinfo = document.getRepository().getContext().getPackageManager().getPackageInfo(document.getRepository().getContext().getPackageName(), 0);
                    if (pinfo.versionCode < document.getVersionCode()) {
                        throw new ApiVersionException();
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            long interval = System.currentTimeMillis() - getAccount().getUpdateTime();
            // minUpdateInterval is in seconds: with 60 and a last update 30 s ago, 30000 < 60000,
            // so 200 is returned and the script does not run.
            if (document.getMinUpdateInterval() > 0 && System.currentTimeMillis() - getAccount().getUpdateTime() < document.getMinUpdateInterval() * 1000) {
                Logger.log("minUpdateInterval = " + document.getMinUpdateInterval() + ". Account updated " + interval / 1000 + " second ago");
                return 200;
            }
            document.execute();
            return 1;
        } else {
            // The external command is run once only. It is cleared in finally, so a failed run
            // does not repeat it on the next call.
            final String externalCommand = this.externalCommand;
            try {
                if (document == null) {
                    throw new ProviderException("[06.2]", providerKey + ',' + xmlFile);
                }
                document.executeWithInput(externalCommand);
            } finally {
                this.externalCommand = null;
            }
            return 1;
        }
    }

    public final void setVariable(String name, String value) {
        setVariable(name, value, null);
    }

    /**
     * With valueType "int" the value is truncated first, so "3.7" becomes "3"; any other type, or
     * null, stores it as given.
     */
    public final void setVariable(String name, String value, String valueType) {
        if (variables == null) {
            variables = new HashMap<>();
        }
        if ("int".equalsIgnoreCase(valueType)) {
            value = toIntString(value);
        }
        // A repeated name overwrites the earlier value.
        variables.put(name, value);
    }

    public final void setNumericVariable(String name, double value) {
        setNumericVariable(name, value, null);
    }

    public final void setNumericVariable(String name, double value, String valueType) {
        if (variables == null) {
            variables = new HashMap<>();
        }

        // BigDecimal.valueOf takes the double's shortest decimal form, and UP rounds away from
        // zero. So 0.1 becomes "0.10", 2.5 becomes "2.50" and -1.234 becomes "-1.24".
        BigDecimal bd = BigDecimal.valueOf(value);
        // With valueType "int" the rounded string is then truncated, so 2.5 ends as "2" and -1.234
        // as "-1".
        String stringValue = bd.setScale(2, RoundingMode.UP).toPlainString();
        if ("int".equalsIgnoreCase(valueType)) {
            stringValue = toIntString(stringValue);
        }
        variables.put(name, stringValue);

    }

    /**
     * Converts the value to an integer string by discarding the fractional part and
     * converting the integer part
     *
     * @param value the value to be converted
     * @return the integer string
     */
    private static String toIntString(String value) {
        // toBigInteger drops the fraction toward zero, so "-2.9" gives "-2"; text BigDecimal
        // cannot parse, or null, is logged and returned unchanged.
        try {
            BigDecimal decimal = new BigDecimal(value);
            BigInteger integer = decimal.toBigInteger();
            int intValue = integer.intValue();
            value = String.valueOf(intValue);
        } catch (Exception ex) {
            Logger.log("Exception when try convert to int value ", ex);
            ex.printStackTrace();
        }
        return value;
    }

    public final String getVariable(String name) {
        return findVariable(name, true);
    }

    /**
     * Returns null both when the map is absent and when the name is missing; the log line is
     * written only in the first case, before any variable has been set.
     */
    public final String findVariable(String name, boolean logIfMissing) {
        if (variables != null) {
            return variables.get(name);
        } else {
            if (logIfMissing) {
                Logger.log("Variable ${var." + name + "} is missing.");
            }
            return null;
        }
    }

    /**
     * Written into the account's own property map, so property.* in resolveValue reads back values
     * set here.
     */
    public final void setProperty(String name, String value) {
        getAccount().getProperties().put(name, value);
    }

    /**
     * Parse string as structured name and return value by name, for example:
     * - account.login
     * - account.password
     * - result.1, result.length
     * - var.variableName
     * - property.propertyName
     * - phone.code - get phone country code from account login
     * - phone.number - get phone number (without country code) from account login
     * If no value is found, the parent node is asked.
     *
     * @param node    : node whose result is used
     * @param varName : structured name
     * @return : value or null
     */
    public final String resolveValue(XmlNode node, String varName) {
        // Only the first two dot-separated tokens are used, so "var.a.b" looks up "a"; a name
        // without a dot returns null at once, with no fallback to the parent.
        String result = null;
        String[] tokens = varName.split("\\.");
        if (tokens.length < 2)
            return null;

        // account
        if ("account".equalsIgnoreCase(tokens[0])) {
            // Other account.* names give null and so fall back to the parent.
            if ("login".equalsIgnoreCase(tokens[1])) {
                result = getAccount().getLogin();
            } else if ("password".equalsIgnoreCase(tokens[1])) {
                result = getAccount().getPassword();
            }
            // result
        } else if ("result".equalsIgnoreCase(tokens[0])) {
            if (TextUtils.isDigitsOnly(tokens[1])) {
                // The index is 1-based: a String result answers only result.1, and for {"a","b"}
                // result.2 gives "b".
                int index = Integer.valueOf(tokens[1]);
                // Without a parent there is no result to read, and the fallback below needs a
                // parent too, so the name resolves to null.
                if (node.getParent() != null) {
                    Object value = node.getParent().getResult();
                    if (value instanceof String && index == 1) {
                        result = (String) value;
                    } else if (value instanceof String[] && ((String[]) value).length >= index) {
                        result = ((String[]) value)[index - 1];
                    }
                }
            } else if ("length".equalsIgnoreCase(tokens[1])) {
                // "0" is non-null, so result.length never falls back to an ancestor and reports
                // the direct parent's result only.
                result = "0";
                if (node.getParent() != null) {
                    Object value = node.getParent().getResult();
                    if (value instanceof String) {
                        result = "1";
                    } else if (value instanceof Object[]) {
                        result = String.valueOf(((Object[]) value).length);
                    }
                }
            }
            // provider
        } else if ("provider".equalsIgnoreCase(tokens[0])) {
            if ("url".equalsIgnoreCase(tokens[1])) {
                result = getUrl();
            }
            // variables
        } else if ("var".equalsIgnoreCase(tokens[0])) {
            if (variables != null && variables.containsKey(tokens[1])) {
                result = findVariable(tokens[1], true);
            }
            // property
        } else if ("property".equalsIgnoreCase(tokens[0])) {
            String name = tokens[1];
            if (getAccount().getProperties().containsKey(name)) {
                result = getAccount().getProperties().get(name);
            } else {
                Logger.log("Property ${property." + name + "} is missing.");
            }
            // functions
        } else if ("function".equalsIgnoreCase(tokens[0])) {
            if ("time".equalsIgnoreCase(tokens[1])) {
                // function.time and date.long both give the current epoch milliseconds.
                result = "" + System.currentTimeMillis();
            }
            // cookies
        } else if ("cookie".equalsIgnoreCase(tokens[0])) {
            // findCookie is inherited; if no cookie has that name the result is null and the
            // lookup moves on to the parent.
            HttpCookie cookie = findCookie(tokens[1]);
            if (cookie != null) {
                result = cookie.getValue();
            }
            // phone
        } else if ("phone".equalsIgnoreCase(tokens[0])) {
            // PhoneNumber.parse runs on the account login; if it returns null, every phone.* name
            // resolves to null at this level.
            PhoneNumber number = PhoneNumber.parse(getAccount().getLogin());
            if (number != null) {
                if ("code".equalsIgnoreCase(tokens[1])) {
                    result = number.getCode();
                } else if ("number".equalsIgnoreCase(tokens[1])) {
                    result = number.getNumber();
                } else if ("codeBY".equalsIgnoreCase(tokens[1])) {
                    result = number.getCodeBy();
                } else if ("numberBY".equalsIgnoreCase(tokens[1])) {
                    result = number.getNumberBy();
                } else if ("country".equalsIgnoreCase(tokens[1])) {
                    result = number.getCountry();
                }
            }
        } else if ("date".equalsIgnoreCase(tokens[0])) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            if ("long".equalsIgnoreCase(tokens[1])) {
                result = "" + System.currentTimeMillis();
            } else if ("year".equalsIgnoreCase(tokens[1])) {
                result = "" + calendar.get(Calendar.YEAR);
            } else if ("month".equalsIgnoreCase(tokens[1])) {
                // Padded to two digits, so March gives "03"; the day below is padded the same way.
                int month = calendar.get(Calendar.MONTH) + 1;
                result = (month <= 9 ? "0" : "") + month; // NOTE: in JAVA month - from 0 to 11
            } else if ("day".equalsIgnoreCase(tokens[1])) {
                int day = calendar.get(Calendar.DATE);
                result = (day <= 9 ? "0" : "") + day;
            }
        } else {
            // current item result
            if (node.getParent() != null && node.getParent() instanceof ParsedNode) {
                ParsedNode parsedNode = (ParsedNode) node.getParent();
                if (parsedNode.getType().equalsIgnoreCase(tokens[0])) { // same item type
                    try {
                        result = parsedNode.getValue(tokens[1]);
                    } catch (ParseException e) {
                        Logger.log("Exception in ${" + tokens[0] + "." + tokens[1] + "}.");
                        Logger.log(e.getMessage());
                    }
                }
            }
        }
        // The fallback climbs one level per call, and each level reads its own parent's result, so
        // at the second step result.1 reads the grandparent's result.
        if (result == null && node.getParent() != null) {
            return resolveValue(node.getParent(), varName);
        }
        return result;
    }

    /**
     * Substitute template ${varName} to value; placeholders without a value are left as they are.
     * Template's pattern:<br>
     * result.index = number<br>
     * account.login = user account login<br>
     * account.password = user account password<br>
     *
     * @param template text for parse and replace
     */
    public final String resolveTemplate(XmlNode node, CharSequence template) {
        StringBuffer result = new StringBuffer();
        // A name is word characters, any single character, then word characters or hyphens, so
        // "${var.user-id}" matches and "${x}" does not.
        Pattern pattern = Pattern.compile("\\$\\{(\\w+.(\\w|-)+)\\}");
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            String varName = matcher.group();
            // cut wrapper ${ + }
            varName = varName.substring(2, varName.length() - 1);
            // replace variable with its value if one is found
            String value = resolveValue(node, varName);
            // An empty string counts as no value, so appendReplacement is skipped and the
            // placeholder is copied as is by the next appendReplacement or by appendTail.
            if (!TextUtils.isEmpty(value)) {
                // The value is quoted, so appendReplacement copies its dollar signs and backslashes
                // literally instead of reading them as group references or escapes.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public final String applyFilter(String text, String filterName) {
        // An unknown filter name gives null, and "false" passes the text through unchanged.
        String result = null;
        if ("md5".equalsIgnoreCase(filterName)) {
            // The digest string from HashUtils.md5 is upper-cased.
            result = HashUtils.md5(text).toUpperCase();
        } else if ("htmlDecode".equalsIgnoreCase(filterName)) {
            // Html.fromHtml decodes entities and drops markup, so toString() gives plain text.
            result = Html.fromHtml(text).toString();
        } else if ("urlEncode".equalsIgnoreCase(filterName)) {
            try {
                // The script can choose the encoding through the variable __charset; a missing or
                // empty one means UTF-8, and an unsupported one is logged and gives null.
                String charset = findVariable("__charset", true);
                if (TextUtils.isEmpty(charset)) {
                    charset = "UTF-8";
                }
                result = java.net.URLEncoder.encode(text, charset);
            } catch (UnsupportedEncodingException e) {
                Logger.log("URLEncoder.encode() error!");
            }
        } else if ("base64".equalsIgnoreCase(filterName)) {
            // getBytes() uses the platform default charset, and NO_WRAP keeps the output on one
            // line.
            result = Base64Helper.encode(text.getBytes(), Base64.NO_WRAP);
        } else if ("escapedChars".equalsIgnoreCase(filterName)) {
            try {
                // An empty or null text leaves the result null rather than giving an empty string.
                if (!TextUtils.isEmpty(text)) {
                    // decode &#NNNN; entities, copying the rest of the text as is
                    StringBuilder sb = new StringBuilder(text.length());
                    Matcher matcher = Pattern.compile("&#\\d{4};").matcher(text);
                    int index = 0;
                    String group;
                    while (matcher.find()) {
                        if (index < matcher.start()) {
                            sb.append(text, index, matcher.start());
                        }
                        // Exactly four digits are matched, so only "&#0000;" to "&#9999;". The
                        // number is split into two big-endian bytes and decoded as UTF-16, e.g.
                        // "&#0065;" gives "A".
                        group = matcher.group().substring(2, 6);
                        int decimal = Integer.parseInt(group);
                        byte[] bytes = {(byte) (decimal >> 8), (byte) decimal};
                        sb.append(new String(bytes, "UTF-16"));
                        index = matcher.end();
                    }
                    if (index < text.length()) {
                        sb.append(text, index, text.length());
                    }
                    result = sb.toString();
                }
            } catch (UnsupportedEncodingException e) {
                Logger.log("Encoding error (HTML Decode)!");
            }
        } else if ("htmlRemove".equalsIgnoreCase(filterName)) {
            result = HtmlUtils.stripTags(text).trim();
        } else if ("toLowerCase".equalsIgnoreCase(filterName)) {
            // toLowerCase uses the default locale.
            result = text.toLowerCase();
        } else if ("false".equalsIgnoreCase(filterName)) {
            result = text;
        } else if ("unescape".equalsIgnoreCase(filterName)) {
            // unescapeJava turns Java escapes such as \n or \t into the characters they denote.
            result = StringEscapeUtils.unescapeJava(text);
        }
        return result;
    }

    public final Object applyFunction(XmlNode node, Object text, String functions) {
        // Null or empty function text gives null without logging.
        if (TextUtils.isEmpty(functions)) return null;

        // Placeholders are resolved before splitting, so a comma inside a resolved value adds a
        // parameter: "div,${var.x}" with x = "100" gives {"div","100"}, and the whole array, name
        // included, goes to the function's constructor.
        String[] params = resolveTemplate(node, functions).split(",");
        // split drops trailing empty strings, so text made only of commas, such as ",,", gives an
        // empty array.
        if (params.length == 0) {
            Logger.log(node.getAttribute("name") + ": function name is empty.");
            return null;
        }

        Object result = null;
        String name = params[0];
        final XmlFunction function;
        if ("index".equalsIgnoreCase(name)) {
            function = new IndexFunction(params);
        } else if ("div".equalsIgnoreCase(name)) {
            function = new DivFunction(params);
        } else if ("add".equalsIgnoreCase(name)) {
            function = new AddFunction(params);
        } else if ("sub".equalsIgnoreCase(name)) {
            function = new SubFunction(params);
        } else if ("mul".equalsIgnoreCase(name)) {
            function = new MulFunction(params);
        } else if ("min".equalsIgnoreCase(name)) {
            function = new MinFunction(params);
        } else if ("max".equalsIgnoreCase(name)) {
            function = new MaxFunction(params);

        } else if ("HmacSHA1".equalsIgnoreCase(name)) {
            function = new HmacSha1Function(params);
        } else if ("HmacMD5".equalsIgnoreCase(name)) {
            function = new HmacMd5Function(params);
        } else if ("encrypt".equalsIgnoreCase(name)) {
            function = new EncryptFunction(params);
        } else if ("PKCS5".equalsIgnoreCase(name)) {
            function = new Pkcs5Function(params);
        } else if ("RT2AuthBf".equalsIgnoreCase(name)) {
            function = new Rt2AuthBfFunction(params);

        } else if ("htmlWrap".equalsIgnoreCase(name)) {
            function = new HtmlWrapFunction(params);
        } else if ("length".equalsIgnoreCase(name)) {
            function = new LengthFunction(params);
        } else if ("random".equalsIgnoreCase(name)) {
            function = new RandomFunction(params);
        } else {
            // An unknown name is not logged and returns null.
            function = null;
        }
        if (function != null) {
            // A null from the function is logged with the node's name attribute and then returned.
            result = function.apply(text);
            if (result == null) {
                Logger.log(node.getAttribute("name") + ": result of execution function \"" + functions + "\" is NULL.");
            }
        }
        return result;
    }

    public final String getValue(String name) throws Exception {
        return document != null ? document.findChild(name).getAttribute("value") : null;
    }

    public final int getVersionCode() {
        return document != null ? document.getVersionCode() : 0;
    }

    public final String getTitle() {
        return document != null ? document.getTitle() : null;
    }

    public final String getDescription() {
        return document != null ? document.getDescription() : null;
    }

    public final String[] getExternalCommands() {
        return document != null ? document.getExternalCommands() : null;
    }

    /**
     * A setting of the script's provider element (loginInputType, password) for the account form.
     */
    public final String getProviderAttribute(String name) {
        return document != null ? document.getAttribute(name) : null;
    }
}
