package it.vellevel.gammaedu;

/**
 * What the input screen hands to the activity to start a run: run name, environment and the
 * measuring time in minutes.
 */
public class InputData {
    private final String runName;
    private final String environment;
    private final int duration;

    public InputData(String runName, String environment, int duration) {
        this.runName = runName;
        this.environment = environment;
        this.duration = duration;
    }

    public String getRunName() {
        return runName;
    }

    public String getEnvironment() {
        return environment;
    }

    public int getDuration() {
        return duration;
    }
}
