/*
 * Its work happens only in apply, which writes the resolved name and the evaluated text onto the
 * parent; execute does nothing, so running it in sequence changes nothing.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Sets an attribute (name) of its request to its value before the request is made.
 */
public class AttributeXmlElement extends XmlElement {

    public AttributeXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    void apply() {
        getParent().setAttribute(resolve("name"), evaluateText());
    }

    @Override
    public void execute() {
    }
}
