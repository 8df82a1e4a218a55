/*
 * Built without a parent, so a value-less evaluate returns null. It only holds attributes that the
 * account form reads, and its execute is empty.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A field of the provider's account form (name, title, type...); titles "#login", "#password" and
 * "#region" come from the app's strings. It runs nothing.
 */
public class PreferenceXmlElement extends XmlElement {

    public PreferenceXmlElement(XmlRepository repository) {
        super(repository, null);
    }

    @Override
    public void execute() {
    }
}
