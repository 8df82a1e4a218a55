/*
 * Turns one balance element into a Balance and hands it to the repository through addItem, with
 * toNumber reading numbers as sites print them.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Adds a balance: name, value (a number, or a text with type="text" or "1"), units, format,
 * fractional="false" and an id that keeps it apart from others of the same units.
 */
public class BalanceXmlElement extends XmlElement {

    public BalanceXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws ParseException {
        Balance balance = new Balance();
        balance.setName(resolve("name"));
        String value = evaluateText();
        String type = resolve("type");
        // Only "text" in any case or "1" makes a text balance; any other type, or none, parses the
        // value as a number.
        if ("text".equalsIgnoreCase(type) || "1".equals(type)) {
            balance.setType(1);
            balance.setValueString(value);
        } else {
            balance.setValue(toNumber(value));
        }
        balance.setUnits(resolve("units"));
        balance.setFormat(resolve("format"));
        // Set only when the attribute exists, so the Balance default of true stays otherwise; any
        // value but "false" gives true.
        if (getAttribute("fractional") != null) {
            balance.setFractional(!"false".equalsIgnoreCase(resolve("fractional")));
        }
        if (getAttribute("id") != null) {
            balance.setBalanceId(resolve("id"));
        }
        repository.addItem(balance);
    }

    /**
     * A number as sites write it: "1 234,50", "-12.3", "7\u00a0000".
     */
    static double toNumber(String value) throws ParseException {
        try {
            // Removes spaces and no-break spaces and turns a comma into a dot: "1 234,50" gives
            // 1234.5, while "1,234.50" becomes "1.234.50" and throws ParseException, as does a
            // null value.
            return Double.parseDouble(value.replaceAll("[\\s\\u00a0]", "").replace(',', '.'));
        } catch (RuntimeException e) {
            throw new ParseException("balance: not a number: " + value);
        }
    }
}
