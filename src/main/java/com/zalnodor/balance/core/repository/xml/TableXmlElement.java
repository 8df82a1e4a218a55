/*
 * Scans HTML with two regular expressions, first for rows and then for the cells within each row.
 * The cells of the current row are held in a field. That field serves both as the result and for
 * the ParsedNode lookup while the children of that row run.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.repository.XmlRepository;
import com.zalnodor.balance.core.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTML table rows of its value (the parent's result) and runs the children once per row
 * with td cells; the row's cells, tags stripped, are the result and ${table.N} gives cell N
 * (from 1).
 */
public class TableXmlElement extends XmlElement implements ParsedNode {

    /**
     * Non-greedy and case-insensitive, so each <tr> ends at the nearest closing tag, whether
     * written as </tr> or </TR>.
     */
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Only td cells count; th header cells never match.
     */
    private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private String[] cells;

    public TableXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        String text = evaluateText();
        Matcher row = ROW.matcher(text != null ? text : "");
        while (row.find()) {
            List<String> found = new ArrayList<>();
            Matcher cell = CELL.matcher(row.group(1));
            while (cell.find()) {
                found.add(HtmlUtils.stripTags(cell.group(1)).trim());
            }
            // Rows without td cells, e.g. header rows, are skipped without running the children.
            if (!found.isEmpty()) {
                cells = found.toArray(new String[0]);
                setResult(cells);
                executeChildren();
            }
        }
    }

    @Override
    public String getType() {
        return "table";
    }

    @Override
    public String getValue(String key) throws ParseException {
        try {
            // Keys count from 1: ${table.2} on the row ["Balance", "10.5"] gives "10.5". A
            // non-numeric, zero or too large key becomes a parse failure, as does any lookup
            // before the first row.
            return cells[Integer.parseInt(key) - 1];
        } catch (RuntimeException e) {
            throw new ParseException("table: no cell " + key);
        }
    }
}
