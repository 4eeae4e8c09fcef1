/*
 * Records the result of the inventory grant request on BillingRecoveryHandler and ends its wait.
 * Success stores the whole response; failure stores the extracted error code and first forwards
 * the raw failure to the optional caller callback.
 */
package unnamed;

final class InventoryResponseCallback implements ResponseCallback {
        final BillingRecoveryHandler handler;
        final ResponseCallback callback;

        InventoryResponseCallback(BillingRecoveryHandler handler, ResponseCallback callback) {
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
            this.handler.sakashoErrorCode = ErrorResponses.extractErrorCode(errorCode, body);
            if (this.callback != null) {
                this.callback.onFailure(statusCode, errorCode, body);
            }
            this.handler.finish(false);
        }

        @Override
        public final int getResponseCode() {
            // With no wrapped callback, the reported response code is 0.
            if (this.callback != null) {
                return this.callback.getResponseCode();
            }
            return 0;
        }
    }
