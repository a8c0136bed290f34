/*
 * Turns a single into a completable. When the source single succeeds, its value goes through the
 * mapper, and the downstream then completes or fails with the CompletableSource the mapper
 * returned. One FlatMapCompletableObserver observes both the single and the mapped completable and
 * is also the Disposable handed downstream. Its own reference slot holds whichever upstream is
 * current, so disposing it cancels the single early on and the inner completable later. Errors
 * from the single, from the mapper or from the inner completable all reach the downstream through
 * onError.
 */
package app.rx;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;

/**
 * Flat map the result of a single into a completable.
 */
public final class SingleFlatMapCompletable extends Completable {

    final Function mapper;

    final SingleSource source;

    /**
     * A subscription is made on each call to subscribeActual, not here.
     */
    public SingleFlatMapCompletable(SingleSource source, Function mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        FlatMapCompletableObserver parent = new FlatMapCompletableObserver(observer, mapper);
        // The downstream receives the disposable before the source is subscribed, so it can cancel
        // before any event arrives.
        observer.onSubscribe(parent);
        source.subscribe(parent);
    }

    /**
     * Extending AtomicReference lets onSubscribe, dispose and isDisposed work on this object itself, so no separate
     * reference field is needed.
     */
    static final class FlatMapCompletableObserver extends AtomicReference
        implements SingleObserver, CompletableObserver, Disposable {

        private static final long serialVersionUID = -2177128922851101253L;

        final Function mapper;

        final CompletableObserver downstream;

        FlatMapCompletableObserver(CompletableObserver actualObserver, Function mapper) {
            this.downstream = actualObserver;
            this.mapper = mapper;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // When the inner completable subscribes, replace swaps its disposable into the slot
            // without disposing the single's disposable, which has already delivered its value.
            DisposableHelper.replace(this, d);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable) get());
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSuccess(Object value) {
            CompletableSource cs;

            try {
                cs = (CompletableSource) ObjectHelper.requireNonNull(mapper.apply(value), "The mapper returned a null CompletableSource");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // A mapper failure, including a null result, goes downstream as an error. Fatal
                // errors are rethrown by throwIfFatal instead.
                onError(ex);
                return;
            }

            // The mapped completable is subscribed only when isDisposed() returns false.
            if (!isDisposed()) {
                cs.subscribe(this);
            }
        }
    }
}
