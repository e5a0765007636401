/*
 * Empty interface, existing here only as an extension of functions.FunctionBase.
 */
package app.callbacks;

public interface Receiver extends functions.FunctionBase {
}
