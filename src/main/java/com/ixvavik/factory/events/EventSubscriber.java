/*
 * Carries one subscription operation between a subscribable target and a subscriber: adding the
 * subscriber, removing it, or delivering a change or an error with an optional extra. Instances
 * are mutable, and set fills all four fields and returns this for chaining. go dispatches on the
 * event type and then hands the instance back through SubscriptonUtil.releaseEventSubscriber.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;

public class EventSubscriber extends Event {

    private Subscribable         mTarget;
    private Subscriber           mSubscriber;
    private Subscriber.EventType mType;
    /**
     * The extra is a String for CHANGE and an ErrorCode or null for ERROR; ADD and REMOVE ignore
     * it.
     */
    private Object               mExtra;

    /**
     * Creates an empty instance whose fields all stay null until set is called, so go must not run
     * before that.
     */
    public EventSubscriber() {}

    public EventSubscriber(Subscribable item, Subscriber sub,
                           Subscriber.EventType event) {
        this(item, sub, event, null);
    }

    public EventSubscriber(Subscribable item, Subscriber sub,
                           Subscriber.EventType event, Object extra) {
        set(item, sub, event, extra);
    }

    /**
     * The three-argument form resets the extra to null, so no extra from an earlier use carries
     * over.
     */
    public EventSubscriber set(Subscribable item, Subscriber sub,
                               Subscriber.EventType event) {
        set(item, sub, event, null);
        return this;
    }

    public EventSubscriber set(Subscribable item, Subscriber sub,
                               Subscriber.EventType event, Object extra) {
        mTarget     = item;
        mSubscriber = sub;
        mType       = event;
        mExtra      = extra;

        return this;
    }

    @Override
    public void go() {
        switch (mType) {
            case ADD:
                mTarget.addSubscriber(mSubscriber);
                break;
            case CHANGE:
                // The extra is cast to String, so a CHANGE event must carry a String or null.
                mSubscriber.onChange(mTarget, (String)mExtra);
                break;
            case REMOVE:
                mTarget.removeSubscriber(mSubscriber);
                break;
            case ERROR:
                // A null extra is reported as ErrorCode.NONE.
                mSubscriber.onError(mTarget, mExtra == null ? ErrorCode.NONE : (ErrorCode)mExtra);
                break;
        }

        // Release this instance so it can be reused
        SubscriptonUtil.releaseEventSubscriber(this);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        // Only CHANGE events can be equal. They need the same subscriber instance, equal targets
        // and matching extras, either both null or equal. For example, two CHANGE events for one
        // subscriber and target with the extra "price" match, while ADD, REMOVE and ERROR events
        // never compare equal.
        if (other.getClass() == this.getClass()) {
            EventSubscriber otherEvent = (EventSubscriber)other;
            if ((mType == otherEvent.mType) && (mType == Subscriber.EventType.CHANGE)) {
                if ((mSubscriber == otherEvent.mSubscriber) &&
                        ((mExtra == null) == (otherEvent.mExtra == null)) &&
                        (mTarget.equals(otherEvent.mTarget) && (mExtra == null || mExtra.equals(otherEvent.mExtra))) )
                    result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "EventSubscriber[target = " + mTarget + ", type = " + mType + "], extra = " + mExtra;
    }
}
