/*
 * Empty class with no fields or methods.
 */
package com.galvovex.moodle.beans;

public class CourseUser {
}
