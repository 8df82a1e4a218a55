/*
 * Concatenates the optional prefix and suffix parameters around the input text, with missing ones
 * counted as empty. For example, "htmlWrap,<table>,</table>" wraps bare rows into a table, and
 * null input gives null.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "htmlWrap,PREFIX,SUFFIX": the value between PREFIX and SUFFIX, e.g. a page fragment made into
 * a whole page or a table for a following element.
 */
public final class HtmlWrapFunction extends XmlFunction {

    public HtmlWrapFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        String text = asText(input);
        if (text == null) {
            return null;
        }
        String prefix = params.length > 1 ? params[1] : "";
        String suffix = params.length > 2 ? params[2] : "";
        return prefix + text + suffix;
    }
}
