package net.sysaza.batch;

import java.io.Serializable;

/**
 * Classes implementing this interface contain a detailed description of the last error occurred
 * during execution of a batch job.
 *
 */
public interface BatchJobError extends Serializable {

}
