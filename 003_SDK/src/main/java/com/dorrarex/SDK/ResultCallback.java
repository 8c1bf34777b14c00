/*
 * Receives a request's JSON result together with an Error value.
 */
package com.dorrarex.SDK;

import org.json.JSONObject;

public interface ResultCallback extends Cloneable {
    void onResult(JSONObject result, Error error);
}
