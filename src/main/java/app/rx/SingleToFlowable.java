package app.rx;

import qg.u_2;
import qg.v_2;

/**
 * Reactive x single to flowable.
 */
public final class SingleToFlowable extends qg.f_2 {

    final v_2 source;

    public SingleToFlowable(v_2 source) {
        this.source = source;
    }

    @Override
    public void s0(ek.b_2 s) {
        // Each subscriber gets its own subscriber wrapper and its own subscription to the source.
        source.b(new SingleToFlowableSubscriber(s));
    }

    /**
     * Simple subscriber that holds an upstream reference and allows
     * cancelling it directly.
     */
    static final class SingleToFlowableSubscriber extends kh.c_2 implements u_2 {

        private static final long serialVersionUID = 187782011903685568L;

        /**
         * Set only in a, and only when the check there accepts d.
         */
        tg.b_2 upstream;

        SingleToFlowableSubscriber(ek.b_2 downstream) {
            super(downstream);
        }

        @Override
        public void a(tg.b_2 d) {
            if (xg.b_2.o(this.upstream, d)) {
                this.upstream = d;

                a.c(this);
            }
        }

        /**
         * Cancels this subscriber first, then passes the cancel on to the stored upstream.
         */
        @Override
        public void cancel() {
            super.cancel();

            upstream.f();
        }

        @Override
        public void onError(Throwable e) {
            a.onError(e);
        }

        /**
         * A single yields at most one value, and it is handed to f.
         */
        @Override
        public void onSuccess(Object t) {
            f(t);
        }
    }
}
