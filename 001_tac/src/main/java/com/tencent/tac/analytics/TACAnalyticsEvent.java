/*
 * An immutable value passed to TACAnalyticsService's tracking methods: an event id with optional
 * key-value properties.
 */
package com.tencent.tac.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Properties;

public class TACAnalyticsEvent {

    private final String eventId;
    private final Properties properties;
    /**
     * Both constructors leave this null, so the label-based service calls receive null labels.
     */
    private final String[] labels;

    /**
     * Null properties make the service use its plain event calls instead of the key-value ones.
     */
    public TACAnalyticsEvent(@NonNull String eventId, @Nullable Properties properties) {
        this.eventId = eventId;
        this.properties = properties;
        this.labels = null;
    }

    public TACAnalyticsEvent(@NonNull String eventId) {
        this.eventId = eventId;
        this.labels = null;
        this.properties = null;
    }

    String getEventId() {
        return eventId;
    }

    Properties getProperties() {
        return properties;
    }

    String[] getLabels() {
        return labels;
    }
}
