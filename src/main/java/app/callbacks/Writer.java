/*
 * Declares an interface with nothing beyond extending functions.FunctionBase.
 */
package app.callbacks;

public interface Writer extends functions.FunctionBase {
}
