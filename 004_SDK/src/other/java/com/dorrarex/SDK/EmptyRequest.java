/*
 * Request with no JSON body: buildBody returns null for any input.
 */
package com.dorrarex.SDK;

import org.json.JSONObject;

public class EmptyRequest  extends BaseRequest {

    @Override
    public JSONObject buildBody(NetworkConfig config, ResponseHandler rh) {

        return null;
    }
}
