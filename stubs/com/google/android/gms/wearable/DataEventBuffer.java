// Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer (not available here):
// the data events handed to listeners by the in-process data layer (see Wearable).
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
