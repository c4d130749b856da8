/*
 * Models the three levels of the answer: the top object holds groups, and each group holds server
 * entries. SettingsAllowedApps offers only the first group's entries.
 */
package vn.talrolor.vpnpro.database;

import java.util.ArrayList;

/**
 * The server list answer: {"error":0,"data":[{"data":[{"countryShort":"US","countryLong":"United States"}]}]}.
 */
public class LocationObject {
    private int error;
    private ArrayList<LocationData> data;

    public int getError() {
        return error;
    }

    public ArrayList<LocationData> getData() {
        return data;
    }

    public static class LocationData {
        private ArrayList<LocationDetail> data;

        public ArrayList<LocationDetail> getData() {
            return data;
        }
    }

    public static class LocationDetail {
        private String countryShort;
        private String countryLong;

        public LocationDetail() {
        }

        /**
         * Used by VpnStatus.getCurrentVPNConnected to build an entry from the last stored
         * connection.
         */
        public LocationDetail(String countryShort, String countryLong) {
            this.countryShort = countryShort;
            this.countryLong = countryLong;
        }

        public String getCountryShort() {
            return countryShort;
        }

        public String getCountryLong() {
            return countryLong;
        }
    }
}
