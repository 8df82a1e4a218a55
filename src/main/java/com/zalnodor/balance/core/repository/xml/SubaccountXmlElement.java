/*
 * Brackets its children between starting and committing a sub-account, so balance and plan
 * elements inside it target that sub-account.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A sub-account named by its value: the balances and plan its children give go to it, and it is
 * handed to the listener at the end.
 */
public class SubaccountXmlElement extends XmlElement {

    public SubaccountXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        repository.startSubAccount(evaluateText());
        executeChildren();
        // Not reached when a child throws, so a failing child leaves the sub-account uncommitted.
        repository.commitPending();
    }
}
