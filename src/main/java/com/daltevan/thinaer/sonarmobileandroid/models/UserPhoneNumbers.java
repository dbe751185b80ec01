/*
 * Holds one named phone number with its SMS notification setting, all as strings set once by the
 * constructor.
 */
package com.daltevan.thinaer.sonarmobileandroid.models;

public class UserPhoneNumbers {

    private String name;
    private String phoneNumber;
    /**
     * Kept as the String it was given; nothing here turns it into a boolean.
     */
    private String recieveSmsNotification;

    public UserPhoneNumbers(String name, String phoneNumber, String recieveSmsNotification) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.recieveSmsNotification = recieveSmsNotification;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRecieveSmsNotification() {
        return recieveSmsNotification;
    }
}
