/*
 * Immutable holder for a status's id, text, author display name and screen name, as the timeline
 * task builds it from a twitter4j status.
 */
package com.mivorio.dev233649.app217592;

/**
 * One status of a timeline, as the screens show and share it.
 */
public class Tweet {
    private final long id;
    private final String text;
    private final String userName;
    private final String screenName;

    public Tweet(long id, String text, String userName, String screenName) {
        this.id = id;
        this.text = text;
        this.userName = userName;
        this.screenName = screenName;
    }

    public boolean hasId() {
        // An id of zero or below counts as no id.
        return id > 0;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getScreenName() {
        return screenName;
    }
}
