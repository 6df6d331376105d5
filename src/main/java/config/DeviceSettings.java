/*
 * One process-wide static switch that picks the source of step counts.
 */
package config;

/**
 * The app's own device setting: when true, the hardware step sensor is ignored and steps are
 * estimated from activity recognition. Off by default.
 */
public final class DeviceSettings {
    public static boolean stepSensorDisabled = false;
}
