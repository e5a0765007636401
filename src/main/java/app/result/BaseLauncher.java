package app.result;

/**
 * Base of the result launchers.
 */
public abstract class BaseLauncher {
    public final int kind;

    public BaseLauncher(int kind) {
        this.kind = kind;
    }
}
