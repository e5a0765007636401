/*
 * Empty interface whose only content is extending functions.FunctionBase.
 */
package app.callbacks;

public interface Resolver extends functions.FunctionBase {
}
