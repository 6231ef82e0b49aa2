/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): turns the app's objects into stored
 * plain values and back. Custom classes are read through public getters (getX/isX) and public fields, and
 * filled through a no-argument constructor, public setters and public fields. Members marked with
 * com.google.firebase.firestore.Exclude are skipped (a Kotlin property's annotation sits on its backing field);
 * a null @ServerTimestamp property is written as the commit time. Date becomes Timestamp, whole numbers Long,
 * other numbers Double; unknown stored fields are ignored when reading.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts between app values and the stored plain-value tree in both directions: encode recurses
 * through maps, collections and beans, decode is steered by the requested generic Type, and both
 * get a class's properties from the reflective scan in properties(), which runs once per class and
 * is kept in a concurrent cache.
 */
final class BeanMapper {
    private static final Map<Class<?>, Map<String, Property>> PROPERTIES = new ConcurrentHashMap<>();

    private BeanMapper() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was " + data);
        }
        return (Map<String, Object>) encoded;
    }

    @SuppressWarnings("unchecked")
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp
                || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported: " + entry.getKey());
                }
                map.put((String) entry.getKey(), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<Object>) value) list.add(encode(element));
            return list;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing arrays is not supported, use Lists instead");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Property property : properties(value.getClass()).values()) {
            if (property.getter == null && property.field == null) continue;
            Object propertyValue = property.read(value);
            if (propertyValue == null && property.serverTimestamp) propertyValue = FieldValue.serverTimestamp();
            map.put(property.name, encode(propertyValue));
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object decode(Object value, Type type) {
        Class<?> target = rawClass(type);
        if (value == null) return null;
        if (target == Object.class) return Values.copy(value);
        if (target == String.class && value instanceof String) return value;
        if ((target == Boolean.class || target == boolean.class) && value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (target == Long.class || target == long.class) return number.longValue();
            // A stored Long outside the int range is silently narrowed here by intValue();
            // Firestore's own mapper throws for an out-of-range value instead.
            if (target == Integer.class || target == int.class) return number.intValue();
            if (target == Double.class || target == double.class) return number.doubleValue();
            if (target == Float.class || target == float.class) return number.floatValue();
            if (target == Short.class || target == short.class) return number.shortValue();
            if (target == Byte.class || target == byte.class) return number.byteValue();
            if (target == Number.class) return number;
        }
        if (value instanceof Timestamp) {
            if (target == Date.class) return ((Timestamp) value).toDate();
            if (target == Timestamp.class) return value;
        }
        if (target.isEnum() && value instanceof String) return Enum.valueOf((Class<Enum>) target, (String) value);
        if (Collection.class.isAssignableFrom(target) && value instanceof List) {
            Collection<Object> collection = target.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
                    : target.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<>()
                    : (Collection<Object>) newInstance(target);
            Type elementType = typeArgument(type, 0);
            for (Object element : (List<Object>) value) collection.add(decode(element, elementType));
            return collection;
        }
        if (Map.class.isAssignableFrom(target) && value instanceof Map) {
            Map<String, Object> map = target.isAssignableFrom(HashMap.class) ? new HashMap<>()
                    : (Map<String, Object>) newInstance(target);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), decode(entry.getValue(), valueType));
            }
            return map;
        }
        if (value instanceof Map && !target.isPrimitive() && !target.isInterface() && !target.getName().startsWith("java.")) {
            Object bean = newInstance(target);
            Map<String, Property> properties = properties(target);
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Property property = properties.get(entry.getKey());
                if (property == null || (property.setter == null && property.field == null)) continue;
                Type propertyType = property.setter != null ? property.setter.getGenericParameterTypes()[0]
                        : property.field.getGenericType();
                Object propertyValue = decode(entry.getValue(), propertyType);
                if (propertyValue == null && rawClass(propertyType).isPrimitive()) continue;
                property.write(bean, propertyValue);
            }
            return bean;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert a value of type "
                + value.getClass().getName() + " to " + target.getName());
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor", e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }

    private static Map<String, Property> properties(Class<?> type) {
        Map<String, Property> cached = PROPERTIES.get(type);
        if (cached != null) return cached;
        Map<String, Property> properties = new LinkedHashMap<>();
        List<String> excluded = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || method.isBridge()
                        || method.isSynthetic()) {
                    continue;
                }
                String name = method.getName();
                String propertyName = null;
                boolean getter = false;
                if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class) {
                    if (name.startsWith("get") && name.length() > 3) propertyName = name.substring(3);
                    else if (name.startsWith("is") && name.length() > 2) propertyName = name.substring(2);
                    getter = true;
                } else if (method.getParameterTypes().length == 1 && name.startsWith("set") && name.length() > 3) {
                    propertyName = name.substring(3);
                }
                if (propertyName == null) continue;
                // Only the first letter is lowercased, so getURL gives the property uRL;
                // Firestore's own mapper lowercases the whole leading run of capitals, giving url.
                propertyName = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);
                if (method.isAnnotationPresent(Exclude.class)) {
                    excluded.add(propertyName);
                    continue;
                }
                Property property = property(properties, propertyName);
                if (getter && property.getter == null) property.getter = method;
                if (!getter && property.setter == null) property.setter = method;
            }
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                if (field.isAnnotationPresent(Exclude.class)) {
                    excluded.add(field.getName());
                } else if (Modifier.isPublic(modifiers)) {
                    Property property = property(properties, field.getName());
                    if (property.field == null) property.field = field;
                }
            }
        }
        for (Property property : properties.values()) {
            // a Kotlin property keeps its annotations on the private backing field of the same name
            Field backing = null;
            for (Class<?> c = type; c != null && backing == null && c != Object.class; c = c.getSuperclass()) {
                try {
                    backing = c.getDeclaredField(property.name);
                } catch (NoSuchFieldException ignored) {
                }
            }
            property.serverTimestamp = annotated(property.getter) || annotated(property.setter)
                    || annotated(property.field) || annotated(backing);
            // an excluded accessor drops the accessors; a public field of that name that is not excluded stays
            if (excluded.contains(property.name)) {
                property.getter = null;
                property.setter = null;
            }
        }
        properties.values().removeIf(p -> p.getter == null && p.setter == null && p.field == null);
        PROPERTIES.put(type, properties);
        return properties;
    }

    private static boolean annotated(AnnotatedElement element) {
        return element != null && element.isAnnotationPresent(ServerTimestamp.class);
    }

    private static Property property(Map<String, Property> properties, String name) {
        Property property = properties.get(name);
        if (property == null) {
            property = new Property(name);
            properties.put(name, property);
        }
        return property;
    }

    private static final class Property {
        final String name;
        Method getter;
        Method setter;
        Field field;
        boolean serverTimestamp;

        Property(String name) {
            this.name = name;
        }

        Object read(Object bean) {
            try {
                return getter != null ? getter.invoke(bean) : field.get(bean);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize property " + name + " of " + bean.getClass().getName(), e);
            }
        }

        void write(Object bean, Object value) {
            try {
                if (setter != null) setter.invoke(bean, value);
                else field.set(bean, value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not deserialize property " + name + " of " + bean.getClass().getName(), e);
            }
        }
    }
}
