package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Classes implementing this interface are meant to describe the outcomes of the Batch Job's execution and to be
 * transformed into {@link org.bson.Document} when either stored in persistence (MongoDB) or transmission.
 *
 */
public interface BatchJobResults {

	/**
	 * Converts the whole object to a Document on every call. A missing key throws, while a key
	 * present with a null value returns null.
	 */
	default Object getValue(String key) throws NwException {
		Document thisDoc = NwDataUtils.objectToDocument(this);
		if (thisDoc.containsKey(key)) {
			return thisDoc.get(key);
		} else {
			throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.DATA_MAPPING_GET_VALUE_INVALID_KEY, key);
		}
	}

}
