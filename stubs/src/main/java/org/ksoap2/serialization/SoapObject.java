// Stand-in for ksoap2's SoapObject (not served by the Maven registry): a named element holding
// its properties in order. A request is built with addProperty; in a parsed reply, leaf text is a
// String property and nested or empty elements are SoapObjects (an empty one prints "anyType{}").
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public String getPropertyName(int index) {
        return names.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The named property, or "" when there is none. */
    public Object safeGetProperty(String name) {
        int i = names.indexOf(name);
        return i < 0 ? "" : values.get(i);
    }

    /** The named property's text, or "" when it is missing or not text. */
    public String getPrimitivePropertyAsString(String name) {
        Object value = safeGetProperty(name);
        return value instanceof String ? (String) value : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
