/*
 * Performs one HTTP call per run. buildRequest turns the element's attributes and children into an
 * OkHttp request, and execute sends it through the repository's client, logs the body and stores
 * it as the result before the children run. The static builder is shared with other elements that
 * describe requests. A server error ends the run as an unavailable failure instead of reaching the
 * children.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exceptions.UnavailableException;
import com.zalnodor.balance.core.repository.XmlRepository;
import com.zalnodor.balance.core.util.Logger;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * "http" and "request": fetches its url (method get or post, with its param and header
 * children, after its attribute children have set its attributes) through the provider's client;
 * the body is the result its other children read.
 */
public class HttpXmlElement extends XmlElement {

    public HttpXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        // Cleared first so that when the call fails, the previous run's body is not left for
        // anything reading this result.
        setResult(null);
        Request request = buildRequest(this);
        // try-with-resources closes the response and releases the connection, also when the 5xx
        // check throws.
        try (Response response = repository.getClient().newCall(request).execute()) {
            // The body is read before the status check so it is logged even for failing responses;
            // a 4xx body still becomes the result.
            String body = response.body().string();
            Logger.log(body);
            if (response.code() >= 500) {
                throw new UnavailableException("HTTP " + response.code() + " " + request.url());
            }
            setResult(body);
        }
        // Children run after the response is closed and read the body through getResult.
        executeChildren();
    }

    /**
     * The request an element (http or dialog) describes.
     */
    static Request buildRequest(XmlElement element) {
        // Attribute children are applied before anything is resolved, so url, method and param
        // values can use the attributes they set.
        for (XmlElement child : element.getChildren()) {
            if (child instanceof AttributeXmlElement) {
                ((AttributeXmlElement) child).apply();
            }
        }
        // Any method other than post, including a missing one, gives a GET.
        boolean post = "post".equalsIgnoreCase(element.resolve("method"));
        // HttpUrl.get throws IllegalArgumentException for a malformed url.
        HttpUrl.Builder url = HttpUrl.get(element.resolve("url")).newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        Request.Builder request = new Request.Builder();
        for (XmlElement child : element.getChildren()) {
            // Params and headers are added in child order; request.header replaces an earlier
            // header of the same name, while repeated params are all kept.
            if (child instanceof HttpParamXmlElement || child instanceof HttpHeaderXmlElement) {
                String name = child.resolve("name");
                String value = child.evaluateText();
                value = value != null ? value : "";
                if (child instanceof HttpHeaderXmlElement) {
                    request.header(name, value);
                } else if (post) {
                    form.add(name, value);
                } else {
                    url.addQueryParameter(name, value);
                }
            }
        }
        request.url(url.build());
        // A post sends the form even with no params; a GET has no body.
        if (post) {
            request.post(form.build());
        }
        return request.build();
    }
}
