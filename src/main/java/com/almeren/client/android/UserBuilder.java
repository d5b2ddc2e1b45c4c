/*
 * Mutable holder for a user's account fields, with setters that return this so calls can be
 * chained. UserDto copies fields to and from it. Until set, id is 0, the strings are null and both
 * flags are false.
 */
package com.almeren.client.android;

class UserBuilder {
    private long id;
    private String identifier;
    private String email;
    private String phone;
    private String password;
    private boolean emailVerified;
    private boolean emailOptIn;

    /**
     * Sets both flags to false, the same values Java defaults would give.
     */
    public UserBuilder() {
        setEmailVerified(false);
        setEmailOptIn(false);
    }

    public long getId() {
        return id;
    }

    public UserBuilder setId(long id) {
        this.id = id;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UserBuilder setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public UserBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UserBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public UserBuilder setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
        return this;
    }

    public boolean isEmailOptIn() {
        return emailOptIn;
    }

    public UserBuilder setEmailOptIn(boolean emailOptIn) {
        this.emailOptIn = emailOptIn;
        return this;
    }
}
