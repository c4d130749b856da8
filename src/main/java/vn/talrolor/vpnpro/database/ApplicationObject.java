/*
 * Holds one shortcut row as ApplicationHelper reads it. The id and package are fixed once built,
 * while the server fields have setters, so a change can be written back through updateApp. Being
 * Serializable lets it go into an Intent or Bundle.
 */
package vn.talrolor.vpnpro.database;

import java.io.Serializable;

/**
 * An app shortcut: the installed package and the server it is opened through.
 */
public class ApplicationObject implements Serializable {
    /**
     * The row id that updateApp and removeApp match on.
     */
    private long id;
    private String packageName;
    private String countryShort;
    private String countryLong;

    public ApplicationObject(long id, String packageName, String countryShort, String countryLong) {
        this.id = id;
        this.packageName = packageName;
        this.countryShort = countryShort;
        this.countryLong = countryLong;
    }

    public long getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }
}
