/*
 * Holds the single TaskManager, created when this class is first loaded through getInstance.
 */
package jp.co.renriza.onetimepassworda.result;

final class TaskManagerHolder {
    static final TaskManager instance = new TaskManager(null);
}
