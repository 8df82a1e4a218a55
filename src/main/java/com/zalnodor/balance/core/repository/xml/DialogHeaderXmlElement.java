/*
 * Adds nothing to HttpHeaderXmlElement; the separate type only sets dialog picture headers apart
 * from other headers.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A header ("header" or "captcha_header") of the dialog's picture request.
 */
public class DialogHeaderXmlElement extends HttpHeaderXmlElement {

    public DialogHeaderXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }
}
