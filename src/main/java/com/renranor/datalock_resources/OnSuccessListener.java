package com.renranor.datalock_resources;

/**
 * Receives the body of a successful {@link VolleyRequest}.
 */
public interface OnSuccessListener {
    void onResponse(String response);
}
