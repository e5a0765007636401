/*
 * Empty interface; it contributes nothing beyond extending functions.FunctionBase.
 */
package app.callbacks;

public interface Loader extends functions.FunctionBase {
}
