// Stand-in for the platform's object/Document mapping.
package net.sysaza.utilities.data;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException.ErrorCode;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Maps @NwDataEnabled objects to Documents and back. Each @NwDataField field of the class and its
 * superclasses is stored under its key. @NwDataPreSerialization methods run before an object is
 * written and @NwDataPostDeserialization methods after it is read, superclass ones first.
 */
public final class NwDataUtils {

	private static final Map<Class<?>, ClassInfo> CLASS_INFOS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, EnumInfo> ENUM_INFOS = new ConcurrentHashMap<>();

	private NwDataUtils() {
	}

	/**
	 * A mapped field and its annotation.
	 */
	private record MappedField(Field field, NwDataField annotation) {
	}

	/**
	 * What reflection tells about a class, looked up once.
	 *
	 * @param fields      the mapped fields, superclass ones first
	 * @param fieldsByKey the mapped field of each key; a subclass field wins over a superclass one
	 * @param ownTypes    the stored type of each key mapped by the class itself
	 * @param allTypes    the stored type of each key mapped by the class and its superclasses
	 * @param constructor the no-argument constructor, or null when there is none
	 */
	private record ClassInfo(boolean enabled, List<MappedField> fields, Map<String, Field> fieldsByKey,
			Map<String, NwDataFieldType> ownTypes, Map<String, NwDataFieldType> allTypes, List<Method> preHooks,
			List<Method> postHooks, @Nullable Constructor<?> constructor) {
	}

	/**
	 * The @NwDataEnumValueFrom and @NwDataEnumValueOf methods of an enum, each null when absent.
	 */
	private record EnumInfo(@Nullable Method valueFrom, @Nullable Method valueOf) {
	}

	/**
	 * Writes an @NwDataEnabled object to a new Document after running its @NwDataPreSerialization
	 * methods. A null field value is written as null.
	 */
	public static @NonNull Document objectToDocument(@NonNull Object object) throws NwSysDataUtilsException {
		Objects.requireNonNull(object, "The object to convert to a Document cannot be null");
		Class<?> clazz = object.getClass();
		ClassInfo info = info(clazz);
		if (!info.enabled()) {
			throw new NwSysDataUtilsException(ErrorCode.NOT_DATA_ENABLED, clazz.getName());
		}
		runHooks(object, info.preHooks(), ErrorCode.SERIALIZATION_FAILED);
		Document document = new Document();
		for (MappedField mapped : info.fields()) {
			Object value;
			try {
				value = mapped.field().get(object);
			} catch (IllegalAccessException e) {
				throw new NwSysDataUtilsException(e, ErrorCode.SERIALIZATION_FAILED, clazz.getName(),
						"field " + mapped.field().getName() + " cannot be read");
			}
			document.put(mapped.annotation().key(), writeValue(value));
		}
		return document;
	}

	/**
	 * Creates a T through its no-argument constructor, reads each mapped field from the document and
	 * then runs the @NwDataPostDeserialization methods. A missing key leaves the field at its initial
	 * value, as does a null for a primitive field.
	 *
	 * @throws NwSysDataUtilsException when a required key is missing or null, a value cannot be read
	 *                                 into its field, or a method run on the object fails
	 */
	public static <T> @NonNull T documentToObject(@NonNull Class<T> clazz, @NonNull Document document)
			throws NwSysDataUtilsException {
		Objects.requireNonNull(clazz, "The class to read from a Document cannot be null");
		Objects.requireNonNull(document, "The Document to read cannot be null");
		ClassInfo info = info(clazz);
		if (!info.enabled()) {
			throw new NwSysDataUtilsException(ErrorCode.NOT_DATA_ENABLED, clazz.getName());
		}
		T object = newInstance(clazz, info);
		for (MappedField mapped : info.fields()) {
			NwDataField annotation = mapped.annotation();
			Field field = mapped.field();
			String key = annotation.key();
			Object stored = document.get(key);
			if (stored == null) {
				if (annotation.required()) {
					throw new NwSysDataUtilsException(ErrorCode.MISSING_REQUIRED_FIELD, clazz.getName(), key);
				}
				if (!document.containsKey(key) || field.getType().isPrimitive()) {
					continue;
				}
			}
			Object value = annotation.unknownType() ? stored
					: readValue(clazz, key, annotation, field.getGenericType(), stored);
			try {
				field.set(object, value);
			} catch (IllegalArgumentException e) {
				throw new NwSysDataUtilsException(e, ErrorCode.BAD_VALUE, clazz.getName(), key, typeName(stored),
						field.getGenericType().getTypeName());
			} catch (IllegalAccessException e) {
				throw new NwSysDataUtilsException(e, ErrorCode.DESERIALIZATION_FAILED, clazz.getName(),
						"field " + field.getName() + " cannot be set");
			}
		}
		runHooks(object, info.postHooks(), ErrorCode.DESERIALIZATION_FAILED);
		return object;
	}

	/**
	 * The field mapped to key in the class or its superclasses, or null when none is. A subclass
	 * field wins over a superclass field of the same key.
	 */
	public static @Nullable Field getFieldOfKey(@NonNull Class<?> clazz, @NonNull String key) {
		return info(clazz).fieldsByKey().get(key);
	}

	/**
	 * The stored type of each mapped key, in declaration order. The map cannot be modified.
	 */
	public static @NonNull Map<String, NwDataFieldType> getFieldsTypeMap(@NonNull Class<?> clazz,
			boolean includeSuperclasses) {
		ClassInfo info = info(clazz);
		return includeSuperclasses ? info.allTypes() : info.ownTypes();
	}

	/**
	 * The stored form of a value: enums by their @NwDataEnumValueFrom method or toString(), enabled
	 * objects as Documents and collections as Lists. Anything else is stored as it is.
	 */
	private static @Nullable Object writeValue(@Nullable Object value) throws NwSysDataUtilsException {
		if (value == null || value instanceof Document || value instanceof String || value instanceof Number
				|| value instanceof Boolean) {
			return value;
		}
		if (value instanceof Enum<?> constant) {
			Method valueFrom = enumInfo(constant.getDeclaringClass()).valueFrom();
			if (valueFrom == null) {
				return constant.toString();
			}
			try {
				return valueFrom.invoke(constant);
			} catch (InvocationTargetException e) {
				throw hookFailure(e.getCause(), constant.getDeclaringClass(), valueFrom, ErrorCode.SERIALIZATION_FAILED);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw hookFailure(e, constant.getDeclaringClass(), valueFrom, ErrorCode.SERIALIZATION_FAILED);
			}
		}
		if (info(value.getClass()).enabled()) {
			return objectToDocument(value);
		}
		if (value instanceof Collection<?> collection) {
			List<Object> list = new ArrayList<>(collection.size());
			for (Object element : collection) {
				list.add(writeValue(element));
			}
			return list;
		}
		return value;
	}

	/**
	 * Reads a stored value into the given type. owner and key only name the place in messages.
	 */
	private static @Nullable Object readValue(Class<?> owner, String key, NwDataField annotation, Type target,
			@Nullable Object stored) throws NwSysDataUtilsException {
		if (stored == null) {
			return null;
		}
		Class<?> raw = wrap(rawClass(target));
		if (raw == Object.class) {
			return stored;
		}
		if (Collection.class.isAssignableFrom(raw)) {
			if (!(stored instanceof Collection<?> storedCollection)) {
				throw badValue(owner, key, stored, target);
			}
			Collection<Object> collection = newCollection(raw);
			if (collection == null) {
				throw badValue(owner, key, stored, target);
			}
			Type elementType = target instanceof ParameterizedType parameterized
					&& parameterized.getActualTypeArguments().length == 1 ? parameterized.getActualTypeArguments()[0]
							: Object.class;
			for (Object element : storedCollection) {
				collection.add(readValue(owner, key, annotation, elementType, element));
			}
			return collection;
		}
		if (stored instanceof Document nested && !raw.isInstance(stored) && info(raw).enabled()) {
			return documentToObject(raw, nested);
		}
		if (raw.isEnum()) {
			return readEnum(owner, key, raw, stored);
		}
		if (raw.isInstance(stored)) {
			return stored;
		}
		if (Number.class.isAssignableFrom(raw) && stored instanceof Number number
				&& annotation.mismatch() == NwDataField.MismatchMode.ATTEMPT_CONVERSION) {
			Object converted = convertNumber(number, raw);
			if (converted != null) {
				return converted;
			}
		}
		throw badValue(owner, key, stored, target);
	}

	/**
	 * Reads an enum constant through the enum's @NwDataEnumValueOf method when it has one, else by
	 * constant name or, failing that, by toString(). A method that gives null counts as a value it
	 * cannot read.
	 */
	private static Object readEnum(Class<?> owner, String key, Class<?> enumClass, Object stored)
			throws NwSysDataUtilsException {
		if (enumClass.isInstance(stored)) {
			return stored;
		}
		Method valueOf = enumInfo(enumClass).valueOf();
		Object constant = null;
		if (valueOf != null) {
			if (!wrap(valueOf.getParameterTypes()[0]).isInstance(stored)) {
				throw badValue(owner, key, stored, enumClass);
			}
			try {
				constant = valueOf.invoke(null, stored);
			} catch (InvocationTargetException e) {
				throw new NwSysDataUtilsException(e.getCause(), ErrorCode.BAD_VALUE, owner.getName(), key,
						typeName(stored) + " \"" + stored + "\"", enumClass.getName());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw hookFailure(e, enumClass, valueOf, ErrorCode.DESERIALIZATION_FAILED);
			}
		} else if (stored instanceof String text) {
			// By name first; then by toString(), which is how an enum without a value-from method
			// is written.
			List<Enum<?>> constants = Arrays.stream(enumClass.getEnumConstants())
					.<Enum<?>>map(Enum.class::cast).toList();
			constant = constants.stream().filter(e -> e.name().equals(text)).findFirst()
					.or(() -> constants.stream().filter(e -> text.equals(e.toString())).findFirst()).orElse(null);
		}
		if (!enumClass.isInstance(constant)) {
			throw new NwSysDataUtilsException(ErrorCode.BAD_VALUE, owner.getName(), key,
					typeName(stored) + " \"" + stored + "\"", enumClass.getName());
		}
		return constant;
	}

	/**
	 * Converts a number into another numeric type, or gives null when it does not fit exactly, for
	 * example 1.5 or 2^40 into an Integer.
	 */
	private static @Nullable Object convertNumber(Number number, Class<?> target) {
		try {
			if (target == Double.class) {
				return number.doubleValue();
			}
			BigDecimal decimal = new BigDecimal(number.toString());
			if (target == Long.class) {
				return decimal.longValueExact();
			}
			if (target == Integer.class) {
				return decimal.intValueExact();
			}
		} catch (ArithmeticException | NumberFormatException e) {
			return null;
		}
		return null;
	}

	/**
	 * A new empty collection of the given type, or null when the type cannot be created.
	 */
	private static @Nullable Collection<Object> newCollection(Class<?> type) {
		if (type.isAssignableFrom(ArrayList.class)) {
			return new ArrayList<>();
		}
		if (type.isAssignableFrom(LinkedHashSet.class)) {
			return new LinkedHashSet<>();
		}
		return null;
	}

	private static <T> T newInstance(Class<T> clazz, ClassInfo info) throws NwSysDataUtilsException {
		Constructor<?> constructor = info.constructor();
		if (constructor == null) {
			throw new NwSysDataUtilsException(ErrorCode.DESERIALIZATION_FAILED, clazz.getName(),
					"it has no no-argument constructor");
		}
		try {
			return clazz.cast(constructor.newInstance());
		} catch (InvocationTargetException e) {
			throw new NwSysDataUtilsException(e.getCause(), ErrorCode.DESERIALIZATION_FAILED, clazz.getName(),
					"its constructor failed: " + e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new NwSysDataUtilsException(e, ErrorCode.DESERIALIZATION_FAILED, clazz.getName(),
					"it cannot be created: " + e);
		}
	}

	private static NwSysDataUtilsException badValue(Class<?> owner, String key, Object stored, Type target) {
		return new NwSysDataUtilsException(ErrorCode.BAD_VALUE, owner.getName(), key, typeName(stored),
				target.getTypeName());
	}

	private static String typeName(@Nullable Object value) {
		return value == null ? "null" : value.getClass().getName();
	}

	/**
	 * Runs the methods on the object. Any failure becomes an NwSysDataUtilsException with the given
	 * code, except an NwSysDataUtilsException, which passes through as it is.
	 */
	private static void runHooks(Object object, List<Method> hooks, ErrorCode errorCode)
			throws NwSysDataUtilsException {
		for (Method hook : hooks) {
			try {
				hook.invoke(object);
			} catch (InvocationTargetException e) {
				throw hookFailure(e.getCause(), object.getClass(), hook, errorCode);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw hookFailure(e, object.getClass(), hook, errorCode);
			}
		}
	}

	private static NwSysDataUtilsException hookFailure(@Nullable Throwable cause, Class<?> clazz, Method method,
			ErrorCode errorCode) {
		if (cause instanceof NwSysDataUtilsException dataUtilsException) {
			return dataUtilsException;
		}
		if (cause instanceof Error error) {
			throw error;
		}
		return new NwSysDataUtilsException(cause, errorCode, clazz.getName(),
				"method " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + " failed: " + cause);
	}

	private static ClassInfo info(Class<?> clazz) {
		return CLASS_INFOS.computeIfAbsent(clazz, NwDataUtils::lookUp);
	}

	private static ClassInfo lookUp(Class<?> clazz) {
		// The chain runs from the class up to, not including, Object.
		List<Class<?>> chain = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(c);
		}
		boolean enabled = chain.stream().anyMatch(c -> c.isAnnotationPresent(NwDataEnabled.class));

		List<MappedField> fields = new ArrayList<>();
		Map<String, Field> fieldsByKey = new LinkedHashMap<>();
		Map<String, NwDataFieldType> ownTypes = new LinkedHashMap<>();
		Map<String, NwDataFieldType> allTypes = new LinkedHashMap<>();
		for (int i = chain.size() - 1; i >= 0; i--) {
			Class<?> c = chain.get(i);
			for (Field field : c.getDeclaredFields()) {
				NwDataField annotation = field.getAnnotation(NwDataField.class);
				if (annotation == null || Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				fields.add(new MappedField(field, annotation));
				fieldsByKey.put(annotation.key(), field);
				allTypes.put(annotation.key(), annotation.type());
				if (c == clazz) {
					ownTypes.put(annotation.key(), annotation.type());
				}
			}
		}

		Constructor<?> constructor = null;
		if (enabled && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
			try {
				constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
			} catch (NoSuchMethodException | RuntimeException e) {
				constructor = null;
			}
		}

		return new ClassInfo(enabled, Collections.unmodifiableList(fields), Collections.unmodifiableMap(fieldsByKey),
				Collections.unmodifiableMap(ownTypes), Collections.unmodifiableMap(allTypes),
				hooks(chain, NwDataPreSerialization.class), hooks(chain, NwDataPostDeserialization.class), constructor);
	}

	/**
	 * The methods carrying the marker, superclass ones first. A method overridden lower in the chain
	 * is listed once, as invoking it reaches the override anyway.
	 */
	private static List<Method> hooks(List<Class<?>> chain, Class<? extends Annotation> marker) {
		List<Method> hooks = new ArrayList<>();
		Set<String> overridable = new HashSet<>();
		for (Class<?> c : chain) {
			List<Method> level = new ArrayList<>();
			Method[] methods = c.getDeclaredMethods();
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method method : methods) {
				if (method.isBridge() || method.isSynthetic()) {
					continue;
				}
				String signature = method.getName() + Arrays.toString(method.getParameterTypes());
				boolean overridden = !Modifier.isPrivate(method.getModifiers())
						&& !Modifier.isStatic(method.getModifiers()) && overridable.contains(signature);
				if (method.isAnnotationPresent(marker) && !overridden) {
					method.setAccessible(true);
					level.add(method);
				}
			}
			for (Method method : methods) {
				if (!Modifier.isPrivate(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
					overridable.add(method.getName() + Arrays.toString(method.getParameterTypes()));
				}
			}
			hooks.addAll(0, level);
		}
		return Collections.unmodifiableList(hooks);
	}

	private static EnumInfo enumInfo(Class<?> enumClass) {
		return ENUM_INFOS.computeIfAbsent(enumClass, c -> {
			Method valueFrom = null;
			Method valueOf = null;
			for (Method method : c.getDeclaredMethods()) {
				boolean isStatic = Modifier.isStatic(method.getModifiers());
				if (method.isAnnotationPresent(NwDataEnumValueFrom.class) && !isStatic
						&& method.getParameterCount() == 0) {
					method.setAccessible(true);
					valueFrom = method;
				}
				if (method.isAnnotationPresent(NwDataEnumValueOf.class) && isStatic
						&& method.getParameterCount() == 1) {
					method.setAccessible(true);
					valueOf = method;
				}
			}
			return new EnumInfo(valueFrom, valueOf);
		});
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class<?> c) {
			return c;
		}
		if (type instanceof ParameterizedType parameterized) {
			return rawClass(parameterized.getRawType());
		}
		if (type instanceof WildcardType wildcard) {
			return rawClass(wildcard.getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable<?> variable) {
			return rawClass(variable.getBounds()[0]);
		}
		return Object.class;
	}

	private static Class<?> wrap(Class<?> type) {
		return type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
	}
}
