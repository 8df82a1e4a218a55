/*
 * Fetches an optional picture, asks the user through DialogActivity and stores a non-empty answer
 * as a script variable.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exceptions.RobotLoginException;
import com.zalnodor.balance.core.repository.XmlRepository;

import okhttp3.Response;

/**
 * Asks the user for a value (the code of a captcha): fetches the picture at its url (with its
 * param and header children) through the provider's client, shows it with its title and stores
 * the answer in the variable of its name. No answer ends the run with RobotLoginException.
 */
public class DialogXmlElement extends XmlElement {

    /**
     * Five minutes for the user to answer before ask returns null.
     */
    private static final long WAIT_SECONDS = 300;

    public DialogXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        byte[] picture = null;
        // Without a url no request is made and the screen shows only the title, the field and OK;
        // the response is closed once its bytes are read.
        if (getAttribute("url") != null) {
            try (Response response = repository.getClient().newCall(HttpXmlElement.buildRequest(this)).execute()) {
                picture = response.body().bytes();
            }
        }
        String answer = DialogActivity.ask(repository.getContext(), resolve("title"), picture, WAIT_SECONDS);
        // Null after the wait and empty after a closed screen both end the run here.
        if (TextUtils.isEmpty(answer)) {
            throw new RobotLoginException("dialog: no answer");
        }
        repository.setVariable(resolve("name"), answer);
    }
}
