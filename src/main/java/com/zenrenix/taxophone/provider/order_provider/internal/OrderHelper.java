package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import api.ApiClient;
import network.ApiException;
import retrofit2.Response;
import settings.AppSettings;

/**
 * Reads the backend's answers, {"code": 0, "data": ...} on success and a non-zero code with a
 * "message" otherwise, and keeps the message of the last refusal for the screens.
 */
public abstract class OrderHelper {
    private static volatile String lastError;

    /**
     * The message of the last refusal, null when none since the last reset.
     */
    public static String getLastError() {
        return lastError;
    }

    public static void reset() {
        lastError = null;
    }

    /**
     * true when the answer's code is 0. A refusal's message is kept as the last error; text that
     * is not such an answer counts as a refusal too.
     */
    public static Boolean checkState(String json) {
        if (json == null || json.trim().isEmpty()) {
            lastError = "empty answer";
            return false;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                lastError = "unexpected answer";
                return false;
            }
            return checkCode(root.getAsJsonObject()) == 0;
        } catch (JsonParseException | IllegalStateException e) {
            lastError = e.getMessage();
            return false;
        }
    }

    /**
     * Asks the server whether orders can be placed now in the chosen taxi service.
     */
    public static Boolean loadState() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getOrderServiceState(AppSettings.getInstance().getToken());
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        return checkState(response.body().toString());
    }

    private static int checkCode(JsonObject answer) {
        JsonElement codeElement = answer.get("code");
        int code = codeElement != null && codeElement.isJsonPrimitive() ? codeElement.getAsInt() : -1;
        if (code != 0) {
            lastError = readMessage(answer);
        }
        return code;
    }

    private static String readMessage(JsonObject answer) {
        JsonElement message = answer.get("message");
        if (message == null || message.isJsonNull()) {
            JsonElement data = answer.get("data");
            if (data != null && data.isJsonObject()) {
                message = data.getAsJsonObject().get("message");
            }
        }
        return message != null && !message.isJsonNull() ? message.getAsString() : null;
    }

    /**
     * The "data" of a successful answer (JsonNull when it has none). A failed request throws
     * IOException with code -1000; a refusal throws ApiException with the server's code and
     * message, which is also kept as the last error.
     */
    public static JsonElement readData(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject answer = response.body();
        int code = checkCode(answer);
        if (code != 0) {
            throw new ApiException(code, readMessage(answer));
        }
        JsonElement data = answer.get("data");
        return data != null ? data : com.google.gson.JsonNull.INSTANCE;
    }
}
