/*
 * Holds an optional named filter as a name and a data string, kept either both set or both null.
 * Converts it to and from the "name|data" spec that BitmapCache appends to its cache keys.
 */
package app.drawing;

public class FilterData {
    private String name;
    private String data;

    public FilterData() {
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return this.name != null && this.data != null;
    }

    public void clear() {
        this.name = null;
        this.data = null;
    }

    public String toSpec() {
        if (isValid()) {
            return this.name + "|" + this.data;
        }
        return null;
    }

    @Override
    public String toString() {
        return "LGraphicBitmapFilterData(mName=" + this.name + ",mData=" + this.data + ")";
    }

    public FilterData(String specStr) {
        parse(specStr);
    }

    public void set(String name, String data) {
        // An empty name is rejected but empty data is accepted; any rejected input clears both
        // fields instead of keeping the old values.
        if (name == null || name.isEmpty() || data == null) {
            this.name = null;
            this.data = null;
            return;
        }
        this.name = name;
        this.data = data;
    }

    // Spec format: "name|data"; an empty name makes the filter invalid.
    public void parse(String spec) {
        if (spec != null) {
            // Splits at the first '|', so "blur|3|x" gives name "blur" and data "3|x"; "|3", or a
            // string with no '|', leaves the filter invalid.
            int pos = spec.indexOf('|');
            if (pos >= 0) {
                this.name = spec.substring(0, pos);
                pos += 1;
                this.data = spec.substring(pos);
                if (this.name.isEmpty()) {
                    this.name = null;
                    this.data = null;
                    return;
                }
                return;
            }
        }
        this.name = null;
        this.data = null;
    }

    public void copyFrom(FilterData other) {
        this.name = other.name;
        this.data = other.data;
    }

    public boolean differsFromSpec(String spec) {
        return differsFrom(new FilterData(spec));
    }

    /**
     * Two invalid filters count as equal; a valid one differs unless both name and data match
     * exactly.
     */
    public boolean differsFrom(FilterData other) {
        if (isValid()) {
            return !other.isValid() || !this.name.equals(other.name) || !this.data.equals(other.data);
        } else {
            return other.isValid();
        }
    }
}
