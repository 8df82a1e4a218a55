/*
 * Resolves the name's placeholders, then hands the name and the evaluated text to the repository;
 * a missing name attribute is passed on as null.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Stores its value as the account's property of that name, kept between updates.
 */
public class PropertyXmlElement extends XmlElement {

    public PropertyXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        repository.setProperty(resolve("name"), evaluateText());
    }
}
