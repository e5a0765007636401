/*
 * Declares an interface adding no members to functions.FunctionBase.
 */
package app.callbacks;

public interface Observer extends functions.FunctionBase {
}
