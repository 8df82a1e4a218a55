/*
 * Stops execution by throwing a Signal that XmlElement catches at the document root or around an
 * external command.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Ends the script (or the external command) here.
 */
public class ReturnXmlElement extends XmlElement {

    public ReturnXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        throw new Signal();
    }

    static class Signal extends RuntimeException {
        Signal() {
            // No message, no cause, no suppression and no stack trace: the signal only steers
            // control flow, so it skips filling a stack trace.
            super(null, null, false, false);
        }
    }
}
