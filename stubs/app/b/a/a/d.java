/*
 * Stand-in for the USB-serial driver's exception (the driver and its device are not here).
 */
package b.a.a;

public class d extends Exception {
}
