/*
 * Exposes the set of enum constants of type T that a factory covers.
 */
package net.sysaza.batch;

import java.util.Set;

public interface BatchFactory<T extends Enum<T>> {

	public Set<T> getTypes();

}
