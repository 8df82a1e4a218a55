/*
 * Passes the resolved name, the evaluated text and the resolved type to the repository, which
 * stores the variable; a missing type arrives as null.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Sets the variable ${var.name} to its value; type="int" keeps the integer part.
 */
public class VarXmlElement extends XmlElement {

    public VarXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        repository.setVariable(resolve("name"), evaluateText(), resolve("type"));
    }
}
