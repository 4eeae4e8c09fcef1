/*
 * On its own thread, checks every 100 ms for up to 5 seconds (about 50 checks) whether the
 * handler's purchasingActivity has become non-null. It ends the handler's wait with true on
 * success, or with false after posting INTERNAL_ERROR to the callback on timeout.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

final class PurchaseActivityLaunchWatcher implements Runnable {
        final BillingRecoveryHandler handler;
        final ResponseCallback callback;

        PurchaseActivityLaunchWatcher(BillingRecoveryHandler handler, ResponseCallback callback) {
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public final void run() {
            long startTime = System.currentTimeMillis();
            // 購入用Activityが登録されるまで最大5秒待つ
            while ((this.handler.purchasingActivity == null) && (System.currentTimeMillis() - startTime < 5000L)) {
                try {
                    // An interrupt is ignored and polling goes on until the deadline.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            if (this.handler.purchasingActivity == null) {
                // The error response is sent on the main thread, while finish is called from this
                // watcher thread without waiting for it.
                SakashoSystem.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        ResponseSender.respondWithError(
                                callback,
                                ErrorCode.INTERNAL_ERROR,
                                "Launching purchase activity timeout"
                        );
                    }
                }

                );
                this.handler.finish(false);
            } else {
                this.handler.finish(true);
            }
        }
    }
