/*
 * Records the reply to the subscription tier request on BillingRecoveryHandler and ends the wait
 * in launchPurchaseFlow. Success stores the response; failure stores the extracted error code and
 * forwards the failure to the wrapped callback when one is given.
 */
package unnamed;

final class SubscriptionTierResponseCallback implements ResponseCallback {
        final BillingRecoveryHandler handler;
        final ResponseCallback callback;

        SubscriptionTierResponseCallback(BillingRecoveryHandler handler, ResponseCallback callback) {
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
            this.handler.response = new ResponseData(statusCode, headers, body);
            this.handler.finish(true);
        }

        @Override
        public final void onFailure(int statusCode, String errorCode, byte[] body) {
            // launchPurchaseFlow builds this with a null callback, so a failure there is only
            // recorded here and then answered as REQUEST_FAILED.
            this.handler.sakashoErrorCode = ErrorResponses.extractErrorCode(errorCode, body);
            if (this.callback != null) {
                this.callback.onFailure(statusCode, errorCode, body);
            }
            this.handler.finish(false);
        }

        @Override
        public final int getResponseCode() {
            if (this.callback != null) {
                return this.callback.getResponseCode();
            }
            return 0;
        }
    }
