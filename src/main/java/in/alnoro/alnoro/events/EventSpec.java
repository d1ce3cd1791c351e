/*
 * Declares one shared constant, a base category string, available to any implementing class.
 */
package in.alnoro.alnoro.events;

public interface EventSpec {
    String BASE_CATEGORY="app.android";
}
