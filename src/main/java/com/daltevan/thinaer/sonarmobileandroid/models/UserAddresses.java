/*
 * Holds one named postal address: six strings set once by the constructor and read through
 * getters, with no setters and no checks.
 */
package com.daltevan.thinaer.sonarmobileandroid.models;

public class UserAddresses {

    private String name;
    private String street1;
    private String street2;
    private String city;
    private String state;
    private String zipcode;

    public UserAddresses(String name, String street1, String street2, String city, String state, String zipcode) {
        this.name = name;
        this.street1 = street1;
        this.street2 = street2;
        this.city = city;
        this.state = state;
        this.zipcode = zipcode;
    }

    public String getName() {
        return name;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the zipcode field, so callers must use the getZipcoad spelling.
     */
    public String getZipcoad() {
        return zipcode;
    }
}
