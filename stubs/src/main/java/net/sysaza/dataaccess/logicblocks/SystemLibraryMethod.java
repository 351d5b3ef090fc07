// Stand-in for the logic block engine's system library methods.
package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A method that logic blocks call from the system library, chosen by its type.
 */
public interface SystemLibraryMethod {

	enum MethodType {
		BATCH_TOGGLE_VERBOSE_LOGGING
	}

	Collection<MethodType> getTypes();

	Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException;
}
