/*
 * Empty interface; its only content is extending functions.FunctionBase.
 */
package app.callbacks;

public interface Consumer extends functions.FunctionBase {
}
