/*
 * Declares an interface with no members besides those of functions.FunctionBase.
 */
package app.callbacks;

public interface Converter extends functions.FunctionBase {
}
