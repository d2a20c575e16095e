// Stand-in for the Facebook SDK's Profile: the current profile is whoever a caller (a test) set; email is this stand-in's own field.
package com.facebook;

public final class Profile {
    private static volatile Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;
    private final String name;
    private final String email;

    /** email may be null: the me request then answers without it. */
    public Profile(String id, String firstName, String lastName, String name, String email) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
        this.email = email;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
