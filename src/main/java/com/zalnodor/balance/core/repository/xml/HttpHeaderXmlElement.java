/*
 * Holds only data: HttpXmlElement.buildRequest reads its name attribute and evaluated text as a
 * request header, and its own run does nothing.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A header (name, value) of its request.
 */
public class HttpHeaderXmlElement extends XmlElement {

    public HttpHeaderXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
    }
}
