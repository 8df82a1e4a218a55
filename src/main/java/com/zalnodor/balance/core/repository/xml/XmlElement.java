/*
 * Serves as the tree node of the script interpreter. setAttribute and addChild fill it, and
 * execute then walks the children depth-first. Each element reads its input from its value
 * attribute or its parent's result and publishes its own result for its children. Control flow
 * travels as exceptions: return and continue signals unwind the Java stack until an element
 * catches them. The root also carries document-level settings that are read through XmlNode.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.XmlRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a provider's script: its attributes, its children and what it produced. The root
 * element (no parent) is the document and holds the provider element's settings.
 */
public class XmlElement implements XmlNode {

    /**
     * Shared by every element of one script; it resolves placeholders, applies filters and
     * functions, and receives the data the elements produce.
     */
    protected final XmlRepository repository;
    /**
     * Null only for the document root, which changes how execute treats signals and where evaluate
     * finds its input.
     */
    private final XmlElement parent;
    /**
     * A repeated setAttribute overwrites the earlier value.
     */
    private final Map<String, String> attributes = new HashMap<>();
    private final List<XmlElement> children = new ArrayList<>();
    /**
     * Overwritten by each run, and loops reset it per pass, so a child sees only the value of the
     * current pass.
     */
    private Object result;

    /**
     * Null unless setExternalCommands got a non-empty list; executeChildren skips children whose
     * name is in it.
     */
    private String[] externalCommands;
    private int versionCode;
    private int minUpdateInterval;

    public XmlElement(XmlRepository repository, XmlElement parent) {
        this.repository = repository;
        this.parent = parent;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void addChild(XmlElement child) {
        children.add(child);
    }

    protected final List<XmlElement> getChildren() {
        return children;
    }

    @Override
    public XmlElement getParent() {
        return parent;
    }

    @Override
    public XmlRepository getRepository() {
        return repository;
    }

    @Override
    public Object getResult() {
        return result;
    }

    protected final void setResult(Object result) {
        this.result = result;
    }

    /**
     * Runs the children in order. The document leaves out its external commands, and a return
     * (or a continue outside any foreach) ends it.
     */
    @Override
    public void execute() throws Exception {
        // Non-root elements let signals pass upward so that the enclosing loop or the root can
        // catch them.
        if (parent != null) {
            executeChildren();
            return;
        }
        try {
            // A return quietly stops the rest of the script; any other exception ends the run and
            // reaches the caller.
            executeChildren();
        } catch (ReturnXmlElement.Signal end) {
            // the script returned
        }
    }

    @Override
    public void executeWithInput(String command) throws Exception {
        // Only direct children are searched, by their name attribute, and the first match wins.
        XmlElement child = findChild(command);
        if (child == null) {
            throw new IllegalArgumentException("No command " + command);
        }
        try {
            // The command runs even though its name is in externalCommands, because only
            // executeChildren consults that list.
            child.execute();
        } catch (ReturnXmlElement.Signal end) {
            // the command returned
        }
    }

    /**
     * Runs the children; an else runs only after a sibling that found nothing.
     */
    protected final void executeChildren() throws Exception {
        XmlElement previous = null;
        for (XmlElement child : children) {
            // An else is skipped when it comes first or when the sibling before it matched. For
            // example, a search with no match followed by an else runs the else, while a search
            // that matched skips it. Children named as external commands are skipped in normal
            // runs.
            boolean skipped = (child instanceof ElseXmlElement && (previous == null || previous.isMatched()))
                    || (externalCommands != null && Arrays.asList(externalCommands).contains(child.getAttribute("name")));
            if (!skipped) {
                child.execute();
            }
            // previous advances over skipped children too, so a skipped sibling's isMatched still
            // decides whether a following else runs.
            previous = child;
        }
    }

    /**
     * False after a run that found nothing, so a following else runs.
     */
    protected boolean isMatched() {
        // Elements that never report a miss keep this default, so an else after them never runs.
        return true;
    }

    @Override
    public XmlElement findChild(String name) {
        for (XmlElement child : children) {
            // A null name matches nothing, and children without a name attribute are never found.
            if (name != null && name.equals(child.getAttribute("name"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * The attribute with its ${...} placeholders filled in; null when the element has none.
     */
    protected final String resolve(String name) {
        String value = getAttribute(name);
        // Placeholders are filled on every call, so the value reflects variables set since the
        // last read.
        return value != null ? repository.resolveTemplate(this, value) : null;
    }

    /**
     * The element's value: its "value" attribute, or without one the parent's result, passed
     * through the element's filter and then its function.
     */
    protected final Object evaluate() {
        // An explicit value attribute wins even when the parent has a result; a root without one
        // yields null.
        Object value = getAttribute("value") != null ? resolve("value")
                : parent != null ? parent.getResult() : null;
        String filter = resolve("filter");
        if (filter != null && value instanceof String) {
            // Filters apply only to text or to text arrays; any other value passes through
            // unfiltered.
            value = repository.applyFilter((String) value, filter);
        } else if (filter != null && value instanceof String[]) {
            // Cloned so that filtering never changes the array held as the parent's result, which
            // later siblings may also read.
            String[] items = ((String[]) value).clone();
            for (int i = 0; i < items.length; i++) {
                items[i] = repository.applyFilter(items[i], filter);
            }
            value = items;
        }
        if (getAttribute("function") != null) {
            // The function attribute is handed over as written, without placeholder resolution,
            // and runs after the filter.
            value = repository.applyFunction(this, value, getAttribute("function"));
        }
        return value;
    }

    /**
     * evaluate() as one text: an array gives its first element.
     */
    protected final String evaluateText() {
        return text(evaluate());
    }

    static String text(Object value) {
        if (value instanceof String[]) {
            String[] items = (String[]) value;
            // An empty array gives null; e.g. ["a", "b"] gives "a".
            return items.length > 0 ? items[0] : null;
        }
        return value != null ? value.toString() : null;
    }

    public void setLoginInputType(String loginInputType) {
        setAttribute("loginInputType", loginInputType);
    }

    /**
     * Stored as an ordinary attribute, so it is read like any other attribute of the element.
     */
    public void setPassword(String password) {
        setAttribute("password", password);
    }

    /**
     * The names, comma-separated, of the children run only as external commands.
     */
    public void setExternalCommands(String commands) {
        // Blank input clears the list; e.g. " balance , sms" splits into ["balance", "sms"].
        externalCommands = TextUtils.isEmpty(commands) ? null : commands.trim().split("\\s*,\\s*");
    }

    public void setMinApi(String minApi) {
        // A missing or unparsable value becomes 0 through toInt.
        versionCode = toInt(minApi);
    }

    /**
     * Seconds that must pass between two runs of the script.
     */
    public void setMinUpdateInterval(String seconds) {
        minUpdateInterval = toInt(seconds);
    }

    private static int toInt(String value) {
        try {
            // Surrounding spaces are trimmed, e.g. " 300 " gives 300, while "5m" gives 0.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String[] getExternalCommands() {
        // Returns the internal array itself, not a copy.
        return externalCommands;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public int getMinUpdateInterval() {
        return minUpdateInterval;
    }

    @Override
    public String getTitle() {
        return getAttribute("title");
    }

    @Override
    public String getDescription() {
        return getAttribute("description");
    }
}
