/*
 * A ResponseStatusException fixed to HTTP 404, so the web layer answers "not found" with the given
 * reason.
 */
package run.halo.doc.infra;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String reason) {
        super(HttpStatus.NOT_FOUND, reason);
    }
}
