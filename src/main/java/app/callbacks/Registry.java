/*
 * Declares an interface with no members besides functions.FunctionBase's.
 */
package app.callbacks;

public interface Registry extends functions.FunctionBase {
}
