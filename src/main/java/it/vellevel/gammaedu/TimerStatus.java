/*
 * Whether MeasureTimer's countdown was last started or stopped.
 */
package it.vellevel.gammaedu;

enum TimerStatus {
    STARTED,
    STOPPED
}
