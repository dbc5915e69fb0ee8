/*
 * Base for one-shot location requests. A self-typed Builder collects the context, sample count,
 * desired accuracy, extras and callback, and a subclass's build creates the request. The request's
 * constructor then copies those values into protected fields for the subclass to use.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import org.json.JSONObject;

public abstract class SingleLocationRequest {
    protected Context context;
    protected int action;
    protected int samples;
    protected float desiredAccuracy;
    protected JSONObject extras;
    protected TSLocationCallback callback;

    protected SingleLocationRequest(Builder<?> builder) {
        context = builder.context;
        samples = builder.samples;
        desiredAccuracy = builder.desiredAccuracy;
        extras = builder.extras;
        callback = builder.callback;
    }

    /**
     * T is the concrete builder type, so setters chained from a subclass builder keep returning
     * that subclass and its own setters stay reachable.
     */
    public static abstract class Builder<T extends Builder<T>> {
        private final Context context;
        /**
         * Unless changed, samples stays 3 and desired accuracy stays 100 metres.
         */
        private int samples = 3;
        private float desiredAccuracy = 100;
        private JSONObject extras;
        private TSLocationCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public abstract SingleLocationRequest build();

        /**
         * The cast holds as long as each subclass declares itself as T, as in class X extends
         * Builder<X>.
         */
        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T setDesiredAccuracy(float meters) {
            this.desiredAccuracy = meters;
            return self();
        }

        public T setExtras(JSONObject extras) {
            this.extras = extras;
            return self();
        }

        public T setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return self();
        }
    }
}
