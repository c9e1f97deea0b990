/*
 * Lifecycle of a BaseTask; TaskManager tests ordinals, so RUNNING must stay second.
 */
package jp.co.renriza.onetimepassworda.result;

public enum TaskStatus {
    PENDING,
    RUNNING,
    FINISHED
}
