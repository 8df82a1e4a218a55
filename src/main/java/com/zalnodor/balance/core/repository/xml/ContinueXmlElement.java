/*
 * Ends a foreach pass by throwing Signal.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Ends the current pass of the enclosing foreach.
 */
public class ContinueXmlElement extends XmlElement {

    public ContinueXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        throw new Signal();
    }

    /**
     * Extends the return signal, so a handler for that one also catches this unless a handler for
     * this one comes first.
     */
    static final class Signal extends ReturnXmlElement.Signal {
    }
}
