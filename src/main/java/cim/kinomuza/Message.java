/*
 * Plain holder for one message's fields. All values, including the date and the revised flag, are
 * kept as strings.
 */
package cim.kinomuza;

public class Message {
    private String message;
    private String action;
    private String id;
    private String datetime;
    /**
     * The adapter compares this against "1" (read) and "0" (unread) to choose the row background
     * and to decide whether to report the message as read.
     */
    private String revised;
    /**
     * Only three fields are set explicitly; datetime and revised are also null, as Java's default.
     */
    public Message() {
        this.message = null;
        this.action = null;
        this.id = null;
    }
    public Message(String in_id, String in_message, String in_action, String in_datetime, String in_revised) {
        id = in_id;
        message = in_message;
        action = in_action;
        datetime = in_datetime;
        revised = in_revised;
    }
    public String get_id() {
        return id;
    }
    public void set_id(String in_id) {
        id = in_id;
    }

    public String get_message() {
        return message;
    }
    public void set_message(String in_message) {
        message = in_message;
    }

    public String get_action() {
        return action;
    }
    public void set_action(String in_action) {
        action = in_action;
    }

    public String get_datetime() {
        return datetime;
    }
    public void set_datetime(String in_datetime) {
        datetime = in_datetime;
    }

    public String get_revised() {
        return revised;
    }
    public void set_revised(String in_revised) {
        revised = in_revised;
    }
}
