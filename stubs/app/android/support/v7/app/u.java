/*
 * Stand-in for the support library's activity base class, which the app names by its shrunk
 * name. No registry serves it under that name; the plain framework activity does its work here.
 */
package android.support.v7.app;

public class u extends android.app.Activity {
}
