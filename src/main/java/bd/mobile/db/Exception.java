/*
 * Empty class; inside bd.mobile.db its name shadows java.lang.Exception.
 */
package bd.mobile.db;

public class Exception {
}
