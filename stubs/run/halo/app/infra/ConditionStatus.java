package run.halo.app.infra;

/**
 * Stands in for the Halo host: the status of a condition.
 */
public enum ConditionStatus {
    FALSE
}
