package town.lea.sports.jchip;

/**
 * What checkDeviceStatus finds: no open port, an open port not yet configured, or a configured one.
 */
enum DeviceState {
    DEV_NOT_CONNECT,
    DEV_NOT_CONFIG,
    DEV_CONFIG
}
