package com.telvonia.db.dao;

import android.util.Log;

import com.telvonia.db.annotation.Formatter;
import com.telvonia.db.annotation.InputType;
import com.telvonia.db.annotation.Label;
import com.telvonia.db.annotation.ListItemText1;
import com.telvonia.db.annotation.ListItemText2;
import com.telvonia.db.annotation.Lookup;
import com.telvonia.db.annotation.Order;
import com.telvonia.db.annotation.Visible;
import com.telvonia.db.nosql.NoSQLField;
import com.telvonia.db.nosql.NoSQLTable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parses the record interfaces once, in the constructor, into per-table field definitions.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DAOSchema {
	private String filename;
	private int version;
	private Class<?>[] tables;
    private Map<Class<?>, TableInfo> tableInfo = new HashMap<Class<?>, TableInfo>();
    private Set<String> noSQLTables = new TreeSet<String>();
    private boolean nukeEverything = false;

	public DAOSchema(String filename, int version, Class<?>...tables) {
		this.filename = filename;
		this.version = version;
		this.tables = tables;
        // A misconfigured interface throws a RuntimeException here, so the schema can't be
        // constructed.
        parseTableInfo();
	}

	private void parseTableInfo() { 
		long st = System.currentTimeMillis();

		for(Class<?> table : tables) {
            loadTableInfo(table);
		}
		
		long et = System.currentTimeMillis();
		long delta = et - st;
		// The 500 ms threshold only chooses between a warning and a debug log.
		if (delta > 500) {
			Log.w("AEALIB","Loaded Table Definitions in "+delta+"ms.  This needs to be optimized");
		} else {
			Log.d("AEALIB","Loaded Table Definitions in "+delta+"ms");
		}
	}
	
	private void loadTableInfo(Class<?> type) {
        // A type listed twice reuses its TableInfo, and its fields are merged into it.
        TableInfo md = tableInfo.get(type);
        if (md == null) {
            md = new TableInfo(getTableName(type));
            md.tableClass = type;
            tableInfo.put(type, md);
            // The TreeSet keeps names sorted and unique. Two classes with the same simple name in
            // different packages share one table name.
            noSQLTables.add(md.tableName);
        }

        for(Method method : type.getDeclaredMethods()) {
            String name = method.getName().toLowerCase(Locale.ROOT);
			// Id accessors are matched in any case and must use long or Long. They skip annotation
			// parsing, so no FieldInfo is created for them.
			if ("getid".equals(name) || "setid".equals(name)) {
				// the id accessors are only checked for a Long type
				Class<?> idType;
				if (name.startsWith("set")) {
					idType = method.getParameterTypes()[0];
				} else {
					idType = method.getReturnType();
				}
				if (!idType.equals(Long.class) && !idType.equals(long.class)) {
					throw new RuntimeException("MISCONFIGURED: DAO Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " MUST use a Long type.");
				}
				continue;
			} else if (name.startsWith("set")) {
                name = getFieldName(method);
				if (method.getParameterTypes().length != 1) {
					throw new RuntimeException("MISCONFIGURED: DAO SETTER Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " MUST accept a parameter.");
				}
				// Setters must return void.
				if (!void.class.equals(method.getReturnType())) {
					throw new RuntimeException("MISCONFIGURED: DAO SETTER Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " MUST NOT Return a Type (currently returns a "+method.getReturnType()+").");
				}

                // we obtain FieldInfo AFTER checking for problems
                FieldInfo fi = getFieldInfo(md.fieldInfo, name);
                // A getter and setter with the same name share one FieldInfo. Whichever is visited
                // last sets fieldType, and getDeclaredMethods has no fixed order.
                fi.fieldType = method.getParameterTypes()[0];

            } else if (name.startsWith("get")) {
                name = getFieldName(method);
                if (method.getParameterTypes().length != 0) {
					throw new RuntimeException("MISCONFIGURED: DAO GETTER Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " ACCEPTS a Type and it should not.");
				}
                if (void.class.equals(method.getReturnType())) {
					throw new RuntimeException("MISCONFIGURED: DAO GETTER Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " MUST return a Type.");
				}

                // we obtain FieldInfo AFTER checking for problems
                getFieldInfo(md.fieldInfo, name).fieldType = method.getReturnType();
            } else if (name.startsWith("is")) {
                name = getFieldName(method);
                if (method.getParameterTypes().length > 0) {
					throw new RuntimeException("MISCONFIGURED: DAO GETTER Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " ACCEPTS a Type and it should not.");
				}
                if (void.class.equals(method.getReturnType())) {
					throw new RuntimeException("MISCONFIGURED: DAO GETTER Field '"+name+"' for method "+method.getName()+" in Type "
							+ type.getName() + " MUST return a Type.");
				}

                // we obtain FieldInfo AFTER checking for problems
                FieldInfo fi = getFieldInfo(md.fieldInfo, name);
                fi.fieldType = method.getReturnType();
			} else {
				// Every declared method must be an accessor. Any other method makes construction
				// fail.
				throw new RuntimeException("MISCONFIGURED: DAO Field '"+name+"' for method "+method.getName()+" in Type "
						+ type.getName() + "; Fields must start with 'set', 'get' or 'is'.");
			}
			
			// parse out the Annotations
			FieldInfo item = getFieldInfo(md.fieldInfo, name);
			// Order and Label keep the first value found. MAX_VALUE and 0 mean unset, so a later
			// accessor can't override them. The other annotations take the last annotated
			// accessor's value.
			if (item.order == Integer.MAX_VALUE) {
    			Order order = method.getAnnotation(Order.class);
    			if (order != null) {
    				item.order = order.value();
    			}
			}
			
			if (item.labelId == 0) {
    			Label label = method.getAnnotation(Label.class);
    			if (label != null) {
    				item.labelId = label.value();
    			}
			}
			
			ListItemText1 t1 = method.getAnnotation(ListItemText1.class);
			if (t1 != null) {
				// One field per table. If several accessors carry this annotation, the last one
				// visited wins.
				md.listItemText1 = name;
			}
			
			ListItemText2 t2 = method.getAnnotation(ListItemText2.class);
			if (t2 != null) {
				md.listItemText2 = name;
			}
			
			InputType inputType = method.getAnnotation(InputType.class);
			if (inputType != null) {
				item.inputType = inputType.value();
			}
			
			Visible visible = method.getAnnotation(Visible.class);
			if (visible != null) {
				item.visible = visible.value();
			}
			
			Formatter formatter = method.getAnnotation(Formatter.class);
			if (formatter != null) {
				item.formatterClass = formatter.value();
			}

			Lookup lookup = method.getAnnotation(Lookup.class);
			if (lookup != null) {
				item.lookupClass = lookup.value();
			}
            // Registers each field's type on the underlying NoSQLTable.
            md.extraFieldInfo.put(name, new NoSQLField(getFieldInfo(md.fieldInfo, name).fieldType));
		}

		// HashMap key order is unspecified, so fields is unordered. Use getOrderedFields for the
		// Order sequence.
		List<String> keys = new ArrayList<String>(md.fieldInfo.keySet());

        // the id is not listed among the regular fields
		if (keys.contains("id")) {
			keys.remove("id");
		}
		md.fields = keys.toArray(new String[0]);
	}

    /**
     * Obtain field info
     */
    private FieldInfo getFieldInfo(Map<String, FieldInfo> types, String name) {
        FieldInfo fi = types.get(name);
        if (fi == null) {
            fi = new FieldInfo();
            fi.fieldName = name;
            types.put(name, fi);
        }
        return fi;
    }

	public String getFilename() {
		return filename;
	}

	public int getVersion() {
		return version;
	}
	
	public Class<?>[] getTables() {
		return tables;
	}

	public Map<Class<?>, TableInfo> getTableInfoMap() {
		return tableInfo;
	}
    
    public TableInfo getTableInfo(Class<?> tableType) {
        return tableInfo.get(tableType);
    }

    public Set<String> getTableNames() {
		return noSQLTables;
	}

    /**
     * Obtain the fieldname given the method name
     * @param method - The Method to introspect
     * @return The field name reported from the method (property names, lowercased, with id mapping to _id)
     */
    public static String getFieldName(Method method) {
        String name = method.getName().toLowerCase(Locale.ROOT);
        // Called only for names starting with get, set or is. For example, "isactive" becomes
        // "active" and "getname" becomes "name".
        name = name.substring(name.startsWith("is") ? 2 : 3);
        if ("id".equals(name)) {
            name = "_id";
        }
        return name;
    }

    /**
     * @param table Type to parse
     * @return The table name is the upper-cased simple class name.
     */
	public static String getTableName(Class<?> table) {
		// For example, a type with simple name Contact maps to the table "CONTACT".
		return table.getSimpleName().toUpperCase(Locale.ROOT);
	}

    /**
     * Sort the FieldInfo objects by their sequence order to obtain the position specified by the Order annotation.
     */
    public static List<FieldInfo> getOrderedFields(TableInfo info) {
        List<FieldInfo> all = new ArrayList<FieldInfo>(info.fieldInfo.values());
        // Fields without Order keep MAX_VALUE and sort after all ordered ones. Collections.sort is
        // stable, so ties keep their map order.
        Collections.sort(all, OrderedFieldInfo.INSTANCE);
        return all;
    }
    
    /**
     * TableInfo
     * Collected information on the definition of the record
     */
    public static class TableInfo extends NoSQLTable {
        /** Map from Property Name to FieldInfo objects */
        public Map<String, FieldInfo> fieldInfo = new HashMap<String, FieldInfo>();
        public Class<?> tableClass;
        public String listItemText1;
        public String listItemText2;

        public TableInfo(String tableName) {
            // No column array is given here; columns are described through extraFieldInfo instead.
            super(tableName, (String[])null);
        }
    }

    /**
     * FieldInfo
     * Static annotation data on the field
     */
    public class FieldInfo {
        /** Name of the field (lowercased fieldname as obtained from getFieldName()) */
        public String fieldName;

        /** Type of field as obtained from its setter or getter method */
        public Class<?> fieldType;

        /** The label id of the field, as specified by the annotation Label */
        public int labelId;

        /** The order of the property, as specified by the annotation Order */
        public int order = Integer.MAX_VALUE;

        /** The input type of the field, as specified by the annotation InputType */
        public int inputType = -1;

        /** Whether the field should be visible or hidden, as annotated by the Visible annotation */
        public boolean visible = true;

        /** The Formatter Class (if any) specified by the Formatter annotation */
        public Class<?> formatterClass;

        /** The Lookup Class (if any) specified by the Lookup annotation */
        public Class<?> lookupClass;
    }

    /**
     * OrderedFieldInfo
     * Comparator to sort the Order field
     */
    public final static class OrderedFieldInfo implements Comparator<FieldInfo> {
        public final static OrderedFieldInfo INSTANCE = new OrderedFieldInfo();
        public int compare(FieldInfo lhs, FieldInfo rhs) {
            // Uses compareTo rather than subtraction, which would overflow. For example, MAX_VALUE
            // - (-1) wraps to a negative number.
            return Integer.valueOf(lhs.order).compareTo(rhs.order);
        }
    }

    public boolean isNukeEverything() {
		return nukeEverything;
	}

	// When set before DAOManager.open(), all tables are recreated once and the flag is cleared.
	public void setNukeEverything(boolean nukeEverything) {
		this.nukeEverything = nukeEverything;
	}
}
