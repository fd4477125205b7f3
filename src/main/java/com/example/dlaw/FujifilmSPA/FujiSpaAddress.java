package com.example.dlaw.FujifilmSPA;

/**
 * The user's address, used to pre-fill SPA.
 * The array form holds, in this order: first name, last name, middle initial, street, city,
 * region, zip code, email. FujiSpaAddress(String[]) reads it and toArray writes it.
 */
public class FujiSpaAddress {
    private String firstName;
    private String lastName;
    private String middleInitial;
    private String street;
    private String city;
    private String region;
    private String zipCode;
    private String email;

    /**
     * @param fields the eight fields in the order above
     */
    public FujiSpaAddress(String[] fields) {
        firstName = fields[0];
        lastName = fields[1];
        middleInitial = fields[2];
        street = fields[3];
        city = fields[4];
        region = fields[5];
        zipCode = fields[6];
        email = fields[7];
    }

    /**
     * @return the eight fields in the order above
     */
    public String[] toArray() {
        return new String[]{firstName, lastName, middleInitial, street, city, region, zipCode, email};
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getEmail() {
        return email;
    }
}
