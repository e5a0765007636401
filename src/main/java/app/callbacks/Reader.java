/*
 * Declares an interface adding nothing to functions.FunctionBase.
 */
package app.callbacks;

public interface Reader extends functions.FunctionBase {
}
