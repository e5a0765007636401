/*
 * Declares an interface that adds no methods to functions.FunctionBase.
 */
package app.callbacks;

public interface Emitter extends functions.FunctionBase {
}
