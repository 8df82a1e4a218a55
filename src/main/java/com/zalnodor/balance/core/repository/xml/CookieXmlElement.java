/*
 * Passes the resolved domain and name and the evaluated text to the repository as one cookie for
 * the requests that follow.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Sets a cookie for the following requests: for its domain, or without one for every host.
 */
public class CookieXmlElement extends XmlElement {

    public CookieXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        repository.addCookieForDomain(resolve("domain"), resolve("name"), evaluateText());
    }
}
