/*
 * Empty interface whose sole role here is extending functions.FunctionBase.
 */
package app.callbacks;

public interface Dispatcher extends functions.FunctionBase {
}
