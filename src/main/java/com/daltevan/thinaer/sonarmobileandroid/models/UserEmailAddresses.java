/*
 * Holds one named email address with its SMS notification setting, all as strings set once by the
 * constructor.
 */
package com.daltevan.thinaer.sonarmobileandroid.models;

public class UserEmailAddresses {

    private String name;
    private String emailAddress;
    /**
     * The notification setting is kept as the String it was given, with no parsing here.
     */
    private String recieveSmsNotification;

    public UserEmailAddresses(String name, String emailAddress, String recieveSmsNotification) {
        this.name = name;
        this.emailAddress = emailAddress;
        this.recieveSmsNotification = recieveSmsNotification;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getRecieveSmsNotification() {
        return recieveSmsNotification;
    }
}
