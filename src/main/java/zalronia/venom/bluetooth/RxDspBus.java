package zalronia.venom.bluetooth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Func0;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event bus between the activity and the pages, on RxJava 1.
 * <p>
 * Every posted event is also kept as the last event of its class (the sticky event):
 * {@link #toObservableSticky(Class)} replays it to a new subscriber (HomeFragment's connection
 * icons show the last DeviceConnectEvent as soon as the page registers), and
 * {@link #getStickyEvent(Class)} returns it until it is removed (HomeFragment consumes a
 * ProfileUpdateEvent posted while it was unregistered once, then removes it).
 */
public class RxDspBus {

    private static volatile RxDspBus instance;

    private final Subject<Object, Object> mBus;
    private final Map<Class<?>, Object> mStickyEventMap;

    private RxDspBus() {
        // Serialized so onNext may be called from several threads at once without breaking the Rx
        // emission contract.
        mBus = new SerializedSubject<>(PublishSubject.create());
        mStickyEventMap = new ConcurrentHashMap<>();
    }

    public static RxDspBus getInstance() {
        // Double-checked locking; the volatile field makes the fully built bus visible to other
        // threads.
        if (instance == null) {
            synchronized (RxDspBus.class) {
                if (instance == null) {
                    instance = new RxDspBus();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the event to the current subscribers and keeps it as the sticky event of its class.
     */
    public void post(Object event) {
        // Every event is kept as sticky, so getStickyEvent sees it even when nobody was subscribed
        // at the time.
        postSticky(event);
    }

    /**
     * Keeps the event as the sticky event of its class, then sends it to the current subscribers.
     */
    public void postSticky(Object event) {
        // Stored before it is emitted, so a subscriber reacting to it already finds it as the
        // sticky event. The key is the exact runtime class, so a subclass event is not found under
        // its superclass. A null event throws here.
        mStickyEventMap.put(event.getClass(), event);
        mBus.onNext(event);
    }

    /**
     * Events of the type posted from now on.
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        // ofType also passes events whose class is a subclass of eventType.
        return mBus.ofType(eventType);
    }

    /**
     * Like {@link #toObservable(Class)}, but a subscriber first gets the type's sticky event, if
     * there is one when it subscribes.
     */
    public <T> Observable<T> toObservableSticky(final Class<T> eventType) {
        final Observable<T> observable = mBus.ofType(eventType);
        // defer reads the sticky map at each subscription, not once when this Observable is built.
        return Observable.defer(new Func0<Observable<T>>() {
            @Override
            public Observable<T> call() {
                Object event = mStickyEventMap.get(eventType);
                if (event == null) {
                    return observable;
                }
                // The live stream is subscribed first, then the sticky event is emitted at once.
                // The bus never completes, so neither does the merge.
                return observable.mergeWith(Observable.just(eventType.cast(event)));
            }
        });
    }

    public <T> T getStickyEvent(Class<T> eventType) {
        // null when no event of this exact class is stored.
        return eventType.cast(mStickyEventMap.get(eventType));
    }

    public <T> T removeStickyEvent(Class<T> eventType) {
        // Returns the removed event, or null if there was none.
        return eventType.cast(mStickyEventMap.remove(eventType));
    }

    public void removeAllStickyEvents() {
        mStickyEventMap.clear();
    }
}
