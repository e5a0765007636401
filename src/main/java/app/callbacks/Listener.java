/*
 * Declares an interface with no methods of its own beyond functions.FunctionBase.
 */
package app.callbacks;

public interface Listener extends functions.FunctionBase {
}
