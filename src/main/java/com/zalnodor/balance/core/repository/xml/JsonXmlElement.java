/*
 * Walks a JSON document taken from the parent's result. The element being inspected is held in a
 * field that children query through the ParsedNode interface while they run. Each pass sets that
 * field and the text result together, so children always see one consistent element.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.repository.XmlRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses its value (the parent's result) as JSON. An array runs the children once per element,
 * anything else once; ${json.key} reads a field of the current element (an object or array field
 * as JSON text, which a nested json parses), and a plain element gives itself for any key.
 */
public class JsonXmlElement extends XmlElement implements ParsedNode {

    /**
     * Changes with every pass, so children see the JSON value of their own pass.
     */
    private Object current;

    public JsonXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        String text = evaluateText();
        Object parsed;
        try {
            // nextValue reads only the first JSON value in the text; an empty text raises
            // JSONException and so becomes a parse failure.
            parsed = new JSONTokener(text != null ? text : "").nextValue();
        } catch (JSONException e) {
            throw new ParseException("json: " + e.getMessage());
        }
        if (parsed instanceof JSONArray) {
            JSONArray array = (JSONArray) parsed;
            // An empty array gives no pass at all, so the children never run.
            for (int i = 0; i < array.length(); i++) {
                run(array.get(i));
            }
        } else {
            run(parsed);
        }
    }

    private void run(Object element) throws Exception {
        current = element;
        // The result is the element as text, e.g. {"a":1} for an object, so a nested json can
        // parse it again.
        setResult(String.valueOf(element));
        executeChildren();
    }

    @Override
    public String getType() {
        return "json";
    }

    @Override
    public String getValue(String key) throws ParseException {
        // For a non-object element every key returns the element itself, e.g. ${json.x} inside an
        // array of numbers gives "5" for 5.
        if (!(current instanceof JSONObject)) {
            return current != null ? String.valueOf(current) : null;
        }
        JSONObject object = (JSONObject) current;
        // A missing field fails the run, whereas a field holding JSON null reads as an empty
        // string.
        if (!object.has(key)) {
            throw new ParseException("json: no field " + key);
        }
        Object value = object.opt(key);
        return value == JSONObject.NULL ? "" : String.valueOf(value);
    }
}
