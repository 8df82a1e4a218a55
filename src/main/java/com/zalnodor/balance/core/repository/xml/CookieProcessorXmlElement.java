/*
 * Splits its text on semicolons and sets each name=value pair as a cookie for one resolved domain.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Sets every cookie of its value (the parent's text) in the form "name=value; name2=value2".
 */
public class CookieProcessorXmlElement extends XmlElement {

    public CookieProcessorXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        String text = evaluateText();
        if (text == null) {
            return;
        }
        String domain = resolve("domain");
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or with an empty name is skipped; the value runs past the first
            // '=', so "b=x=y" sets b to "x=y".
            if (eq > 0) {
                repository.addCookieForDomain(domain, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }
}
