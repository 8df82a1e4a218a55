/*
 * Throws CallbackException carrying the evaluated text, so no element after it runs and the text
 * goes to whatever handles the exception.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.CallbackException;
import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Ends the run with its value (e.g. the site's own error text) as the account's error.
 */
public class CallbackXmlElement extends XmlElement {

    public CallbackXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws CallbackException {
        throw new CallbackException(evaluateText());
    }
}
