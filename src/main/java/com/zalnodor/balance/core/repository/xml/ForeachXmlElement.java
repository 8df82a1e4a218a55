/*
 * Loops over the evaluated value, storing each element as this element's result before the
 * children run so that they read it as their input.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Runs the children once per element of its value (the parent's array); each pass's result is
 * that element.
 */
public class ForeachXmlElement extends XmlElement {

    public ForeachXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        Object value = evaluate();
        // A single text becomes a one-element loop and null gives zero passes, e.g. "5" runs the
        // children once with "5".
        String[] items = value instanceof String[] ? (String[]) value
                : value != null ? new String[]{value.toString()} : new String[0];
        for (String item : items) {
            setResult(item);
            try {
                // A continue signal thrown anywhere below ends only this pass; any other
                // exception, including a return signal, leaves the loop.
                executeChildren();
            } catch (ContinueXmlElement.Signal next) {
                // on to the next element
            }
        }
    }
}
