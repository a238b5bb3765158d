/*
 * Holds one pilot-number lookup result, filled by Jackson through its setters from the DATA field
 * of the service reply; the handler reads the country code, user and policy to build and route the
 * dialed number.
 */
package com.cydefen.utils;

public class PilotDnResponse {

    private static final String THIS_FILE = "PilotDnResponse";
    /**
     * Country code; when set, the handler puts it after the configured prefix.
     */
    private String CC;
    private String user;
    private String contactType;
    private String policy;
    private String accountingPref;
    private String isColleague;
    private String newNumber;

    public PilotDnResponse() {
    }

    public String getCC() {
        return CC;
    }

    public void setCC(String CC) {
        this.CC = CC;
    }

    public String getUser() {
        // Returns the text before the first @, e.g. "1001@host" gives "1001"; a value without @
        // comes back whole.
        String cl = user;
        String s[] = cl.split("@");
        return s[0];
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getAccountingPref() {
        return accountingPref;
    }

    public void setAccountingPref(String accountingPref) {
        this.accountingPref = accountingPref;
    }

    public String getIsColleague() {
        return isColleague;
    }

    public void setIsColleague(String isColleague) {
        this.isColleague = isColleague;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }
}
