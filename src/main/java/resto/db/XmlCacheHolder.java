/*
 * One concurrent map, keyed by Guid, that the XML caches share; each entry pairs an XML string
 * with the revision it was built from.
 */
package resto.db;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The shared map behind the XML caches: id to the XML of one revision.
 */
public class XmlCacheHolder {
    final ConcurrentMap<Guid, Entry> entries = new ConcurrentHashMap<>();

    static final class Entry {
        final int revision;
        final String xml;

        Entry(int revision, String xml) {
            this.revision = revision;
            this.xml = xml;
        }
    }
}
