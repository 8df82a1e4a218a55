/*
 * Checks the Notification rules that RuleFactory builds for each numeric type by passing a current
 * Balance to matches. rule sets the condition text and the last balance the rule compares against.
 * Types 1 to 3 are tested only against the change from that last balance, 4 to 9 against the
 * condition value, 7 against both, and 10 against the status. text builds a type 1 balance that
 * holds a string instead of a number.
 */
package com.zalnodor.balance.core.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleFactoryTest {

    private static Notification rule(int type, String value, double last) {
        Notification rule = RuleFactory.create(type);
        rule.setCondition1(value);
        rule.setLastBalance(new Balance(last));
        return rule;
    }

    private static Balance text(String value) {
        Balance balance = new Balance();
        balance.setType(1);
        balance.setValueString(value);
        return balance;
    }

    @Test
    public void amountRulesFollowTheChange() {
        // With a last balance of 10, type 1 fires on 11 but not on an unchanged 10, type 2 fires
        // on a drop to 9 but not a rise, and type 3 fires on a rise to 11 but not a drop.
        assertTrue(rule(1, null, 10).matches(new Balance(11)));
        assertFalse(rule(1, null, 10).matches(new Balance(10)));
        assertTrue(rule(2, null, 10).matches(new Balance(9)));
        assertFalse(rule(2, null, 10).matches(new Balance(11)));
        assertTrue(rule(3, null, 10).matches(new Balance(11)));
        assertFalse(rule(3, null, 10).matches(new Balance(9)));
    }

    @Test
    public void amountRuleDescribesTheDifference() {
        Notification drop = rule(2, null, 120);
        Balance now = new Balance(95);
        now.setUnits("USD");
        assertTrue(drop.matches(now));
        Account account = new Account();
        account.setName("Phone");
        Application app = RuntimeEnvironment.getApplication();
        // The text gives the account name, the current value and the signed difference 95 - 120 =
        // -25, both with two decimals and the balance's units.
        assertEquals("Phone: 95.00 USD (-25.00 USD)", drop.describe(app, account, now));
    }

    @Test
    public void targetRulesCompareWithTheValue() {
        // Type 4 fires below 50 and type 5 above it; 8 fires on equality and 9 on inequality, and
        // a text balance is compared as a string, so blocked differs from both 50 and active. A
        // condition that is not a number, such as fifty, keeps type 4 from firing.
        assertTrue(rule(4, "50", 0).matches(new Balance(40)));
        assertFalse(rule(4, "50", 0).matches(new Balance(60)));
        assertTrue(rule(5, "50", 0).matches(new Balance(60)));
        assertFalse(rule(5, "50", 0).matches(new Balance(40)));
        assertTrue(rule(8, "50", 0).matches(new Balance(50)));
        assertFalse(rule(9, "50", 0).matches(new Balance(50)));
        assertTrue(rule(9, "50", 0).matches(text("blocked")));
        assertTrue(rule(8, "blocked", 0).matches(text("blocked")));
        assertTrue(rule(9, "active", 0).matches(text("blocked")));
        assertFalse(rule(4, "fifty", 0).matches(new Balance(40)));
    }

    @Test
    public void rangeRuleKeepsBothBoundsOpen() {
        // Both bounds are exclusive: 15 is inside 10-20 but 20 is not. A condition without a
        // second bound never matches, and a leading minus belongs to the first number, so -5.5-10
        // reads as -5.5 to 10.
        assertTrue(rule(6, "10-20", 0).matches(new Balance(15)));
        assertFalse(rule(6, "10-20", 0).matches(new Balance(20)));
        assertFalse(rule(6, "10", 0).matches(new Balance(15)));
        assertTrue(rule(6, "-5.5-10", 0).matches(new Balance(-5)));
        assertFalse(rule(6, "0.5-1.5", 0).matches(new Balance(0.25)));
    }

    @Test
    public void thresholdFiresOnlyWhenCrossedDown() {
        // Type 7 fires only when the last balance was above 50 and the current one is at or below
        // it: 60 to 50 fires, 50 to 40 does not because it was already down, and 40 to 60 does
        // not.
        assertTrue(rule(7, "50", 60).matches(new Balance(50)));
        assertFalse(rule(7, "50", 50).matches(new Balance(40)));
        assertFalse(rule(7, "50", 40).matches(new Balance(60)));
    }

    @Test
    public void notReceivedFiresOnTurningStale() {
        // Type 10 fires when the new balance has status 2 and the last one did not; once the last
        // balance carries status 2 as well, the same balance no longer fires.
        Notification rule = rule(10, "0", 5);
        Balance stale = new Balance(5);
        stale.setStatus(2);
        assertTrue(rule.matches(stale));
        rule.getLastBalance().setStatus(2);
        assertFalse(rule.matches(stale));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRuleTypeIsRefused() {
        // Type 11, one past the highest type exercised above, makes create throw instead of
        // returning a rule.
        RuleFactory.create(11);
    }
}
