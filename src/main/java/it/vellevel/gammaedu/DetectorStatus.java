package it.vellevel.gammaedu;

/**
 * State of the detector as the app knows it: NONE before any update, then IDLE, DAQ (acquiring),
 * CALC (calculating) and DONE from the detector's updates.
 */
public enum DetectorStatus {
    NONE,
    IDLE,
    DAQ,
    CALC,
    WAIT,
    DONE
}
