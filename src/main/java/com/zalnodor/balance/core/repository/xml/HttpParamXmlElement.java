/*
 * Holds only data for HttpXmlElement.buildRequest, its name attribute and evaluated text, with
 * null sent as an empty value; running it does nothing.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A parameter (name, value) of its request: in the query of a get, in the form of a post.
 */
public class HttpParamXmlElement extends XmlElement {

    public HttpParamXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
    }
}
