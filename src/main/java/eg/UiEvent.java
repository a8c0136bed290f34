package eg;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Something the app tells the main screen to do from outside it: refresh what it shows, open the
 * order being tracked, or show a message.
 */
public class UiEvent {

    public enum Type {
        REFRESH,
        OPEN_CURRENT_ORDER,
        SHOW_MESSAGE
    }

    private static final PublishSubject<UiEvent> EVENTS = PublishSubject.create();

    private final Type type;
    private final String message;

    public UiEvent(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public static UiEvent refresh() {
        return new UiEvent(Type.REFRESH, null);
    }

    /**
     * Hands the event to every screen observing events now; with none observing it is lost.
     */
    public static void post(UiEvent event) {
        EVENTS.onNext(event);
    }

    public static Observable<UiEvent> observe() {
        return EVENTS;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
