/*
 * Implemented by elements that expose parsed fields: getType names the placeholder prefix and
 * getValue answers the key after it.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.ParseException;

/**
 * A node that parsed its input into fields its children read as ${type.key}.
 */
public interface ParsedNode extends XmlNode {

    String getType();

    String getValue(String key) throws ParseException;
}
