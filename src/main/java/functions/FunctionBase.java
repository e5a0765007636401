package functions;

/** Marker of the callback interfaces. */
public interface FunctionBase {
}
