/*
 * Produces a random whole number as text for a script element and ignores the element's value; the
 * bounds come from params 1 and 2.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.util.Random;

/**
 * "random,MIN,MAX": a whole number from MIN to MAX (0 to 999999999 without them); the value is
 * not used.
 */
public final class RandomFunction extends XmlFunction {

    private static final Random random = new Random();

    public RandomFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        try {
            // Both bounds are read only when there are at least three params (name, MIN, MAX), so
            // giving only MIN keeps both defaults.
            long min = params.length > 2 ? Long.parseLong(param(1)) : 0;
            long max = params.length > 2 ? Long.parseLong(param(2)) : 999999999L;
            // nextDouble is below 1, so the cast truncates to 0 through max - min: "random,5,7"
            // gives 5 plus floor(nextDouble()*3), that is 5, 6 or 7.
            return String.valueOf(min + (long) (random.nextDouble() * (max - min + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
