package ru.rennezo.beat24.core;

/**
 * Lets an activity set its own lock delay. Activities that do not implement it get
 * DEFAULT_PIN_TIMEOUT.
 */
public interface SecurityListener {

    /**
     * @return таймаут в миллисекундах, при любом значении, мeньшим нуля, ПинКод введется всегда
     */
    long getPinTimeOut();
}
