package com.dorbefen.locationmanager.http;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public int status;
    public String responseText = "";

    public HttpResponse(int status, String responseText) {
        this.status = status;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    public String getResponseText() { return responseText; }
    public int getStatus() { return status; }
    public Boolean isSuccess() {
        return (status == 200 || status == 201 || status == 204);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(AesStringDecrypter.decrypt(HttpServiceStringDecoder.decode("")), status);
            json.put(AesStringDecrypter.decrypt(HttpServiceStringDecoder.decode("")), responseText);
            json.put(AesStringDecrypter.decrypt(HttpServiceStringDecoder.decode("")), isSuccess());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return json;
    }
}
