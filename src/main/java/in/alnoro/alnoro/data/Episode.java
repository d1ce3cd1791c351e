/*
 * Declares a type holding only a private id field, with no accessors.
 */
package in.alnoro.alnoro.data;

public class Episode {
    private String id;
}
