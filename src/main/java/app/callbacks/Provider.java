/*
 * Empty interface; it only extends functions.FunctionBase and declares no methods.
 */
package app.callbacks;

public interface Provider extends functions.FunctionBase {
}
