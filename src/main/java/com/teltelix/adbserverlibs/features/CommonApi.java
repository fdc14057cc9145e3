/*
 * Wraps route handlers for an AsyncHttpServer so that an exception thrown by a handler becomes a
 * logged 501 JSON reply instead of escaping the server's callback. registerGet and registerPost
 * bind a path regex to a handler through the same wrapper. On success the wrapper sends nothing,
 * so the handler must write the response itself.
 */
package com.teltelix.adbserverlibs.features;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.Logger;

import org.json.JSONException;

public abstract class CommonApi {

    /**
     * Handlers may throw any Exception. The callback wrapper turns it into the failure reply, so
     * handlers need not catch their own errors.
     */
    public interface RouteHandler {
        void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws Exception;
    }

    public static void registerGet(AsyncHttpServer server, String regex, RouteHandler handler) {
        server.get(regex, callback(handler));
    }

    public static void registerPost(AsyncHttpServer server, String regex, RouteHandler handler) {
        server.post(regex, callback(handler));
    }

    /**
     * Runs the handler; one that throws is logged and answered with Response.fails as JSON.
     */
    private static HttpServerRequestCallback callback(final RouteHandler handler) {
        return new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    handler.handle(request, response);
                } catch (Exception e) {
                    // The log line and the reply's msg both use the exception's toString, so the
                    // message names the exception class.
                    Logger.log("CommonApi", request.getPath() + " error:" + e);
                    try {
                        // The HTTP status is set before the body is sent. The JSON code field
                        // carries the same value as a string, "501".
                        response.code(501);
                        response.send(new Gson().toJson(Response.fails("501", e.toString())));
                    } catch (JSONException ex) {
                        // Response.fails declares JSONException, and onRequest cannot throw
                        // checked exceptions, so the exception is rethrown unchecked.
                        throw new RuntimeException(ex);
                    }
                }
            }
        };
    }
}
