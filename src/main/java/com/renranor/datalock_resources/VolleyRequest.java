package com.renranor.datalock_resources;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A Volley string request whose answer goes to an {@link OnSuccessListener}. Screens override getHeaders to add the
 * bearer token.
 */
public class VolleyRequest extends StringRequest {

    public VolleyRequest(int method, String url, final OnSuccessListener listener, Response.ErrorListener errorListener) {
        super(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }
        }, errorListener);
    }
}
