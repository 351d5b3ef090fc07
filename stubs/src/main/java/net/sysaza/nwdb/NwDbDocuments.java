// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Filters, sort orders, projections and deep copies of the store's documents.
 */
final class NwDbDocuments {

	private NwDbDocuments() {
	}

	/**
	 * Whether the row meets every condition of the filter. A condition is a plain value (equal; a
	 * null value matches a missing or null field) or a document of operators: $in, $nin, $lt,
	 * $lte, $gt and $like (% matches any text, newlines too).
	 */
	static boolean matches(Document row, @Nullable Document filter) {
		if (filter == null) {
			return true;
		}
		for (Map.Entry<String, Object> condition : filter.entrySet()) {
			Object actual = row.get(condition.getKey());
			Object expected = condition.getValue();
			if (isOperators(expected)) {
				for (Map.Entry<?, ?> operator : ((Map<?, ?>) expected).entrySet()) {
					if (!matches(actual, (String) operator.getKey(), operator.getValue())) {
						return false;
					}
				}
			} else if (!isEqual(actual, expected)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isOperators(@Nullable Object value) {
		return value instanceof Map<?, ?> map && !map.isEmpty()
				&& map.keySet().stream().allMatch(key -> key instanceof String text && text.startsWith("$"));
	}

	private static boolean matches(@Nullable Object actual, String operator, @Nullable Object operand) {
		switch (operator) {
			case "$in":
				return values(operator, operand).stream().anyMatch(value -> isEqual(actual, value));
			case "$nin":
				return values(operator, operand).stream().noneMatch(value -> isEqual(actual, value));
			case "$lt":
				return isOrdered(actual, operand, order -> order < 0);
			case "$lte":
				return isOrdered(actual, operand, order -> order <= 0);
			case "$gt":
				return isOrdered(actual, operand, order -> order > 0);
			case "$like":
				return actual instanceof String text && operand instanceof String pattern && like(pattern).matcher(text).matches();
			default:
				throw new IllegalArgumentException("Unsupported filter operator " + operator);
		}
	}

	private static boolean isOrdered(@Nullable Object actual, @Nullable Object operand, IntPredicate test) {
		Integer order = compare(actual, operand);
		return order != null && test.test(order);
	}

	private static Collection<?> values(String operator, @Nullable Object operand) {
		if (operand instanceof Collection<?> values) {
			return values;
		}
		throw new IllegalArgumentException(operator + " needs a list of values, not " + operand);
	}

	private static Pattern like(String pattern) {
		List<String> parts = new ArrayList<>();
		for (String part : pattern.split("%", -1)) {
			parts.add(part.isEmpty() ? "" : Pattern.quote(part));
		}
		return Pattern.compile(String.join(".*", parts), Pattern.DOTALL);
	}

	private static boolean isEqual(@Nullable Object a, @Nullable Object b) {
		if (a instanceof Number x && b instanceof Number y) {
			return compareNumbers(x, y) == 0;
		}
		return Objects.equals(a, b);
	}

	/**
	 * The order of two values of one kind (numbers by value, text as text), or null when they
	 * cannot be compared, as with a null or values of different kinds.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static @Nullable Integer compare(@Nullable Object a, @Nullable Object b) {
		if (a instanceof Number x && b instanceof Number y) {
			return compareNumbers(x, y);
		}
		if (a != null && b != null && a.getClass() == b.getClass() && a instanceof Comparable comparable) {
			return comparable.compareTo(b);
		}
		return null;
	}

	private static int compareNumbers(Number x, Number y) {
		if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
			return Double.compare(x.doubleValue(), y.doubleValue());
		}
		return Long.compare(x.longValue(), y.longValue());
	}

	/**
	 * The order of the fields listed, each ascending or, with a "-" prefix, descending. Nulls come
	 * first in ascending order.
	 */
	static Comparator<Document> order(@Nullable List<String> sortOrder) {
		Comparator<Document> order = (a, b) -> 0;
		for (String entry : sortOrder == null ? List.<String>of() : sortOrder) {
			boolean descending = entry.startsWith("-");
			String field = descending ? entry.substring(1) : entry;
			Comparator<Document> byField = (a, b) -> sortCompare(a.get(field), b.get(field));
			order = order.thenComparing(descending ? byField.reversed() : byField);
		}
		return order;
	}

	private static int sortCompare(@Nullable Object a, @Nullable Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Integer order = compare(a, b);
		return order != null ? order : a.getClass().getName().compareTo(b.getClass().getName());
	}

	/**
	 * A deep copy of the row, keeping only nwId and the fields listed, or every field when none are
	 * listed.
	 */
	static Document project(Document row, @Nullable List<String> fields) {
		if (fields == null) {
			return copy(row);
		}
		Document projected = new Document(NwDbStore.NW_ID, row.get(NwDbStore.NW_ID));
		for (String field : fields) {
			if (row.containsKey(field)) {
				projected.put(field, copyValue(row.get(field)));
			}
		}
		return projected;
	}

	static Document copy(Document doc) {
		Document copy = new Document();
		doc.forEach((key, value) -> copy.put(key, copyValue(value)));
		return copy;
	}

	private static @Nullable Object copyValue(@Nullable Object value) {
		if (value instanceof Document doc) {
			return copy(doc);
		} else if (value instanceof Map<?, ?> map) {
			Map<Object, Object> copy = new LinkedHashMap<>();
			map.forEach((key, item) -> copy.put(key, copyValue(item)));
			return copy;
		} else if (value instanceof Collection<?> list) {
			List<Object> copy = new ArrayList<>();
			list.forEach(item -> copy.add(copyValue(item)));
			return copy;
		}
		return value;
	}
}
