/*
 * Stand-in for the device's check-in service, which a phone's framework provides and this machine
 * does not; present only in the start and the tests. CheckinEventWrapper finds it by name. Each
 * published event is recorded so that a run can read back its tag, id, version and values.
 */
package com.motorola.checkin;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceCheckinEvent {
    public static final List<DeviceCheckinEvent> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    public final String tag;
    public final String id;
    public final String version;
    public final long timestamp;
    public final Map<String, String> values = new LinkedHashMap<>();

    public DeviceCheckinEvent(String tag, String id, String version, long timestamp) {
        this.tag = tag;
        this.id = id;
        this.version = version;
        this.timestamp = timestamp;
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public void publish(ContentResolver resolver) {
        PUBLISHED.add(this);
    }
}
