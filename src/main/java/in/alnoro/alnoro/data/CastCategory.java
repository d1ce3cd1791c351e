/*
 * Holds one topic the user can tick: its key name, a label, an image and the tick itself. Equality
 * and hash both use name alone, so two entries with the same name but different labels or
 * selection count as one in lists and sets.
 */
package in.alnoro.alnoro.data;

/**
 * A topic the user can pick; equal by name, so server topics already in the list are not added
 * twice.
 */
public class CastCategory {
    private String name;
    private String displayName;
    private String image;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImage() {
        return image;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CastCategory))
            return false;
        CastCategory c = (CastCategory) o;
        // Two entries with null names are equal; displayName, image and selected play no part in
        // the comparison.
        return name != null ? name.equals(c.name) : c.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
