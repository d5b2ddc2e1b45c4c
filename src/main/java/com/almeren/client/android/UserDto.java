/*
 * Plain field shape of the user record. ServerApi.fetchUser gets it from the server response
 * through Gson, which fills the private fields by name. It is copied field by field to and from
 * UserBuilder, and fromModel and toModel route to fromBuilder and toBuilder.
 */
package com.almeren.client.android;

class UserDto implements DTOModel {
    private long id;
    private String identifier;
    private String email;
    private String phone;
    private String password;
    private boolean emailVerified;
    private boolean emailOptIn;

    @Override
    public DTOModel fromModel(Object model) {
        // Any model that is not a UserBuilder throws ClassCastException here.
        UserBuilder builder = (UserBuilder) model;
        return fromBuilder(builder);
    }

    @Override
    public Object toModel() {
        return toBuilder();
    }

    /**
     * Returns a new builder, so changing it does not change this object.
     */
    public UserBuilder toBuilder() {
        return new UserBuilder()
            .setId(id)
            .setIdentifier(identifier)
            .setEmail(email)
            .setPhone(phone)
            .setPassword(password)
            .setEmailVerified(emailVerified)
            .setEmailOptIn(emailOptIn);
    }

    /**
     * Overwrites this instance's fields and returns the same object, not a new copy.
     */
    public UserDto fromBuilder(UserBuilder builder) {
        this.id = builder.getId();
        this.identifier = builder.getIdentifier();
        this.email = builder.getEmail();
        this.phone = builder.getPhone();
        this.password = builder.getPassword();
        this.emailVerified = builder.isEmailVerified();
        this.emailOptIn = builder.isEmailOptIn();
        return this;
    }
}
