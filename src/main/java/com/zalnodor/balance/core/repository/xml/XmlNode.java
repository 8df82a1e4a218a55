/*
 * Defines what XmlRepository uses to run a script and read its document settings. XmlElement
 * implements it, and ParsedNode extends it with field lookup.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * A node of a provider's script as XmlRepository runs and reads it.
 */
public interface XmlNode {

    void execute() throws Exception;

    /**
     * Runs the external command of this name (one of getExternalCommands()).
     */
    void executeWithInput(String command) throws Exception;

    /**
     * In XmlElement this returns null when no direct child carries that name.
     */
    XmlNode findChild(String name);

    String getAttribute(String name);

    XmlNode getParent();

    /**
     * What the node produced on its last run: a String, a String[] or null.
     */
    Object getResult();

    XmlRepository getRepository();

    String[] getExternalCommands();

    String getTitle();

    String getDescription();

    int getVersionCode();

    /**
     * In seconds; XmlElement gives 0 when the setting was missing or not a number.
     */
    int getMinUpdateInterval();
}
