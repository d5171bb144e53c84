/*
 * Immutable pair of an organization id and its name.
 */
package com.lorlevik.thingbrowser.fragments.experience;

public class Organization {
    public final String id;
    public final String name;
    public Organization(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
