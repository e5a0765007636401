/*
 * Declares map, taking one Object and returning an Object, atop functions.FunctionBase.
 */
package app.callbacks;

public interface Mapper extends functions.FunctionBase {
    Object map(Object input);
}
