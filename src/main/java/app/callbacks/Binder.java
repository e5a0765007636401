/*
 * Declares an empty interface that only extends functions.FunctionBase.
 */
package app.callbacks;

public interface Binder extends functions.FunctionBase {
}
