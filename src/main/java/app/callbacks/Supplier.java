/*
 * Declares get, which takes no arguments and returns an Object.
 */
package app.callbacks;

public interface Supplier extends functions.FunctionBase {
  Object get();
}
