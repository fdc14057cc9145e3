package com.teltelix.adbserverlibs.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Type;

/**
 * The reply of every route: code and msg, and data on a success. It is a JSONObject, so it can be
 * sent as one, and Gson writes it as that same object.
 */
@JsonAdapter(Response.GsonSerializer.class)
public class Response extends JSONObject {

    /**
     * Private, so every reply is built through success or fails and always carries code and msg.
     */
    private Response(String code, String msg) throws JSONException {
        put("code", code);
        put("msg", msg);
    }

    public static Response success(Object data) {
        try {
            Response response = new Response("200", "success");
            // data goes through Gson and is parsed back, so it is stored as a JSONObject,
            // JSONArray or plain value. A String stays a JSON string and null becomes
            // JSONObject.NULL.
            response.put("data", new JSONTokener(new Gson().toJson(data)).nextValue());
            return response;
        } catch (JSONException e) {
            // Rethrown unchecked so that callers of success need no try.
            throw new IllegalArgumentException(e);
        }
    }

    public static Response fails(String code, String msg) throws JSONException {
        return new Response(code, msg);
    }

    static class GsonSerializer implements JsonSerializer<Response> {
        @Override
        public JsonElement serialize(Response src, Type typeOfSrc, JsonSerializationContext context) {
            // Without this, Gson would serialize the object's fields by reflection. Parsing its
            // own text keeps the output the same as toString.
            return JsonParser.parseString(src.toString());
        }
    }
}
