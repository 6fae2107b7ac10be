package com.caldefen.android.vtap.pki;

/**
 * The subject of a PKI certificate request; VTapManager checks its fields before a CSR is made.
 */
public class DistinguishedName
{
    private String country;
    private String stateName;
    private String localityName;
    private String organizationName;
    private String organizationUnit;
    private String emailAddress;
    private String givenName;
    private String surname;
    private String serialNumber;

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getStateName() { return stateName; }
    public void setStateName(String stateName) { this.stateName = stateName; }
    public String getLocalityName() { return localityName; }
    public void setLocalityName(String localityName) { this.localityName = localityName; }
    public String getOrganizationName() { return organizationName; }
    public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }
    public String getOrganizationUnit() { return organizationUnit; }
    public void setOrganizationUnit(String organizationUnit) { this.organizationUnit = organizationUnit; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public void setSurname(String surname) { this.surname = surname; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    /** The subject in X.500 form with the given id as its common name. */
    public String toString(String commonName)
    {
        StringBuilder sb = new StringBuilder();
        append(sb, "CN", commonName);
        append(sb, "E", emailAddress);
        append(sb, "OU", organizationUnit);
        append(sb, "O", organizationName);
        append(sb, "L", localityName);
        append(sb, "ST", stateName);
        append(sb, "C", country);
        append(sb, "GIVENNAME", givenName);
        append(sb, "SURNAME", surname);
        append(sb, "SERIALNUMBER", serialNumber);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value)
    {
        if (value == null || value.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append(", ");
        sb.append(key).append('=').append(value.replaceAll("([,+\"\\\\<>;=#])", "\\\\$1"));
    }
}
