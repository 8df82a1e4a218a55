/*
 * Turns two kinds of XML into objects using SAX handlers driven by Android's Xml.parse. Catalog
 * XML becomes a flat list of Provider entries. Category, subcaterogy and provider elements in that
 * list are linked only through parent ids taken from the most recently opened element of the level
 * above. Config XML becomes a tree of XmlElement nodes: a stack holds the open elements, and each
 * new node is created with the current top as its parent. A node is attached to that parent as a
 * child only when its end tag arrives. Preference elements bypass the tree and go to the
 * XmlRepository, while the provider element writes its settings onto the root.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.repository.xml.AttributeXmlElement;
import com.zalnodor.balance.core.repository.xml.BalanceXmlElement;
import com.zalnodor.balance.core.repository.xml.CallbackXmlElement;
import com.zalnodor.balance.core.repository.xml.ContinueXmlElement;
import com.zalnodor.balance.core.repository.xml.CookieProcessorXmlElement;
import com.zalnodor.balance.core.repository.xml.CookieXmlElement;
import com.zalnodor.balance.core.repository.xml.DialogHeaderXmlElement;
import com.zalnodor.balance.core.repository.xml.DialogParamXmlElement;
import com.zalnodor.balance.core.repository.xml.DialogXmlElement;
import com.zalnodor.balance.core.repository.xml.ElseXmlElement;
import com.zalnodor.balance.core.repository.xml.ExecuteXmlElement;
import com.zalnodor.balance.core.repository.xml.ForeachXmlElement;
import com.zalnodor.balance.core.repository.xml.HttpHeaderXmlElement;
import com.zalnodor.balance.core.repository.xml.HttpParamXmlElement;
import com.zalnodor.balance.core.repository.xml.HttpXmlElement;
import com.zalnodor.balance.core.repository.xml.JsonXmlElement;
import com.zalnodor.balance.core.repository.xml.PlanXmlElement;
import com.zalnodor.balance.core.repository.xml.PreferenceXmlElement;
import com.zalnodor.balance.core.repository.xml.PropertyXmlElement;
import com.zalnodor.balance.core.repository.xml.ReturnXmlElement;
import com.zalnodor.balance.core.repository.xml.SearchXmlElement;
import com.zalnodor.balance.core.repository.xml.SleepXmlElement;
import com.zalnodor.balance.core.repository.xml.SubaccountXmlElement;
import com.zalnodor.balance.core.repository.xml.TableXmlElement;
import com.zalnodor.balance.core.repository.xml.ToastXmlElement;
import com.zalnodor.balance.core.repository.xml.VarXmlElement;
import com.zalnodor.balance.core.repository.xml.XmlElement;
import com.zalnodor.balance.labels.ResourceTitles;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CatalogParser {

    /**
     * Only these attribute names are copied onto a Provider, each looked up by exact name through
     * Attributes.getValue; any other attribute on a catalog element is ignored.
     */
    private static final String[] ATTRIBUTE_NAMES = new String[]{"id", "name",
            "type", "md5", "icon", "xml", "order"};

    /**
     * Reads the stream as UTF-8 and returns entries in the order their end tags were met, so a
     * category comes after all of its nested entries.
     */
    public static List<Provider> parseCatalog(InputStream is) throws Exception {
        CatalogXmlHandler handler = new CatalogXmlHandler();
        Xml.parse(is, Xml.Encoding.UTF_8, handler);
        return handler.getItems();
    }

    /**
     * Same as the stream overload but for XML already held in a string; RepositoryUpdater uses
     * this for downloaded repo files.
     */
    public static List<Provider> parseCatalog(String source) throws Exception {
        CatalogXmlHandler handler = new CatalogXmlHandler();
        Xml.parse(source, handler);
        return handler.getItems();
    }

    /**
     * Returns the root of the config tree. As a side effect, xmlRepository receives every
     * preference element, and its context resolves attribute values that start with #.
     */
    public static XmlElement parseConfig(XmlRepository xmlRepository,
                                             InputStream is) throws Exception {
        ConfigXmlHandler configXmlHandler = new ConfigXmlHandler(
                xmlRepository.getContext(), xmlRepository);

        Xml.parse(is, Xml.Encoding.UTF_8, configXmlHandler);
        return configXmlHandler.getRoot();
    }

    /**
     * String counterpart of the stream overload, with the same side effect of registering
     * preferences on xmlRepository.
     */
    public static XmlElement parseConfig(XmlRepository xmlRepository,
                                             String config) throws Exception {

        ConfigXmlHandler xmlHandler = new ConfigXmlHandler(
                xmlRepository.getContext(), xmlRepository);

        Xml.parse(config, xmlHandler);
        return xmlHandler.getRoot();
    }

    /**
     * The three current fields hold the last opened element of each level, so nested elements can
     * take their parent's id.
     */
    private static final class CatalogXmlHandler extends DefaultHandler {

        /**
         * Created in startDocument, so getItems returns null if called before parsing begins.
         */
        private List<Provider> items;
        private Provider currentCategory;
        private Provider currentSubcategory;
        private Provider currentProvider;

        final List<Provider> getItems() {
            return items;
        }

        /**
         * Every present value is first tried as a long and falls back to 0 when it is not numeric,
         * but only order uses the number, truncated to int: order="7" gives 7 and order="first"
         * gives 0. A type value must exactly match a ProviderType constant name, otherwise valueOf
         * throws and the whole parse fails. An absent attribute leaves that field of item
         * untouched.
         */
        private static void applyAttributes(Attributes atts, Provider item) {
            for (String attributeName : ATTRIBUTE_NAMES) {
                String attributeValue = atts.getValue(attributeName);
                if (attributeValue != null) {
                    long number = 0L;

                    try {
                        number = Long.parseLong(attributeValue);
                    } catch (NumberFormatException ignore) {
                    }

                    int intValue = (int) number;
                    if (attributeName.equalsIgnoreCase("id")) {
                        item.setId(attributeValue);
                    } else if (attributeName.equalsIgnoreCase("name")) {
                        item.setName(attributeValue);
                    } else if (attributeName.equalsIgnoreCase("type")) {
                        item.setType(Provider.ProviderType.valueOf(attributeValue));
                    } else if (attributeName.equalsIgnoreCase("md5")) {
                        item.setMd5(attributeValue);
                    } else if (attributeName.equalsIgnoreCase("icon")) {
                        item.setIcon(attributeValue);
                    } else if (attributeName.equalsIgnoreCase("xml")) {
                        item.setXml(attributeValue);
                    } else if (attributeName.equalsIgnoreCase("order")) {
                        item.setOrder(intValue);
                    }
                }
            }

            // Runs after all attributes are copied, so an explicit empty id="" is also replaced by
            // getDefaultId.
            if (TextUtils.isEmpty(item.getId())) {
                item.setId(item.getDefaultId());
            }
        }

        @Override
        public final void startDocument() throws SAXException {
            super.startDocument();
            items = new LinkedList<>();
        }

        @Override
        public final void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
            super.startElement(uri, localName, name, atts);
            // Names match case-insensitively on the local name. Each level reuses one field, so a
            // second category replaces the first as the parent for every entry that follows.
            if (localName.equalsIgnoreCase("category")) {
                currentCategory = new Provider();
                applyAttributes(atts, currentCategory);
            } else if (localName.equalsIgnoreCase("subcaterogy")) {
                currentSubcategory = new Provider();
                applyAttributes(atts, currentSubcategory);
                // Requires a category to have been opened earlier in the document; with none,
                // currentCategory is null and this throws NullPointerException.
                currentSubcategory.setParentId(currentCategory.getId());
            } else if (localName.equalsIgnoreCase("provider")) {
                currentProvider = new Provider();
                applyAttributes(atts, currentProvider);
                // Takes the id of the most recent subcaterogy, even one that has already closed;
                // with none seen yet, this throws NullPointerException.
                currentProvider.setParentId(currentSubcategory.getId());
            }
        }

        @Override
        public final void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            // An entry is added when its end tag is seen, using the object built at the matching
            // start tag.
            if (currentCategory != null && localName.equalsIgnoreCase("category")) {
                items.add(currentCategory);
            }

            if (currentSubcategory != null
                    && localName.equalsIgnoreCase("subcaterogy")) {
                items.add(currentSubcategory);
            }

            if (currentProvider != null
                    && localName.equalsIgnoreCase("provider")) {
                items.add(currentProvider);
            }
        }
    }

    /**
     * The elements list is a stack: index 0 is the root created at document start, and the last
     * index is the innermost open element of a known kind.
     */
    private static final class ConfigXmlHandler extends DefaultHandler {
        private final List<XmlElement> elements;
        private final Context context;
        /**
         * Repository that owns every created node and collects the preference elements.
         */
        private final XmlRepository provider;

        private ConfigXmlHandler(Context context, XmlRepository xmlProvider) {
            elements = new ArrayList<>();
            this.context = context;
            provider = xmlProvider;
        }

        /**
         * The root is never popped, because provider end tags are not in the pop list, so with
         * balanced tags it is the only entry left after parsing.
         */
        final XmlElement getRoot() {
            return elements.get(0);
        }

        @Override
        public final void startDocument() throws SAXException {
            super.startDocument();
            // The root has no parent; every top-level known element becomes its child.
            XmlElement e = new XmlElement(provider, null);
            elements.add(e);
        }

        /**
         * Copies every attribute under its local name. A value starting with # is replaced by what
         * ResourceTitles.getTitle returns for it with the handler's context, so a value like
         * #label is not stored as written. Other values are stored unchanged.
         */
        private void applyAttributes(Attributes atts, XmlElement element) {
            for (int i = 0; i < atts.getLength(); i++) {
                String value = atts.getValue(i);
                if (value.startsWith("#")) {
                    value = ResourceTitles.getTitle(context, value);
                }

                element.setAttribute(atts.getLocalName(i), value);
            }
        }

        @Override
        public final void startElement(String uri, String localName, String name,
                                       Attributes atts) throws SAXException {
            super.startElement(uri, localName, name, atts);

            // The provider element is not pushed; its settings go onto the root. getValue yields
            // null for any absent attribute, so these setters may receive null.
            if (localName.equalsIgnoreCase("provider")) {
                XmlElement rootElement = elements.get(0);
                rootElement.setAttribute("url", atts.getValue("url"));
                rootElement.setLoginInputType(atts
                        .getValue("loginInputType"));
                rootElement.setPassword(atts.getValue("password"));
                rootElement.setExternalCommands(
                        atts.getValue("externalCommands"));
                rootElement.setMinApi(atts.getValue("minAPI"));
                rootElement.setMinUpdateInterval(atts
                        .getValue("minUpdateInterval"));

            } else if (localName.equalsIgnoreCase("preference")) {
                // Preferences are built outside the stack and never attached to the tree. Known
                // elements nested inside a preference therefore attach to whichever known element
                // encloses the preference.
                PreferenceXmlElement preferenceElement = new PreferenceXmlElement(provider);

                applyAttributes(atts, preferenceElement);
                provider.addPreference(preferenceElement);
            } else {
                XmlElement parentElement = elements
                        .get(elements.size() - 1);
                // Stack size before any push, used below to tell whether this element created a
                // node.
                int depth = elements.size();

                if (localName.equalsIgnoreCase("request")) {
                    // request and http both build an HttpXmlElement, so either name can parent
                    // param and header.
                    elements.add(new HttpXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("http")) {
                    elements.add(new HttpXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("param")) {
                    // param and header pick their class from the innermost open known element.
                    // Because unknown elements are never pushed, that may be an ancestor further
                    // out. Any other parent aborts the parse with RuntimeException.
                    if (parentElement instanceof DialogXmlElement) {
                        elements.add(new DialogParamXmlElement(provider, parentElement));
                    } else if (parentElement instanceof HttpXmlElement) {
                        elements.add(new HttpParamXmlElement(provider, parentElement));
                    } else {
                        throw new RuntimeException("Wrong using PARAM element!");
                    }
                } else if (localName.equalsIgnoreCase("header")) {
                    if (parentElement instanceof HttpXmlElement) {
                        elements.add(new HttpHeaderXmlElement(provider, parentElement));
                    } else if (parentElement instanceof DialogXmlElement) {
                        elements.add(new DialogHeaderXmlElement(provider, parentElement));
                    } else {
                        throw new RuntimeException("Wrong using HEADER element!");
                    }
                } else if (localName.equalsIgnoreCase("captcha_header")) {
                    // captcha_header is accepted only inside a dialog and builds the same class as
                    // a header there.
                    if (parentElement instanceof DialogXmlElement) {
                        elements.add(new DialogHeaderXmlElement(provider, parentElement));
                    } else {
                        throw new RuntimeException("Wrong using HEADER element!");
                    }

                } else if (localName.equalsIgnoreCase("cookie")) {
                    elements.add(new CookieXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("cookieprocessor")) {
                    elements.add(new CookieProcessorXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("foreach")) {
                    elements.add(new ForeachXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("continue")) {
                    elements.add(new ContinueXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("return")) {
                    elements.add(new ReturnXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("subaccount")) {
                    elements.add(new SubaccountXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("else")) {
                    elements.add(new ElseXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("callback")) {
                    elements.add(new CallbackXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("search")) {
                    elements.add(new SearchXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("balance")) {
                    elements.add(new BalanceXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("table")) {
                    elements.add(new TableXmlElement(provider,
                            parentElement));
                } else if (localName.equalsIgnoreCase("dialog")) {
                    elements.add(new DialogXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("exception") || localName.equalsIgnoreCase("execute")) {
                    elements.add(new ExecuteXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("json")) {
                    elements.add(new JsonXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("var")) {
                    elements.add(new VarXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("property")) {
                    elements.add(new PropertyXmlElement(provider,
                            parentElement));
                } else if (localName.equalsIgnoreCase("attribute")) {
                    elements.add(new AttributeXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("plan")) {
                    elements.add(new PlanXmlElement(provider,
                            parentElement));
                } else if (localName.equalsIgnoreCase("sleep")) {
                    elements.add(new SleepXmlElement(provider, parentElement));
                } else if (localName.equalsIgnoreCase("toast")) {
                    elements.add(new ToastXmlElement(provider, parentElement));
                }

                // an unknown element pushes nothing, and its attributes go nowhere
                if (elements.size() > depth) applyAttributes(atts, elements.get(elements.size() - 1));
            }
        }

        @Override
        public final void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            // Pops only the names that startElement pushes, so the stack stays aligned with the
            // open known elements; provider, preference and unknown end tags fall through. The
            // closed node is attached to the node below it, so a child is linked only once it is
            // complete with all of its own children.
            if (!elements.isEmpty()
                    && (localName.equalsIgnoreCase("request")
                    || localName.equalsIgnoreCase("http")
                    || localName.equalsIgnoreCase("param")
                    || localName.equalsIgnoreCase("header")
                    || localName.equalsIgnoreCase("captcha_header")
                    || localName.equalsIgnoreCase("cookie")
                    || localName.equalsIgnoreCase("cookieprocessor")
                    || localName.equalsIgnoreCase("foreach")
                    || localName.equalsIgnoreCase("continue")
                    || localName.equalsIgnoreCase("return")
                    || localName.equalsIgnoreCase("subaccount")
                    || localName.equalsIgnoreCase("else")
                    || localName.equalsIgnoreCase("callback")
                    || localName.equalsIgnoreCase("balance")
                    || localName.equalsIgnoreCase("plan")
                    || localName.equalsIgnoreCase("sleep")
                    || localName.equalsIgnoreCase("toast")
                    || localName.equalsIgnoreCase("table")
                    || localName.equalsIgnoreCase("dialog")
                    || localName.equalsIgnoreCase("exception")
                    || localName.equalsIgnoreCase("execute")
                    || localName.equalsIgnoreCase("json")
                    || localName.equalsIgnoreCase("var")
                    || localName.equalsIgnoreCase("property")
                    || localName.equalsIgnoreCase("attribute")
                    || localName.equalsIgnoreCase("search"))) {
                elements.get(elements.size() - 2).addChild(
                        elements.get(elements.size() - 1));
                // Removing the top makes the parent the target for the next sibling.
                elements.remove(elements.size() - 1);
            }
        }
    }
}
