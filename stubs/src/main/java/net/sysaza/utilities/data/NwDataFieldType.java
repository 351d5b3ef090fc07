// Stand-in for the platform's object/Document mapping: the stored type of a mapped field.
package net.sysaza.utilities.data;

public enum NwDataFieldType {
	TEXT,
	NUMBER,
	DATETIME,
	OBJECT,
	TEXTAREA,
	ID,
	TRUEFALSE
}
