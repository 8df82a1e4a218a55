/*
 * Passes the evaluated text to the repository, so a null value, e.g. from a parent with no result,
 * is passed on as null.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Sets the (sub-)account's tariff plan to its value.
 */
public class PlanXmlElement extends XmlElement {

    public PlanXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        repository.setTariffPlan(evaluateText());
    }
}
