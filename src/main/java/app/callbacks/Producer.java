/*
 * Declares an interface with nothing beyond what functions.FunctionBase provides.
 */
package app.callbacks;

public interface Producer extends functions.FunctionBase {
}
