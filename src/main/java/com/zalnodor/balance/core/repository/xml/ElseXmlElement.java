/*
 * Adds no behaviour of its own: XmlElement.executeChildren decides whether it runs from its class
 * and the isMatched of the sibling before it.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Runs its children when the sibling before it found nothing.
 */
public class ElseXmlElement extends XmlElement {

    public ElseXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }
}
