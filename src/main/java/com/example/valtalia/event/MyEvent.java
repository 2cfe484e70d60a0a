package com.example.valtalia.event;

import android.os.Bundle;

/**
 * What the SDK posts on EventBus: a name (one of the "com.auvilink." actions or a reply's message id)
 * and an optional bundle of values.
 */
public class MyEvent {
    private final String _string;
    /**
     * Not final, because it is set after construction. It is null when the event carries no
     * values.
     */
    private Bundle _bundle;

    public MyEvent(String string) {
        _string = string;
    }

    public String get_string() {
        return _string;
    }

    public Bundle get_bundle() {
        return _bundle;
    }

    public void set_bundle(Bundle bundle) {
        _bundle = bundle;
    }
}
