package net.sysaza.batch;

import java.lang.reflect.Field;
import java.util.Objects;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Each and every batch job needs to declare an implementation of this interface to annotate
 * the business-specific parameters that will be used when the job runs.
 * These parameters need to be annotated to be transformed into a {@link Document} and from
 * there into a {@link JSONObject}, as shown in the following example:
 * <pre>
 * {@code
 * (at)EqualsAndHashCode(callSuper = true)
 * @ToString
 * (at)NwDataEnabled
 * public class DigitalRightsCacheJobParameters implements BatchJobParameters {
 *
 *     (at)NwDataField(key = "BatchJobType")
 *     private BatchJobType jobType;
 *
 *     (at)NwDataField(key = "NwId")
 *     private String nwId;
 *
 *     (at)NwDataField(key = "CachedRights")
 *     private List<DigitalRight> cachedRights;
 *
 *     public DigitalRightsCacheJobParameters(BatchJobType jobType) {
 *         this.jobType = jobType;
 *     }
 *
 *     public DigitalRightsCacheJobParameters(BatchJobType jobType, String nwId, List<DigitalRight> cachedRights) {
 *         this.jobType = jobType;
 *         this.nwId = nwId;
 *         this.cachedRights = cachedRights;
 *     }
 *
 * }
 * }
 * </pre>
 *
 */
public interface BatchJobParameters {

	int getPriority();

	/**
	 * The default weight comes from the job type. Override it to weigh jobs with these parameters
	 * differently.
	 */
	default int getWeight(@NonNull BatchJobType jobType) {
		return jobType.getDefaultWeight();
	}

	@NonNull
	String getSummary(NwContext nwContext);

	/**
	 * Sets the field mapped to key through reflection. Returns false when no field maps to the key
	 * or access is refused, and true after the assignment. A null value is assigned as is. A value
	 * of the wrong type throws IllegalArgumentException, which is not caught here.
	 */
	default boolean setValue(@NonNull String key, Object value) {
		Objects.requireNonNull(key, "When setting a value of a BatchJobParameters object, the key cannot be null");
		try {
			Field field = NwDataUtils.getFieldOfKey(this.getClass(), key);
			if (field == null) {
				return false;
			}
			// Mapped fields are usually private, so access has to be opened before the set.
			field.setAccessible(true);
			field.set(this, value);
			return true;
		} catch (IllegalAccessException e) {
			return false;
		}
	}

}
