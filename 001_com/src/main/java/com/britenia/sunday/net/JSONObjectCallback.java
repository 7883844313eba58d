/*
 * Adapts HttpCallback by parsing the response body text as an org.json JSONObject; its onError
 * does nothing unless a subclass overrides it.
 */
package com.britenia.sunday.net;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class JSONObjectCallback extends HttpCallback<JSONObject> {
    @Override
    protected JSONObject convert(Response response) throws Exception {
        return new JSONObject(response.body().string());
    }

    @Override
    protected void onError(int httpErrorCode, Exception e) {
        // 可重写该方法
    }
}
