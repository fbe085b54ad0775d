package com.telvonia.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * ProxyTable
 * InvocationHandler for Proxies
 */
public class DAOProxyTable implements InvocationHandler {
    /**
     * Object's methods are looked up once so invoke can tell them apart from record accessors.
     */
    private static Method hashCodeMethod;

    private static Method equalsMethod;

    private static Method toStringMethod;
    static {
        try {
            hashCodeMethod = Object.class.getMethod("hashCode",  (Class[])null);
            equalsMethod = Object.class.getMethod("equals", Object.class);
            toStringMethod = Object.class.getMethod("toString",  (Class[])null);

        } catch (NoSuchMethodException e) {
            // These methods always exist on Object, so a failure here is raised as an Error rather
            // than handled.
            throw new NoSuchMethodError(e.getMessage());

        }
    }

    private ContentValues values = new ContentValues();
    private Class<?> type = null;

    public DAOProxyTable(Class<?> type) {
        this.type = type;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> declaringClass = method.getDeclaringClass();
        // Proxy sends only hashCode, equals and toString from Object here. All three use identity
        // semantics, so two records with equal values are not equal.
        if (declaringClass == Object.class) {
            if (method.equals(hashCodeMethod)) {
                return proxyHashCode(proxy);
            } else if (method.equals(equalsMethod)) {
                return proxyEquals(proxy, args[0]);
            } else if (method.equals(toStringMethod)) {
                return proxyToString(proxy);
            } else {
                throw new InternalError(
                        "unexpected Object method dispatched: " + method);
            }
        }

        // Dispatch is by method name alone. A record interface can't use getContentValues,
        // updateFromCursor, setContentValues or getType as property accessors, because those names
        // are intercepted first.
        if ("getContentValues".equals(method.getName())) {
            return values;
        } else if ("updateFromCursor".equals(method.getName())) {
            Cursor cursor = (Cursor)args[0];
            updateFromCursor(cursor);
        } else if ("setContentValues".equals(method.getName())) {
            ContentValues values = (ContentValues)args[0];
            // Merges: keys missing from the argument keep their current values.
            this.values.putAll(values);
        } else if ("getType".equals(method.getName())) {
            return this.type;
        } else if (args != null && args.length > 0) {
            setField(method, args);
        } else {
            return getField(method, args);
        }

        // Setters and the void interface methods return null.
        return null;
    }

    /**
     * Update the values from the current Cursor
     * @param cursor the cursor positioned at the record to read
     */
    private void updateFromCursor(Cursor cursor) {
        int idpos = cursor.getColumnIndex("_id");
        // A missing or null _id column leaves any stored _id as it was.
        if (idpos != -1) {
            if (!cursor.isNull(idpos)) {
                values.put("_id", cursor.getInt(idpos));
            }
        }
        // Only setters decide which columns are read, so a property with only a getter is never
        // loaded from a cursor. getDeclaredMethods also skips methods inherited from
        // super-interfaces.
        for(Method method : type.getDeclaredMethods()) {
            if (method.getName().startsWith("set")) {
                setFieldFrom(cursor, method);
            }
        }
    }

    /**
     * Get the requested field from the store
     */
    private Object getField(Method method, Object[] args) {
        String fieldname = getFieldName(method);
        Class<?> type;

        if (method.getParameterTypes().length == 0) {
            type = method.getReturnType();
        } else {
            type = method.getParameterTypes()[0];
        }
        Object value;
        // An absent or null value reads as null for String and as 0 or false for the others. A
        // missing _id reads as NEW_RECORD (-1) so unsaved records can be recognised.
        if (type == String.class) {
            value = values.getAsString(fieldname);
        } else if (type == int.class || type == Integer.class) {
            Integer i = values.getAsInteger(fieldname);
            if (i == null) {
                i = 0;
            }
            value = i;
        } else if (type == long.class || type == Long.class) {
            Long l = values.getAsLong(fieldname);
            if (l == null) {
                if ("_id".equals(fieldname)) {
                    l = IDAORecord.NEW_RECORD;
                } else {
                    l = 0L;
                }
            }
            value = l;
        } else if (type == boolean.class || type == Boolean.class) {
            Boolean b = values.getAsBoolean(fieldname);
            if (b == null) {
                b = false;
            }
            value = b;
        } else if (type == double.class || type == Double.class) {
            Double d = values.getAsDouble(fieldname);
            if (d == null) {
                d = 0d;
            }
            value = d;
        } else if (type == float.class || type == Float.class) {
            Float f = values.getAsFloat(fieldname);
            if (f == null) {
                f = 0.0f;
            }
            value = f;
        } else {
            // Property types are not checked when the schema is parsed, so a getter of any other
            // type throws on every call.
            throw new ClassCastException("Unsupported Data Type "+type+" in DAO Object "+this.type+" (can only use int, long, double, float, and String)");
        }
        return value;
    }

    /**
     * Set the field using the value in the cursor
     */
    private void setFieldFrom(Cursor cursor, Method method) {
        String fieldname = getFieldName(method);
        int colid = cursor.getColumnIndex(fieldname);
        // Columns missing from the cursor leave the stored value unchanged.
        if (colid == -1) {
            return;
        }

        Class<?> type;

        if (method.getParameterTypes().length == 0) {
            type = method.getReturnType();
        } else {
            type = method.getParameterTypes()[0];
        }

        if (type == String.class) {
            values.put(fieldname, cursor.getString(colid));
        } else if (type == int.class || type == Integer.class) {
            values.put(fieldname, cursor.getInt(colid));
        } else if (type == long.class || type == Long.class) {
            values.put(fieldname, cursor.getLong(colid));
        } else if (type == boolean.class || type == Boolean.class) {
            // Booleans are stored as integers, and only 1 reads as true. For example, 2 reads as
            // false.
            values.put(fieldname, cursor.getInt(colid) == 1);
        } else if (type == double.class || type == Double.class) {
            values.put(fieldname, cursor.getDouble(colid));
        } else if (type == float.class || type == Float.class) {
            values.put(fieldname, cursor.getFloat(colid));
        } else {
            Log.w("AEALIB", "No Field Type for "+type);
            // Unknown types are stored as text.
            values.put(fieldname, cursor.getString(colid));
        }
    }

    /**
     * Set the field using the provided value
     */
    private void setField(Method method, Object[] args) {
        String fieldname = getFieldName(method);
        Class<?> type;

        if (method.getParameterTypes().length == 0) {
            type = method.getReturnType();
        } else {
            type = method.getParameterTypes()[0];
        }
        // A null argument stores an explicit null under the key. The getter then returns the
        // type's default, such as 0 or false.
        if (args[0] == null) {
            values.putNull(fieldname);
        } else if (type == String.class) {
            values.put(fieldname, (String) args[0]);
        } else if (type == int.class || type == Integer.class) {
            // Proxy boxes primitive arguments, so the cast matches the declared parameter type.
            values.put(fieldname, (Integer) args[0]);
        } else if (type == long.class || type == Long.class) {
            values.put(fieldname, (Long) args[0]);
        } else if (type == boolean.class || type == Boolean.class) {
            values.put(fieldname, (Boolean) args[0]);
        } else if (type == double.class || type == Double.class) {
            values.put(fieldname, (Double) args[0]);
        } else if (type == float.class || type == Float.class) {
            values.put(fieldname, (Float) args[0]);
        } else {
            Log.w("AEALIB", "No Field Type for "+type);
            values.put(fieldname, String.valueOf(args[0]));
        }
    }

    /**
     * Obtain the fieldname given the method name
     * @param method the accessor method
     * @return the lowercased field name, with id mapped to _id
     */
    private String getFieldName(Method method) {
        // Lowercasing drops camel case. getFirstName maps to "firstname", isActive to "active",
        // and getId or setID to "_id".
        String name = method.getName().toLowerCase(Locale.ROOT);
        if (name.startsWith("get") || name.startsWith("set")) {
            name = name.substring(3);
        } else if (name.startsWith("is")) {
            name = name.substring(2);
        }

        if ("id".equalsIgnoreCase(name)) {
            name = "_id";
        }
        return name;
    }
    
    /** 
     * implementation of hashCode for proxy instance as invoked by 
     * the <code>invoke</code> method 
     * <p> 
     * this implementation returns the system identity hash code for the  
     * given proxy instance 
     *  
     * @param proxy the proxy instance for which to return the hash 
     * code 
     * @return a hash code value for the proxy instance 
     * @see Object#hashCode 
     **/ 
    protected Integer proxyHashCode(Object proxy) { 
        // This matches proxyEquals: only the same proxy instance gives the same hash and compares
        // equal.
        return System.identityHashCode(proxy); 
    } 
 
    /** 
     * implementation of equals for proxy instance as invoked by 
     * the <code>invoke</code> method 
     * <p> 
     * this implementation returns true only if the specified object  
     * reference is the same as the proxy instance reference 
     *  
     * @param proxy the proxy instance to compare
     * @param other the object to compare with the proxy instance
     * @return TRUE if both references are the same, FALSE otherwise
     * @see Object#equals 
     **/ 
    protected Boolean proxyEquals(Object proxy, Object other) { 
        return (proxy == other ? Boolean.TRUE : Boolean.FALSE); 
    } 
 
    /** 
     * implementation of toString for proxy instance as invoked by 
     * the <code>invoke</code> method 
     * <p> 
     * this implementation returns a String representation of this  
     * proxy that is consistent with the default implementation of  
     * <code>java.lang.Object.toString</code>: the fully-qualified class  
     * name of the proxy's class followed by the at-sign character (@) 
     * followed by the hash code of the proxy instance as
     * an unsigned hexadecimal integer 
     *  
     * @param proxy the proxy instance for which to return the string
     * representation
     * @return a string representation of the proxy instance 
     * @see Object#toString
     **/ 
    protected String proxyToString(Object proxy) { 
        // proxy.hashCode() is routed back through invoke, so this prints the identity hash.
        return proxy.getClass().getName() + 
        '@' + Integer.toHexString(proxy.hashCode()); 
    } 
 
 
}
