/*
 * Declares reverseUnsubProduct for one product and reverseUnsubAllProducts for all products of an
 * MSISDN, both keyed by spID and orderID. Each returns a ResultObject holding total and succeeded
 * counts with a reason.
 */
package com.brivavex.ms.server.logic.provision;

import com.brivavex.ms.authorize.MSISDN;

public interface ReverseUnsubManager
{
    /**
     * Same ROLE text as ProvisionServer.ROLE.
     */
    public static final String ROLE = "provisionServer";
    
    public static class ResultObject {
        /**
         * FAIL is -1. Nothing in ResultObject reads it, so isSuccess does not compare against it.
         */
        public static int FAIL = -1;
        private int total;
        private int succeed;
        private String reason;
        public ResultObject(int total, int succeed, String reason) {
            super();
            this.total = total;
            this.succeed = succeed;
            this.reason = reason;
        }
        public String failReason() {
            return reason;
        }

        public String getReason() {
            return reason;
        }
        public int getTotal() {
            return total;
        }
        public int getSucceed() {
            return succeed;
        }
        /**
         * Success means every counted item succeeded: total 3 with succeed 3 is true, 3 with 2 is
         * false, and 0 with 0 also counts as success.
         */
        public boolean isSuccess() {
            if (total == succeed) {
                return true;
            }
            return false;
        }
        
        public String toString() {
            return total + "," + succeed + "," + reason;
        }
    }

    public ResultObject reverseUnsubProduct(String spID, MSISDN msisdn, String productID, String orderID);
    
    public ResultObject reverseUnsubAllProducts(String spID, MSISDN msisdn, String orderID);
    
}
