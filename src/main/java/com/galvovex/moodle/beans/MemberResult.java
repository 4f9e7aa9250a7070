/*
 * Adds nothing to UserResult and carries the same fields.
 */
package com.galvovex.moodle.beans;

public class MemberResult extends UserResult {
}
