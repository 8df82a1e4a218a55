/*
 * Runs one regular expression over its input and keeps whether it matched in a field. The parent's
 * loop reads that field through isMatched to decide whether a following else runs. The found
 * groups become this element's result for the children.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.XmlRepository;
import com.zalnodor.balance.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks for its regexp in its value (the parent's result). On a match the result is the groups
 * (the whole match when there are none); with all="true" it is every match's first group. Without
 * a match the children are skipped and a following else runs.
 */
public class SearchXmlElement extends XmlElement {

    /**
     * Starts true, so an else placed after a search that has not run stays skipped.
     */
    private boolean matched = true;

    public SearchXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        String text = evaluateText();
        String regexp = resolve("regexp");
        setResult(null);
        // Reset on every run, so a missing input or a missing regexp counts as no match.
        matched = false;
        if (text != null && regexp != null) {
            // DOTALL lets . cross line breaks in multi-line page bodies.
            Matcher matcher = Pattern.compile(regexp, Pattern.DOTALL).matcher(text);
            if ("true".equalsIgnoreCase(getAttribute("all"))) {
                List<String> all = new ArrayList<>();
                while (matcher.find()) {
                    // Group 1 when the regexp has groups, else the whole match; e.g. (\d+) over
                    // "a1b22" gives ["1", "22"].
                    all.add(matcher.group(matcher.groupCount() > 0 ? 1 : 0));
                }
                matched = !all.isEmpty();
                setResult(matched ? all.toArray(new String[0]) : null);
            } else if (matcher.find()) {
                matched = true;
                // Always at least one slot: with no groups the array holds the whole match, e.g.
                // (\w+)=(\d+) on "x=5" gives ["x", "5"].
                String[] groups = new String[Math.max(matcher.groupCount(), 1)];
                for (int i = 0; i < groups.length; i++) {
                    // A group that took no part in the match stays null in the array.
                    groups[i] = matcher.group(matcher.groupCount() > 0 ? i + 1 : 0);
                }
                setResult(groups);
            }
        }
        if (matched) {
            executeChildren();
        } else {
            Logger.log("search: no match for " + regexp);
        }
    }

    @Override
    protected boolean isMatched() {
        return matched;
    }
}
