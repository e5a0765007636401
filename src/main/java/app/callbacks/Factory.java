/*
 * Empty interface, defined only as an extension of functions.FunctionBase.
 */
package app.callbacks;

public interface Factory extends functions.FunctionBase {
}
