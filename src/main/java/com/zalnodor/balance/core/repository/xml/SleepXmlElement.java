/*
 * Blocks the running thread for the evaluated number of milliseconds. A missing value throws
 * NullPointerException, and a non-numeric text throws NumberFormatException.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Waits its value in milliseconds.
 */
public class SleepXmlElement extends XmlElement {

    public SleepXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws InterruptedException {
        Thread.sleep(Long.parseLong(evaluateText().trim()));
    }
}
