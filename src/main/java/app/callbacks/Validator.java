/*
 * Empty interface; it only extends functions.FunctionBase.
 */
package app.callbacks;

public interface Validator extends functions.FunctionBase {
}
