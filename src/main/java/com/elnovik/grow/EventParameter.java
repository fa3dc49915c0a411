/*
 * Holds one fixed name and value pair, built through from, which AnalyticsManager.log prints as
 * "name: value".
 */
package com.elnovik.grow;

/**
 * One named value of an analytics event.
 */
public class EventParameter {
    final String name;
    final String value;

    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static EventParameter from(String name, String value) {
        return new EventParameter(name, value);
    }
}
