/*
 * Turns a script step into either a nested run of its children or a typed failure. A typed failure
 * propagates out of every execute call above it and so stops the run. Both attributes are resolved
 * before the type is checked, so their placeholders are filled even on the plain path.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.ApiVersionException;
import com.zalnodor.balance.core.exceptions.LoginException;
import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.exceptions.RobotLoginException;
import com.zalnodor.balance.core.exceptions.UnavailableException;
import com.zalnodor.balance.core.exceptions.WrongPhoneFormatException;
import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * "exception" and "execute": with a type (login, parse, unavailable, robot, phone, api) it ends
 * the run with that failure, its value as the message; without one it runs its children (an
 * external command is such an element).
 */
public class ExecuteXmlElement extends XmlElement {

    public ExecuteXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        String type = resolve("type");
        String message = resolve("value");
        // With no type the children run, but this element never sets its result, so a child
        // without a value attribute evaluates to null.
        if (type == null) {
            executeChildren();
        } else if ("login".equalsIgnoreCase(type)) {
            throw new LoginException(message);
        } else if ("parse".equalsIgnoreCase(type)) {
            throw new ParseException(message);
        } else if ("unavailable".equalsIgnoreCase(type)) {
            throw new UnavailableException(message);
        } else if ("robot".equalsIgnoreCase(type)) {
            throw new RobotLoginException(message);
        } else if ("phone".equalsIgnoreCase(type)) {
            throw new WrongPhoneFormatException(message);
        } else if ("api".equalsIgnoreCase(type)) {
            throw new ApiVersionException();
        } else {
            // An unrecognised type, e.g. "timeout", is itself an error rather than being ignored.
            throw new IllegalArgumentException("exception: unknown type " + type);
        }
    }
}
