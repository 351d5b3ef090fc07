// Stand-in for the platform's consumer that may throw NwException.
package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

@FunctionalInterface
public interface NwConsumer<T> {

	void accept(T t) throws NwException;
}
