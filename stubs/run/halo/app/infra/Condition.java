package run.halo.app.infra;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * Stands in for the Halo host: one observation on an extension's status.
 */
@Data
@Builder
@Jacksonized
public class Condition {

    private String type;

    private ConditionStatus status;

    private String reason;

    private String message;

    private Instant lastTransitionTime;
}
