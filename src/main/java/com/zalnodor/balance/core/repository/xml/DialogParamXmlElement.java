/*
 * Adds nothing to HttpParamXmlElement; the separate type only sets dialog picture parameters
 * apart.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A parameter of the dialog's picture request.
 */
public class DialogParamXmlElement extends HttpParamXmlElement {

    public DialogParamXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }
}
