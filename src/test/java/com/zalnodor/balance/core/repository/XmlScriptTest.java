/*
 * Runs small provider scripts through XmlRepository in a Robolectric environment and checks each
 * element of the script language by the account, balances and variables it leaves behind. load
 * builds a repository with a fixed demo login and parses the provider XML into its document. run
 * wraps a script in a provider element, executes it through fetchStatusCode and insists on a
 * result of 1, so a script that ends otherwise fails before the test's own asserts. names flattens
 * balances into one string so that order and values are compared at once. The HTTP test starts the
 * shared StubServer and carries a session cookie from one repository into another.
 */
package com.zalnodor.balance.core.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zalnodor.balance.core.exceptions.ApiVersionException;
import com.zalnodor.balance.core.exceptions.LoginException;
import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.exceptions.RobotLoginException;
import com.zalnodor.balance.core.exceptions.UnavailableException;
import com.zalnodor.balance.core.exceptions.WrongPhoneFormatException;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The provider XML language, element by element, run as XmlRepository runs a provider's script.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlScriptTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the account before parsing and stores the parsed document straight into the
     * repository's field, so the returned repository is ready to run; the login demo and password
     * secret feed ${account.login} and ${account.password} in the tests below.
     */
    private XmlRepository load(String provider) throws Exception {
        XmlRepository repository = new XmlRepository(app, "test", "test");
        Account account = new Account();
        account.setLogin("demo");
        account.setPassword("secret");
        repository.setAccount(account);
        repository.document = CatalogParser.parseConfig(repository, provider);
        return repository;
    }

    /**
     * The script is wrapped unchanged, so its elements become direct children of provider;
     * exceptions thrown while it runs propagate out of run to the caller, which the ParseException
     * and exception-type tests rely on.
     */
    private XmlRepository run(String script) throws Exception {
        XmlRepository repository = load("<provider>" + script + "</provider>");
        assertEquals(1, repository.fetchStatusCode());
        return repository;
    }

    /**
     * Joins name=value pairs with single spaces, and trim drops the final one, so an empty list
     * gives an empty string; values print as doubles, which is why whole numbers appear as 1.0.
     */
    private static String names(List<Balance> balances) {
        StringBuilder names = new StringBuilder();
        for (Balance balance : balances) {
            names.append(balance.getName()).append('=').append(balance.getValue()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void templatesKeepBackslashesAndNumericVariablesTheirCents() throws Exception {
        XmlRepository repository = load("<provider/>");
        // The backslash and dollar sign in the substituted password come through literally rather
        // than being taken as escape or reference characters.
        repository.getAccount().setPassword("a\\b$c");
        assertEquals("pass=a\\b$c", repository.resolveTemplate(null, "pass=${account.password}"));
        // A numeric variable is stored as text with two decimals, so 0.1 reads back as 0.10.
        repository.setNumericVariable("amount", 0.1);
        assertEquals("0.10", repository.getVariable("amount"));
    }

    @Test
    public void searchGivesGroupsAndElseRunsOnlyWithoutMatch() throws Exception {
        // The first search matches, so its balance is added and the else after it is skipped; the
        // second finds nothing, so its balance never appears and its else sets second. The
        // captured 1 234,5 keeps its space and comma yet ends up as the value 1234.5.
        XmlRepository repository = run(
                "<search value='Balance: 1 234,5 USD' regexp='Balance: ([\\d ,]+) (\\w+)'>"
                        + "<balance name='main' value='${result.1}' units='${result.2}'/></search>"
                        + "<else><var name='first' value='else'/></else>"
                        + "<search value='nothing here' regexp='Balance: (\\d+)'><balance name='never' value='1'/></search>"
                        + "<else><var name='second' value='else'/></else>");

        List<Balance> balances = repository.getAccount().getBalances();
        assertEquals("main=1234.5", names(balances));
        assertEquals("USD", balances.get(0).getUnits());
        assertNull(repository.getVariable("first"));
        assertEquals("else", repository.getVariable("second"));
    }

    @Test
    public void foreachRunsPerElementContinueSkipsOneAndReturnEndsTheScript() throws Exception {
        // With all set, the search yields every match and foreach runs its children once per match
        // with result.1 bound to it; the inner search has no value of its own, so it looks at the
        // current match, and continue skips the rest for b=skip. return then stops the script, so
        // the after balance is never added.
        XmlRepository repository = run(
                "<search value='a=1; b=skip; c=3;' regexp='=(\\w+);' all='true'><foreach>"
                        + "<search regexp='skip'><continue/></search>"
                        + "<balance name='item' value='${result.1}'/>"
                        + "</foreach></search>"
                        + "<return/><balance name='after' value='9'/>");

        assertEquals("item=1.0 item=3.0", names(repository.getAccount().getBalances()));
    }

    @Test
    public void jsonAndTableRunTheirChildrenPerElementAndRow() throws Exception {
        // A json element binds its value so ${json.plan} reads a field, and a nested json given an
        // array runs its children once per element. table takes escaped HTML and runs once per row
        // with cells as table.1 and table.2; the header-only row adds no balance and the bold tags
        // around 7 are dropped.
        XmlRepository repository = run(
                "<json value='{\"plan\":\"Pro\",\"lines\":[{\"n\":\"A\",\"v\":1.5},{\"n\":\"B\",\"v\":2}]}'>"
                        + "<plan value='${json.plan}'/>"
                        + "<json value='${json.lines}'><balance name='${json.n}' value='${json.v}'/></json></json>"
                        + "<table value='&lt;tr&gt;&lt;th&gt;head&lt;/th&gt;&lt;/tr&gt;"
                        + "&lt;tr&gt;&lt;td&gt;Bonus&lt;/td&gt;&lt;td&gt;&lt;b&gt;7&lt;/b&gt;&lt;/td&gt;&lt;/tr&gt;'>"
                        + "<balance name='${table.1}' value='${table.2}'/></table>");

        assertEquals("Pro", repository.getAccount().getTariffPlan());
        assertEquals("A=1.5 B=2.0 Bonus=7.0", names(repository.getAccount().getBalances()));

        // a missing field leaves the placeholder, which is no number
        try {
            run("<json value='{\"a\":1}'><balance name='x' value='${json.b}'/></json>");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void varPropertyAndCookiesReachTemplatesAndTheSite() throws Exception {
        // The stub's site/login answers the posted credentials with a SID cookie, and
        // ${cookie.SID} copies it into a variable for the second run.
        String site = StubServer.start() + "site/";
        XmlRepository login = run("<http url='" + site + "login' method='post'>"
                + "<param name='login' value='${account.login}'/><param name='password' value='${account.password}'/></http>"
                + "<var name='sid' value='${cookie.SID}'/>");
        String session = login.getVariable("sid");
        assertTrue(session.length() > 10);

        // a fresh run that only sets the session cookie itself is let in
        XmlRepository repository = run("<cookie name='SID' value='" + session + "'/>"
                + "<cookieprocessor value='lang=en; theme=dark'/>"
                + "<var name='n' value='12.7' type='int'/>"
                + "<property name='p' value='v${var.n}-${cookie.theme}'/>"
                + "<http url='" + site + "account'><search regexp='plan: &lt;b&gt;(.*?)&lt;'><plan/></search></http>");

        // type int turns 12.7 into 12, truncating rather than rounding, and property resolves both
        // var.n and the theme cookie that cookieprocessor took from its name=value list.
        assertEquals("12", repository.getVariable("n"));
        assertEquals("v12-dark", repository.getAccount().getProperties().get("p"));
        // The plan comes from the account page served for that session, captured lazily up to the
        // next tag; the plan element has no value, so it takes the search's captured text.
        assertEquals("Start 100", repository.getAccount().getTariffPlan());
    }

    @Test
    public void exceptionTypesEndTheRunWithTheirFailure() throws Exception {
        // Each type must end the run with exactly its class, since assertEquals on getClass
        // rejects subclasses; fail sits inside the try but throws an AssertionError, which is not
        // an Exception, so a run that throws nothing still fails the test.
        Map<String, Class<?>> types = new LinkedHashMap<>();
        types.put("login", LoginException.class);
        types.put("parse", ParseException.class);
        types.put("unavailable", UnavailableException.class);
        types.put("robot", RobotLoginException.class);
        types.put("phone", WrongPhoneFormatException.class);
        types.put("api", ApiVersionException.class);
        for (Map.Entry<String, Class<?>> type : types.entrySet()) {
            try {
                run("<exception type='" + type.getKey() + "'/><var name='after' value='1'/>");
                fail(type.getKey());
            } catch (Exception e) {
                assertEquals(type.getValue(), e.getClass());
            }
        }
        // without a type it is a block of its own
        assertEquals("1", run("<execute><var name='inside' value='1'/></execute>").getVariable("inside"));
    }

    @Test
    public void callbackEndsTheUpdateWithTheSitesMessage() throws Exception {
        // update, unlike fetchStatusCode, records the outcome on the account: callback ends it
        // with status 100 and the search's captured text as the error message.
        XmlRepository repository = load("<provider><search value='Error: account locked.' regexp='Error: (.*?)\\.'>"
                + "<callback/></search></provider>");
        repository.update();

        assertEquals(100, repository.getAccount().getStatus());
        assertEquals("account locked", repository.getAccount().getErrorMessage());
    }

    @Test
    public void externalCommandsRunOnlyOnRequestAndMinUpdateIntervalSkipsRecentRuns() throws Exception {
        // externalCommands lists named executes: a named execute is skipped on a normal run and
        // runs only after setExternalCommand names it, and its value attribute is what getValue
        // returns for that name.
        XmlRepository repository = load("<provider externalCommands='ussd'><var name='normal' value='1'/>"
                + "<execute name='ussd' value='Send USSD'><var name='command' value='1'/></execute></provider>");
        assertArrayEquals(new String[]{"ussd"}, repository.getExternalCommands());
        assertEquals("Send USSD", repository.getValue("ussd"));

        assertEquals(1, repository.fetchStatusCode());
        assertEquals("1", repository.getVariable("normal"));
        assertNull(repository.getVariable("command"));
        repository.setExternalCommand("ussd");
        repository.fetchStatusCode();
        assertEquals("1", repository.getVariable("command"));

        // With minUpdateInterval 600 and an update time one minute back, fetchStatusCode returns
        // 200 without running the script, so ran stays unset.
        XmlRepository recent = load("<provider minUpdateInterval='600'><var name='ran' value='1'/></provider>");
        recent.getAccount().setUpdateTime(System.currentTimeMillis() - 60000);
        assertEquals(200, recent.fetchStatusCode());
        assertNull(recent.getVariable("ran"));
    }
}
