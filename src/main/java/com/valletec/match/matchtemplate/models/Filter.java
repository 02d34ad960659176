package com.valletec.match.matchtemplate.models;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.FilterType;

/**
 * A list filter: a name such as "all", "badge" or "tracks", the label shown for it, the list it
 * applies to, and whether it is usable without a registration. It is kept in the shared
 * preferences as the JSON string from serialize.
 */
public class Filter {
    private String name;
    private String label;
    private FilterType type;
    private boolean isPublic;

    public Filter(String name, String label, FilterType type, boolean isPublic) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.isPublic = isPublic;
    }

    /**
     * Returns null for a null string.
     */
    public static Filter create(String serialized) {
        return new Gson().fromJson(serialized, Filter.class);
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public FilterType getType() {
        return type;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    /** The same filter, whether built again or read back from the preferences. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Filter)) {
            return false;
        }
        Filter other = (Filter) o;
        return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(label, other.label) && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, label, type);
    }
}
