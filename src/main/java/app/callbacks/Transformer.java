/*
 * Declares an interface adding no methods to functions.FunctionBase.
 */
package app.callbacks;

public interface Transformer extends functions.FunctionBase {
}
