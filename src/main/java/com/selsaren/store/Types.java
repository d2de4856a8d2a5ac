/*
 * Packs a column type into one int and reads it back. The low byte (0xff) holds the physical
 * storage code, and bits 0x100 and 0x200 flag array and primitive. The nibble 0xf000 holds the
 * content code times 256, and bits 0x10000, 0x20000 and 0x40000 flag dictionary, nullable and
 * empty-string support. createType sets the flag and content bits and then calls addPhysicalType,
 * which derives the low byte from them; every TYPE_* constant, undictionarize, dictionarize,
 * boxedType and the builder go through that path. Query methods mask single bits, while
 * getTypeClass, the string methods and validateValueType map a type to Java classes and check
 * values against it.
 */
package com.selsaren.store;

import com.selsaren.vector.IVector;

/**
  * Utility class to deal with type code manipulations.
  */
public class Types {

	//---------------------------
	// Zones
	//---------------------------

	/**
	 * Physical type => low order byte
	 */
	private static final int ZONE_PHYSICAL = 1;
	/**
	 * Java type zone: array and primitive flags, and the content type
	 */
	private static final int ZONE_JAVATYPE = 256;
	/**
	 * Attributes: dictionary, nullable and empty string flags
	 */
	private static final int ZONE_ATTRIBUTES = 65536;

	// Masks
	private static final int MASK_ZONE = 0xff;
	/**
	 * Each attribute flag is one bit of the top zone: dictionary 0x10000, nullable 0x20000, empty
	 * string 0x40000; the array and primitive bits below are 0x100 and 0x200.
	 */
	private static final int MASK_DICTIONARY = ZONE_ATTRIBUTES;
	private static final int MASK_NULLABLE = ZONE_ATTRIBUTES << 1;
	private static final int MASK_EMPTY = ZONE_ATTRIBUTES << 2;
	private static final int MASK_ARRAY = ZONE_JAVATYPE;
	private static final int MASK_PRIMITIVE = ZONE_JAVATYPE << 1;
	/**
	 * Content codes are multiples of 0x10 no larger than 0xf0, so multiplying by ZONE_JAVATYPE
	 * lands them in 0xf000 without touching the array and primitive bits, e.g. 0x90 becomes
	 * 0x9000.
	 */
	private static final int MASK_CONTENT = 0xf000;

	/**
	 * Content types.
	 */
	public static final int CONTENT_BOOLEAN 	= 0x00;
	public static final int CONTENT_INT 		= 0x30;
	public static final int CONTENT_LONG 		= 0x40;
	public static final int CONTENT_FLOAT 		= 0x50;
	public static final int CONTENT_DOUBLE 		= 0x60;
	public static final int CONTENT_OBJECT 		= 0x80; 
	public static final int CONTENT_STRING 		= 0x90;

	/**
	 * Physical codes reuse the content code values, so getLength and storedAsPrimitive can switch
	 * on the low byte alone; boolean's physical code is 0, the same as an unset low byte.
	 */
	public static final int PHYSICAL_BOOLEAN 	= 0x00;
	public static final int PHYSICAL_INT 		= 0x30;
	public static final int PHYSICAL_LONG 		= 0x40;
	public static final int PHYSICAL_FLOAT 		= 0x50;
	public static final int PHYSICAL_DOUBLE 	= 0x60;
	public static final int PHYSICAL_OBJECT 	= 0x80;
	public static final int PHYSICAL_STRING 	= 0x90;

	/**
	 * Add the physical representation type in the low order byte
	 * @param type with a content type
	 * @return type with physical type set
	 */
	public static int addPhysicalType(int type) {
		// The physical code is ORed into the low byte, so the input is expected to have that byte
		// clear, as createType guarantees.
		final int contentType = type;
		// Arrays are checked first, so an array is physically an object (0x80) even when its
		// dictionary or primitive flag is set.
		if (isArray(contentType)) { 
			return type | CONTENT_OBJECT; // 0x80
		} else if (isPrimitive(contentType) || isDictionary(contentType)) {
			// Checked before the content switch so that a dictionary over any content, object and
			// string included, gets physical int, e.g. TYPE_STRING_DIC = 0x10000 | 0x9000 | 0x30 =
			// 0x19030.
			if (isDictionary(contentType)) {
				// dictionary types use the int physical type
				return type | PHYSICAL_INT;
			}
			switch (getContentType(contentType)) {
			case CONTENT_BOOLEAN : return type | PHYSICAL_BOOLEAN;
			case CONTENT_INT :     return type | PHYSICAL_INT;
			case CONTENT_LONG :    return type | PHYSICAL_LONG;
			case CONTENT_FLOAT :   return type | PHYSICAL_FLOAT;
			case CONTENT_DOUBLE :  return type | PHYSICAL_DOUBLE;
			// Reached by a primitive flag on object or string content, which is why undictionarize
			// clears that flag before rebuilding.
			default : throw new IllegalArgumentException("Unrecognized type: " + contentType);
			}
		} else { // not array, not primitive, not dictionary
			// Non-primitive scalars are stored as objects except strings, so a boxed int type
			// built with primitive false gets physical 0x80.
			if (getContentType(contentType) == CONTENT_STRING) {
				return type | PHYSICAL_STRING;
			} else {
				return type | PHYSICAL_OBJECT;
			}
		}
	}

	/**
	 * @param contentType, content type
	 * @param dictionary, dictionary type
	 * @param nullable, nullable type
	 * @param supportEmptyString, allows empty string
	 * @param array, array type
	 * @param primitive, primitive type
	 * @return type composed from cumulative flags 
	 */
	public static int createType(int contentType, boolean dictionary, boolean nullable, boolean supportEmptyString, boolean array, boolean primitive) {
		// Worked example, TYPE_INT: primitive bit 0x200 plus 0x30 * 256 = 0x3000 gives 0x3200, and
		// addPhysicalType adds 0x30 for 0x3230; TYPE_INT_NULLABLE then adds 0x20000.
		int bitMask = 0;
		if (dictionary) {
			bitMask |= MASK_DICTIONARY;
		}
		if (nullable) {
			bitMask |= MASK_NULLABLE;
		}
		if (supportEmptyString) {
			// The empty-string bit is set only for non-array string or object content; for any
			// other content, or for arrays, the supportEmptyString argument is dropped, so
			// TYPE_BOOLEAN can't carry it.
			if (!array) {
				if (contentType == CONTENT_STRING) {
					bitMask |= MASK_EMPTY;
				} else if (contentType == CONTENT_OBJECT) {
					bitMask |= MASK_EMPTY;
				}
			}
		}
		// Arrays never support empty strings
		if (array) {
			bitMask |= MASK_ARRAY;
		}
		if (primitive) {
			bitMask |= MASK_PRIMITIVE;
		}
		// A content code above 0xf0 would spill past MASK_CONTENT into the attribute zone.
		bitMask |= contentType * ZONE_JAVATYPE; // shift the content type into the MASK_CONTENT zone
		return addPhysicalType(bitMask);
	}

	/**
	 * Base content types. 
	 */
	public static final int TYPE_OBJECT 				= createType(CONTENT_OBJECT,  false, true, true, false, false);
	/**
	 * Nullable and empty-string bits live only in the attribute zone, so setNonNullable leaves
	 * TYPE_OBJECT's physical byte 0x80 intact.
	 */
	public static final int TYPE_OBJECT_NOT_NULLABLE 	= setNonNullable(TYPE_OBJECT);
	/**
	 * TYPE_STRING works out to 0x40000 | 0x9000 | 0x90 = 0x49090: empty strings allowed, not
	 * nullable, not primitive.
	 */
	public static final int TYPE_STRING 				= createType(CONTENT_STRING, false, false, true, false, false);
	public static final int TYPE_STRING_NULLABLE 		= setNullable(TYPE_STRING);
	public static final int TYPE_BOOLEAN 				= createType(CONTENT_BOOLEAN, false, false, false, false, true);
	public static final int TYPE_INT 					= createType(CONTENT_INT, false, false, false, false, true);
	public static final int TYPE_LONG 					= createType(CONTENT_LONG, false, false, false, false, true);
	public static final int TYPE_FLOAT 					= createType(CONTENT_FLOAT, false, false, false, false, true);
	public static final int TYPE_DOUBLE 				= createType(CONTENT_DOUBLE, false, false, false, false, true);
	public static final int TYPE_BOOLEAN_NULLABLE 		= setNullable(TYPE_BOOLEAN);
	public static final int TYPE_INT_NULLABLE 			= setNullable(TYPE_INT);
	public static final int TYPE_LONG_NULLABLE 			= setNullable(TYPE_LONG);
	public static final int TYPE_FLOAT_NULLABLE 		= setNullable(TYPE_FLOAT);
	public static final int TYPE_DOUBLE_NULLABLE 		= setNullable(TYPE_DOUBLE);

	/**
	 * These dictionary constants carry no primitive flag; their physical byte is int (0x30)
	 * whatever the content, so getLength reports 4 for them.
	 */
	public static final int TYPE_DIC 					= createType(CONTENT_OBJECT, true,  false, false, false, false);
	public static final int TYPE_DIC_NULLABLE 			= createType(CONTENT_OBJECT, true,  true,  false, false, false);

	public static final int TYPE_INT_DIC 				= createType(CONTENT_INT, true,  false, false, false, false);
	public static final int TYPE_LONG_DIC 				= createType(CONTENT_LONG, true,  false, false, false, false);

	public static final int TYPE_STRING_DIC 			= createType(CONTENT_STRING, true,  false, false, false, false);

	// Arrays
	public static final int TYPE_TUPLE 					= createType(CONTENT_OBJECT, false, true, false, true, false);
	public static final int TYPE_DOUBLE_ARRAY 			= createType(CONTENT_DOUBLE, false, true, false, true, false);
	public static final int TYPE_FLOAT_ARRAY	 		= createType(CONTENT_FLOAT, false, true, false, true, false);
	public static final int TYPE_LONG_ARRAY	 			= createType(CONTENT_LONG, false, true, false, true, false);
	public static final int TYPE_INT_ARRAY 				= createType(CONTENT_INT, false, true, false, true, false);
	public static final int TYPE_STRING_ARRAY 			= createType(CONTENT_STRING, false, true, false, true, false);
	public static final int TYPE_OBJECT_ARRAY 			= createType(CONTENT_OBJECT, false, true, false, true, false);
	public static final int TYPE_BOOLEAN_ARRAY 			= createType(CONTENT_BOOLEAN, false, true, false, true, false);

	public static final int getContentType(int type) { // returns the CONTENT_* code (0x00 : boolean, 0x30 : int ...)
		// Masking before dividing drops the array and primitive bits, so 0x26180 yields 0x60.
		return (type & MASK_CONTENT) / ZONE_JAVATYPE;
	}

	public static final int getPhysicalType(int type) { 
		return type & MASK_ZONE; // low order byte
	}

	public static final boolean isPrimitive(int type) {
		return (type & MASK_PRIMITIVE) != 0;
	}

	public static final boolean isNullable(int type) {
		return (type & MASK_NULLABLE) != 0;
	}

	/**
	 * createType sets this bit only for non-array string or object content.
	 */
	public static final boolean supportEmptyString(int type) {
		return (type & MASK_EMPTY) != 0;
	}

	public static final boolean canBeString(int type) {
		// Decided by ExtendedContentType.fromType rather than by the bits here; true only when it
		// maps the type to STRING or OBJECT.
		ExtendedContentType ect = ExtendedContentType.fromType(type);
		return ect == ExtendedContentType.STRING || ect == ExtendedContentType.OBJECT;
	}

	public static final boolean isArray(int type) { // vector
		return (type & MASK_ARRAY) != 0;
	}
	
	public static boolean isOffHeapVector(int type) {
		// Only arrays of int, long, float or double qualify; boolean, string and object arrays and
		// every dictionary are excluded.
		return isArray(type) && !isDictionary(type) && (
				getContentType(type) == CONTENT_DOUBLE 
			||	getContentType(type) == CONTENT_FLOAT
        	||	getContentType(type) == CONTENT_LONG
        	||	getContentType(type) == CONTENT_INT);
	}

	/**
	 * Is type numerical 
	 * @param type
	 * @return 
	 */
	public static boolean isNumericalType(int type) {
		// Requires the primitive flag, so boxed types from boxedType and the array and dictionary
		// constants count as non-numerical even with int or double content.
		return isPrimitive(type) && getContentType(type) != CONTENT_BOOLEAN;
	}

	public static final boolean isDictionary(int type) {
		return (type & MASK_DICTIONARY) != 0;
	}

	public static final int undictionarize(int type) {
		// Rebuilds through createType so the physical byte is recomputed: TYPE_STRING_DIC 0x19030
		// becomes 0x9090, and TYPE_INT_DIC, which has no primitive flag, becomes a boxed int with
		// physical object, 0x3080.
		boolean primitive = isPrimitive(type);
		int contentType = getContentType(type);
		switch (contentType) { // Some content are not valid as primitive
		case CONTENT_OBJECT :
		case CONTENT_STRING :
			// Without this, a primitive flag on object or string content would make
			// addPhysicalType throw.
			primitive = false; 
		}
		// The empty-string bit is passed on, but createType keeps it only for non-array string or
		// object content.
		return createType(contentType, false, isNullable(type), supportEmptyString(type), isArray(type), primitive);
	}
	public static final int dictionarize(int type) {
		// No primitive clearing is needed here because the dictionary branch of addPhysicalType
		// never reaches the content switch; arrays still get physical object since the array check
		// runs first.
		return createType(getContentType(type), true, isNullable(type), supportEmptyString(type), isArray(type), isPrimitive(type));
	}
	public static final int rejectEmptyString(int type) {
		// The physical byte does not depend on this bit, so clearing it needs no rebuild.
		return type & (~MASK_EMPTY);
	}
	public static final int setNullable(int type) {
		// Nullability does not feed into the physical byte, so flipping just this bit keeps the
		// type consistent; applying it twice changes nothing more.
		return type | MASK_NULLABLE;
	}
	public static final int setNonNullable(int type) {
		return type & ~MASK_NULLABLE;
	}

	public static final boolean storedAsPrimitive(int type) {
		// Dictionary types count as stored primitive because their physical byte is int;
		// non-primitive scalars of numeric content do not, as their byte is object.
		return getPhysicalType(type) != PHYSICAL_OBJECT && getPhysicalType(type) != PHYSICAL_STRING;
	}

	public static final int getLength(int type) {
		// Byte width per stored value; -1 for object and string physical types, which have no
		// fixed width.
		switch (getPhysicalType(type)) {
		case PHYSICAL_BOOLEAN	: return 1;
		case PHYSICAL_INT 	: return 4;
		case PHYSICAL_LONG 	: return 8;
		case PHYSICAL_FLOAT	: return 4;
		case PHYSICAL_DOUBLE 	: return 8;
		default : return -1;
		}
	}

	public static final String getTypeString(int type) {
		// Simple class name, e.g. int for TYPE_INT, Integer for its boxed form, double[] for
		// TYPE_DOUBLE_ARRAY; an unknown content code throws through getTypeClass.
		return getTypeClass(type).getSimpleName();
	}

	public static final String getDetailTypeString(int type) {
		boolean dictionarizedType = isDictionary(type);
		boolean nullableType = isNullable(type);
		String baseType = getTypeString(type);
		String typeWithNullValueInfo = (nullableType)?("nullable " + baseType):baseType;
		// Nullability wraps first, so a nullable string dictionary reads dictionarized(nullable
		// String).
		String typeWithDictionaryInfo = (dictionarizedType)?("dictionarized(" + typeWithNullValueInfo+")"):typeWithNullValueInfo;
		return typeWithDictionaryInfo;
	}

	/**
	 * @param type
	 * @return vector component type
	 */
	public static final String getContentTypeString(int type) {
		String ts = getTypeString(type);
		if (isArray(type)) {
			// Drops the trailing [] of the array class's simple name, so double[] gives double.
			return ts.substring(0, ts.length() - 2);
		} else {
			return ts;
		}
	}

	/**
	 * @param type
	 * @return content and/or object types
	 */
	public static final Class<?> getTypeClass(int type) {
		int contentType = getContentType(type);
		// Array classes ignore the primitive flag: numeric arrays always map to primitive arrays,
		// matching validateValueType, which accepts only primitive components.
		if (isArray(type)) {
			switch (contentType) {
			case CONTENT_BOOLEAN : return boolean[].class;
			case CONTENT_INT : return int[].class;
			case CONTENT_LONG : return long[].class;
			case CONTENT_FLOAT : return float[].class;
			case CONTENT_DOUBLE : return double[].class;
			case CONTENT_OBJECT : return Object[].class;
			case CONTENT_STRING : return String[].class;
			default : throw new IllegalArgumentException("Unknown content type: " + contentType + ".");
			}	
		} else {
			switch (contentType) {
			// Scalars pick primitive or boxed by the primitive flag; object and string content
			// have no primitive form.
			case CONTENT_BOOLEAN : return (isPrimitive(type) ? boolean.class : Boolean.class);
			case CONTENT_INT : return (isPrimitive(type) ? int.class : Integer.class);
			case CONTENT_LONG : return (isPrimitive(type) ? long.class : Long.class);
			case CONTENT_FLOAT : return (isPrimitive(type) ? float.class : Float.class);
			case CONTENT_DOUBLE : return (isPrimitive(type) ? double.class : Double.class);
			case CONTENT_OBJECT : return Object.class;
			case CONTENT_STRING : return String.class;
			default : throw new IllegalArgumentException("Unknown content type: " + contentType + ".");
			}
		}
	}

	public static String toString(int type) {
		// TYPE_DOUBLE_ARRAY prints Nullable double[] and TYPE_STRING_DIC prints
		// Dictionary<String>; the empty-string flag is not shown, and the primitive flag only
		// through the class name.
		String content = getContentTypeString(type);
		String array = isArray(type) ? "[]" : "";
		String nullable = isNullable(type) ? "Nullable " : "";
		if (isDictionary(type)) {
			return nullable + "Dictionary<" + content + array + ">";
		} else {
			return nullable + content + array;
		}
	}

	public static String toString(int[] types) {
		StringBuilder sb = new StringBuilder();
		// A null array gives an empty string; entries are numbered by index and joined by newlines
		// with none after the last, e.g. 0: int then 1: Nullable String.
		if (types != null) {
			for (int i = 0; i < types.length; i++) {
				if (i > 0) sb.append('\n');
				int type = types[i];
				sb.append(i).append(": ").append(toString(type));
			}
		}
		return sb.toString();
	}
	
	/**
	 * @param type 
	 * @return the same type with the primitive flag cleared, if it was set
	 */
	public static int boxedType(int type) {
		// Non-primitive types come back unchanged. Rebuilding recomputes the physical byte:
		// TYPE_INT 0x3230 becomes 0x3080, physical object, while a dictionary type keeps physical
		// int.
		if (isPrimitive(type)) {
			int contentType = getContentType(type);
			return Types.createType(
					contentType, 
					isDictionary(type), 
					isNullable(type), 
					supportEmptyString(type), 
					isArray(type), 
					false);				
		}
		return type;
	}
	
	public static void validateValueType(String messagePrefix, String objectName, Object object, int type) throws ConfigurationException {
		// Checks in order: null against the nullable flag, then array types against Java arrays or
		// IVector, then scalars; each failure throws ConfigurationException with a message and a
		// second string suggesting what to use.
		if (object == null) {
			if (!isNullable(type)) {
				throw new ConfigurationException(messagePrefix + " has a null " + objectName + " for a non-nullable field.", "Use a non-null " + objectName);
			}
		} else if (isArray(type)) {
			if (object.getClass().isArray()) {
				Class<?> arrayObjectClass = object.getClass().getComponentType();
				// Passing true requires primitive component classes for numeric content, so an
				// Integer[] fails an int array type while int[] passes; String[] suits both string
				// and object arrays.
				if (!isConsistent(type, arrayObjectClass, true)) {
					throw new ConfigurationException(messagePrefix + " is of type " + type + " but the " + objectName + " is not of the correct type.", "Use an array " + objectName + " of the correct array component type. Only primitive types are allowed for numeric arrays.");
				}
			} else if (object instanceof IVector) {
				IVector vector = (IVector)object;
				int cType = vector.getComponentType();
				// Only content codes are compared, so a vector passes regardless of the nullable
				// or dictionary bits of either type.
				if (getContentType(type) != getContentType(cType)) {
					throw new ConfigurationException(messagePrefix + " is of type " + type + " but the " + objectName + " is not of the correct type.", "Use a vector " + objectName + " of the correct vector component type.");
				}
			} else {
				throw new ConfigurationException(messagePrefix + " has the " + objectName + " of the wrong type.", "Use a " + objectName + " with a type compatible with " + type);
			}
		} else {
			// Rejected before the class check, since object content would otherwise accept any
			// array or vector.
			if (object.getClass().isArray() || object instanceof IVector) {
				throw new ConfigurationException(messagePrefix + " is of scalar type but " + objectName + " is " + (object.getClass().isArray() ? "an array." : "a vector."), "Use a " + objectName + " of scalar type.");				
			} else {
				// A scalar's runtime class is never primitive, so boxed classes are expected here;
				// an Integer passes an int type whether or not its primitive flag is set.
				if (!isConsistent(type, object.getClass(), false)) {
					throw new ConfigurationException(messagePrefix + " has a " + objectName + " of the wrong type.", "Use a " + objectName + " with a type compatible with " + type);
				}
			}						
		}
	}

	protected static boolean isConsistent(int type, Class<?> objectClass, boolean isPrimitive) {
		Class<?> typeClass = null;
		// isAssignableFrom accepts subclasses, so object content takes any reference class but no
		// primitive class; an unknown content code leaves typeClass null and yields false.
		switch (getContentType(type)) {
		case CONTENT_BOOLEAN : typeClass = isPrimitive ? boolean.class : Boolean.class; break;
		case CONTENT_INT : typeClass = isPrimitive ? int.class : Integer.class; break;
		case CONTENT_LONG : typeClass = isPrimitive ? long.class : Long.class; break;
		case CONTENT_FLOAT : typeClass = isPrimitive ? float.class : Float.class; break;
		case CONTENT_DOUBLE : typeClass = isPrimitive ? double.class : Double.class; break;
		case CONTENT_OBJECT : typeClass = Object.class; break;
		case CONTENT_STRING : typeClass = String.class; break;
		}
		return (typeClass != null) && typeClass.isAssignableFrom(objectClass);
	}
	
	public static TypeInformation.TypeBuilder builder() {
		return TypeInformation.builder();
	}
	
	public static class TypeInformation {
		/**
		 * Holds the six createType arguments; TypeBuilder.build fills it.
		 */
		private final int contentType;
		private boolean dictionary;
		private boolean nullable;
		private boolean canBeEmptyString;
		private boolean array;
		private boolean primitive;
		
		/**
		 * Every default is false, so an unset builder flag means not dictionary, not nullable, no
		 * empty strings, not array, not primitive.
		 */
		private static boolean defaultDictionary() {
			return false;
		}
		private static boolean defaultNullable() {
			return false;
		}
		private static boolean defaultCanBeEmptyString() {
			return false;
		}
		private static boolean defaultArray() {
			return false;
		}
		private static boolean defaultPrimitive() {
			return false;
		}
		
		TypeInformation(int contentType, boolean dictionary, boolean nullable, boolean canBeEmptyString,
				boolean array, boolean primitive) {
			this.contentType = contentType;
			this.dictionary = dictionary;
			this.nullable = nullable;
			this.canBeEmptyString = canBeEmptyString;
			this.array = array;
			this.primitive = primitive;
		}
        public static TypeBuilder builder() {
            return new TypeBuilder();
        }
        public static class TypeBuilder {
            /**
             * contentType has no set marker; if never set it stays 0, which is CONTENT_BOOLEAN.
             */
            private int contentType;
            /**
             * Each flag keeps a value and a set marker so build can tell an explicit false from an
             * unset one; with all defaults false, both give the same result.
             */
            private boolean dictionary$set;
            private boolean dictionary$value;
            private boolean nullable$set;
            private boolean nullable$value;
            private boolean canBeEmptyString$set;
            private boolean canBeEmptyString$value;
            private boolean array$set;
            private boolean array$value;
            private boolean primitive$set;
            private boolean primitive$value;

            public int createType() {
            	// Goes through build, so defaults apply, then through Types.createType; e.g.
            	// contentType(CONTENT_LONG).primitive(true) yields 0x4240, the same as TYPE_LONG.
            	TypeInformation typeInfo = build();
            	return Types.createType(typeInfo.contentType, typeInfo.dictionary, typeInfo.nullable, typeInfo.canBeEmptyString, typeInfo.array, typeInfo.primitive);
            }
            
            TypeBuilder() {}

            public TypeBuilder contentType(int contentType) {
                this.contentType = contentType;
                return this;
            }

            public TypeBuilder dictionary(boolean dictionary) {
                this.dictionary$value = dictionary;
                this.dictionary$set = true;
                return this;
            }

            public TypeBuilder nullable(boolean nullable) {
                this.nullable$value = nullable;
                this.nullable$set = true;
                return this;
            }

            public TypeBuilder canBeEmptyString(boolean canBeEmptyString) {
                this.canBeEmptyString$value = canBeEmptyString;
                this.canBeEmptyString$set = true;
                return this;
            }

            public TypeBuilder array(boolean array) {
                this.array$value = array;
                this.array$set = true;
                return this;
            }

            public TypeBuilder primitive(boolean primitive) {
                this.primitive$value = primitive;
                this.primitive$set = true;
                return this;
            }

            public TypeInformation build() {
                boolean dictionary$value = this.dictionary$value;
                if (!this.dictionary$set) {
                	dictionary$value = TypeInformation.defaultDictionary();
                }
                boolean nullable$value = this.nullable$value;
                if (!this.nullable$set) {
                	nullable$value = TypeInformation.defaultNullable();
                }
                boolean canBeEmptyString$value = this.canBeEmptyString$value;
                if (!this.canBeEmptyString$set) {
                	canBeEmptyString$value = TypeInformation.defaultCanBeEmptyString();
                }
                boolean array$value = this.array$value;
                if (!this.array$set) {
                	array$value = TypeInformation.defaultArray();
                }
                boolean primitive$value = this.primitive$value;
                if (!this.primitive$set) {
                	primitive$value = TypeInformation.defaultPrimitive();
                }
                // The content code is passed on unchecked; a primitive flag on object or string
                // content fails only later, in addPhysicalType.
                return new TypeInformation(contentType, dictionary$value, nullable$value, canBeEmptyString$value, array$value, primitive$value);
            }

            @Override
            public String toString() {
                // Prints only the values, not the set markers, so an unset flag shows as false.
                return "Types.TypeInformation.TypeBuilder(contentType=" + this.contentType + ", dictionary$value=" + this.dictionary$value + ", nullable$value=" + this.nullable$value + ", canBeEmptyString$value=" + this.canBeEmptyString$value + ", array$value=" + this.array$value + ", primitive$value=" + this.primitive$value + ")";
            }
        }
	}
}
