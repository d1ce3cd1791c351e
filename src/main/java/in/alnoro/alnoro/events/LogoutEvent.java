/*
 * A marker object with no state; its only content is its type.
 */
package in.alnoro.alnoro.events;

public class LogoutEvent {

    public LogoutEvent(){

    }
}
