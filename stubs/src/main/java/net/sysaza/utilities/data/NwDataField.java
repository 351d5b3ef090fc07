// Stand-in for the platform's object/Document mapping: marks a field stored under a Document key.
package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NwDataField {

	/**
	 * How a stored value of another type than the field's is read.
	 */
	enum MismatchMode {
		/**
		 * The value is refused.
		 */
		FAIL,
		/**
		 * The value is converted to the field's type where it can be, for example an Integer into a
		 * Long.
		 */
		ATTEMPT_CONVERSION
	}

	String key();

	NwDataFieldType type() default NwDataFieldType.OBJECT;

	boolean required() default false;

	/**
	 * The field's declared type does not tell how to store it, so its runtime type is used.
	 */
	boolean unknownType() default false;

	MismatchMode mismatch() default MismatchMode.FAIL;
}
