/*
 * Holds the advertising id used in API parameters. fetch starts a lookup through
 * AdvertisingIdAdapter only when fetching is requested and the library is present. The adapter
 * hands the result back through setAdvertisingId, so getId stays null until then, or for good when
 * fetching is off.
 */
package com.dorrarex.SDK;

import android.content.Context;

/**
 * Holds the device's advertising id for the API parameters. The id is looked up by
 * AdvertisingIdAdapter when Play Services are present; otherwise it stays null.
 */
class AdvertisingIdProvider {

    enum IdType {
        ADVERTISING_ID
    }

    private IdType type;

    /**
     * Volatile so an id written by setAdvertisingId on one thread is seen by getId on another.
     */
    private volatile String id;

    AdvertisingIdProvider(IdType type) {
        this.type = type;
    }

    /**
     * Starts the lookup when the advertising id library is there and fetching is wanted.
     */
    public void fetch(Context context, EventStore store, boolean fetchAdvertisingId) {
        if (fetchAdvertisingId && AdvertisingIdAdapter.isAdvertisingIdAvailable()) {
            AdvertisingIdAdapter.fetchAdvertisingId(context, store, this);
        }
    }

    public void setAdvertisingId(IdType type, String id) {
        this.type = type;
        this.id = id;
    }

    public IdType getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
