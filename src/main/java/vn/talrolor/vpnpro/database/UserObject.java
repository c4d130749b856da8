/*
 * Holds the server's user answer as Gson fills it: an error code and message, then a list whose
 * entries each hold a list of user details. PaymentActivity reads only the first detail of the
 * first entry.
 */
package vn.talrolor.vpnpro.database;

import java.util.ArrayList;

/**
 * The user data answer: {"error":0,"message":"","data":[{"data":[{"isvip":0,"sale":0,
 * "expireTime":0,"totalUse":0,"totalFreeTraffic":524288000}]}]}.
 */
public class UserObject {
    private int error;
    private String message;
    private ArrayList<UserData> data;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<UserData> getData() {
        return data;
    }

    public static class UserData {
        private ArrayList<UserDetail> data;

        public ArrayList<UserDetail> getData() {
            return data;
        }

        /**
         * One user's VIP flag, sale percentage, expiry and traffic counters. PaymentActivity
         * offers the sale-off plans only when sale is 20 or 40.
         */
        public static class UserDetail {
            private int isvip;
            private int sale;
            // Milliseconds since the epoch
            private long expireTime;
            // Bytes
            private long totalUse;
            private long totalFreeTraffic;

            public int getIsvip() {
                return isvip;
            }

            /**
             * The only setter, so isvip is the one field that can change after parsing.
             */
            public void setIsvip(int isvip) {
                this.isvip = isvip;
            }

            public int getSale() {
                return sale;
            }

            public long getExpireTime() {
                return expireTime;
            }

            public long getTotalUse() {
                return totalUse;
            }

            public long getTotalFreeTraffic() {
                return totalFreeTraffic;
            }
        }
    }
}
