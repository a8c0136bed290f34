package app.reactive;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Holds the latest published state and replays it to each new observer.
 */
public class StateSubject {
    private final BehaviorSubject<Object> subject = BehaviorSubject.create();

    public static StateSubject create() {
        return new StateSubject();
    }

    public void publish(Object state) {
        subject.onNext(state);
    }

    public Observable<Object> observe() {
        return subject;
    }
}
