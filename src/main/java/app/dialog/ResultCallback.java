/*
 * Declares no methods and only carries the RESULT type parameter.
 */
package app.dialog;

public interface ResultCallback<RESULT> {
}
