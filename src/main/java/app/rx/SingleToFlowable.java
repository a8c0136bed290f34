package app.rx;

import org.reactivestreams.Subscriber;

import io.reactivex.Flowable;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;

/**
 * Reactive x single to flowable.
 */
public final class SingleToFlowable extends Flowable {

    final SingleSource source;

    public SingleToFlowable(SingleSource source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber s) {
        // Each subscriber gets its own subscriber wrapper and its own subscription to the source.
        source.subscribe(new SingleToFlowableSubscriber(s));
    }

    /**
     * Simple subscriber that holds an upstream reference and allows
     * cancelling it directly.
     */
    static final class SingleToFlowableSubscriber extends DeferredScalarSubscription implements SingleObserver {

        private static final long serialVersionUID = 187782011903685568L;

        /**
         * Set only in onSubscribe, and only when the check there accepts d.
         */
        Disposable upstream;

        SingleToFlowableSubscriber(Subscriber downstream) {
            super(downstream);
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;

                downstream.onSubscribe(this);
            }
        }

        /**
         * Cancels this subscriber first, then passes the cancel on to the stored upstream.
         */
        @Override
        public void cancel() {
            super.cancel();

            upstream.dispose();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        /**
         * A single yields at most one value, and it is handed to complete.
         */
        @Override
        public void onSuccess(Object t) {
            complete(t);
        }
    }
}
