package app.rx;

import java.util.concurrent.atomic.AtomicReference;

import qg.u_2;
import qg.v_2;

/**
 * Flat map the result of a single into a completable.
 */
public final class SingleFlatMapCompletable extends qg.b_2 {

    final wg.g_2 mapper;

    final v_2 source;

    /**
     * A subscription is made on each call to D, not here.
     */
    public SingleFlatMapCompletable(v_2 source, wg.g_2 mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void D(qg.c_2 observer) {
        // One parent serves as observer for both the source and the mapped completable.
        FlatMapCompletableObserver parent = new FlatMapCompletableObserver(observer, mapper);
        observer.a(parent);
        source.b(parent);
    }

    /**
     * Extending AtomicReference lets a, f and j work on this object itself, so no separate
     * reference field is needed.
     */
    static final class FlatMapCompletableObserver extends AtomicReference
        implements u_2, qg.c_2, tg.b_2 {

        /**
         * AtomicReference is Serializable, so the subclass declares its own version id.
         */
        private static final long serialVersionUID = -2177128922851101253L;

        final wg.g_2 mapper;

        final qg.c_2 downstream;

        FlatMapCompletableObserver(qg.c_2 actualObserver, wg.g_2 mapper) {
            this.downstream = actualObserver;
            this.mapper = mapper;
        }

        @Override
        public void a(tg.b_2 d) {
            xg.b_2.i(this, d);
        }

        @Override
        public void f() {
            xg.b_2.a(this);
        }

        @Override
        public boolean j() {
            return xg.b_2.e((tg.b_2) get());
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        /**
         * Errors from the source, from the mapper and from the mapped completable all end up here
         * and are passed on unchanged.
         */
        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSuccess(Object value) {
            qg.d_2 cs;

            // A null from the mapper is turned into an error with this message, not passed on.
            try {
                cs = (qg.d_2) yg.b_2.e(mapper.apply(value), "The mapper returned a null CompletableSource");
            } catch (Throwable ex) {
                ug.b_2.b(ex);
                onError(ex);
                return;
            }

            // The mapped completable is subscribed only when j() returns false.
            if (!j()) {
                cs.b(this);
            }
        }
    }
}
