package asml.generics.persistence;

import org.eclipse.emf.common.EMFPlugin;

/**
 * Utility class to determine the current execution environment. Use {@link #getExecutionEnvironment()} to determine the
 * correct execution environment.
 */
public enum ExecutionEnvironment {
    SoftwareBuild,
    Eclipse,
    Default;

    public static ExecutionEnvironment getExecutionEnvironment() {
        if (EMFPlugin.IS_ECLIPSE_RUNNING) {
            return Eclipse;
        } else if (System.getenv().containsKey("CLEARCASE_ROOT")) {
            return SoftwareBuild;
        } else {
            return Default;
        }
    }

}
