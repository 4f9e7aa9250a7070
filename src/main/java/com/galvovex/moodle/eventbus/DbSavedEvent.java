/*
 * Pairs a saved object with a string tag, both public and set together by the two-argument
 * constructor.
 */
package com.galvovex.moodle.eventbus;

public class DbSavedEvent {

    public String tag;
    public Object obj;

    public DbSavedEvent() {
    }

    public DbSavedEvent(Object obj , String tag) {
        this.tag = tag;
        this.obj = obj;
    }
}
