/*
 * Declares an interface adding nothing beyond functions.FunctionBase.
 */
package app.callbacks;

public interface Callback extends functions.FunctionBase {
}
