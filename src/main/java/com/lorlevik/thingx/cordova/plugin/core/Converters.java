/*
 * Converts loosely typed parameter values, such as those parsed from JSON, into the type of a
 * property's default value. convertToCorrectType is the entry point: it swaps a primitive target
 * class for its wrapper and passes through values already of the right type. Otherwise it looks up
 * the enum constant registered for the target class and calls its convert, which hands off to one
 * of the static convertTo helpers. Each helper accepts a few source shapes (numbers, strings,
 * booleans, JSON arrays or objects), falls back to the default on null or empty input and throws
 * IllegalValueException for anything else. Color parses rgba(...) strings or numeric arrays into
 * four float channels.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides constants and methods to convert values to the data types expected based on the values
 * of the default properties.
 */
@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
enum Converters {
    STRING {
        @Override
        Class<?> getTargetClass() { return String.class; }

        @Override
        Object convert(final Object givenValue, final Object defaultValue) {
            // Never throws: any non-null value becomes its toString(), so Integer 42 becomes "42",
            // and only null yields the default.
            return Objects.toString(givenValue, (String) defaultValue);
        }
    },
    INTEGER {
        @Override
        Class<?> getTargetClass() { return Integer.class; }

        @Override
        Object convert(final Object givenValue, Object defaultValue)
                throws TGXAction.Param.IllegalValueException {
            // defaultValue must be an Integer or null here, or the cast fails with
            // ClassCastException; the other constants cast their defaults the same way.
            return Converters.convertToInteger(givenValue, (Integer) defaultValue);
        }
    },
    FLOAT {
        @Override
        Class<?> getTargetClass() { return Float.class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            return Converters.convertToFloat(givenValue, (Float) defaultValue);
        }
    },
    BOOLEAN {
        @Override
        Class<?> getTargetClass() { return Boolean.class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            return Converters.convertToBoolean(givenValue, (Boolean) defaultValue);
        }
    },
    INT_ARRAY {
        @Override
        Class<?> getTargetClass() { return int[].class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            return Converters.convertToIntArray(givenValue, (int[]) defaultValue);
        }
    },
    FLOAT_ARRAY {
        @Override
        Class<?> getTargetClass() { return float[].class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            return Converters.convertToFloatArray(givenValue, (float[]) defaultValue);
        }
    },
    STRING_ARRAY {
        @Override
        Class<?> getTargetClass() { return String[].class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            return Converters.convertToStringArray(givenValue, (String[]) defaultValue);
        }
    },
    COLOR {
        @Override
        Class<?> getTargetClass() { return Color.class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            // Unlike the other converters, a value that is neither a String nor a JSONArray falls
            // back to the default instead of throwing.
            return Color.convertToColor(givenValue, (Color) defaultValue);
        }
    },
    JSON_OBJECT {
        @Override
        Class<?> getTargetClass() { return JSONObject.class; }

        @Override
        Object convert(Object givenValue, Object defaultValue) throws TGXAction.Param.IllegalValueException {
            return Converters.convertToJSONObject(givenValue, (JSONObject) defaultValue);
        }
    };

    /**
     * Tolerance used when comparing <code>float</code> values.
     */
    static final float FLOAT_EPSILON = 1e-05f;

    /*
            Default near and far clipping planes.
    */
    static final float DEFAULT_NEAR_CLIP_PLANE = (float) 1/100;
    static final float DEFAULT_FAR_CLIP_PLANE = 200.0f;

    static final int[] EMPTY_INT_ARRAY = new int[0];
    static final float[] EMPTY_FLOAT_ARRAY = new float[0];
    // These arrays are single shared instances; a converter that returns one as its default hands
    // out that same array object.
    static final float[] ZERO_FLOAT_ARRAY_3 = new float[]{0.f, 0.f, 0.f};
    static final float[] OPAQUE_BLACK_RGBA =
            new float[]{0f, 0f, 0f, 1f};
    // Boxed once, so float defaults and the boolean-to-float results reuse the same Float objects.
    static final Float floatZero = 0.0f;
    static final Float floatOne = 1.0f;
    // Keyed by each constant's target class and looked up by exact class, so a subclass of
    // JSONObject, for example, finds no converter.
    private static final Map<Class<?>, Converters> classToConverterMap;
    private static final Map<Class<?>, Class<?>> primitiveToWrapperClassMap;

    static {
        final Converters[] allConverters = Converters.values();
        // With capacity twice the constant count and load factor 0.5, the nine entries never
        // trigger a rehash: 18 rounds up to 32 buckets with a threshold of 16.
        classToConverterMap = new HashMap<>(2 * allConverters.length, 0.5f);
        for (final Converters converter : allConverters) {
            // Each constant has a distinct target class, so no entry overwrites another.
            classToConverterMap.put(converter.getTargetClass(), converter);
        }

        // Eight entries against 16 buckets and load factor 0.5 stay within the threshold of 8, so
        // no rehash occurs.
        primitiveToWrapperClassMap = new HashMap<>(16, 0.5f);
        primitiveToWrapperClassMap.put(boolean.class, Boolean.class);
        primitiveToWrapperClassMap.put(byte.class, Byte.class);
        primitiveToWrapperClassMap.put(short.class, Short.class);
        primitiveToWrapperClassMap.put(char.class, Character.class);
        primitiveToWrapperClassMap.put(int.class, Integer.class);
        primitiveToWrapperClassMap.put(long.class, Long.class);
        primitiveToWrapperClassMap.put(float.class, Float.class);
        primitiveToWrapperClassMap.put(double.class, Double.class);
    }

    /**
     * Attempts to make sure the given <code>objectToBeChanged</code> is of the same type as the given
     * <code>propertyDefault</code>. If <code>objectToBeChanged</code> is of the same type,
     * <code>objectToBeChanged</code> is returned unchanged. Otherwise, attempts to convert
     * <code>objectToBeChanged</code> to the type of <code>propertyDefault</code> and, if the
     * conversion is successful, converts and returns <code>objectToBeChanged</code>; otherwise
     * returns <code>propertyDefault</code>.
     *
     * @param objectToBeChanged The object whose data type may need to be converted.
     * @param propertyDefault The size, data type, and ultimate value should <code>objectToBeChanged</code>
     *                        not be convertable to the data type of <code>propertyDefault</code>.
     * @param targetClass The class that <code>objectToBeChanged</code> needs to be converted to.
     * @return <code>propertyDefault</code> or a value of the same data type and equivalent value
     *         as <code>objectToBeChanged</code>
     * @throws TGXAction.Param.IllegalValueException Thrown when <code>objectToBeChanged</code> cannot be converted
     *                                              to the type of <code>propertyDefault</code>
     */
    static Object convertToCorrectType(final Object objectToBeChanged,
                                       final Object propertyDefault, Class<?> targetClass)
            throws TGXAction.Param.IllegalValueException {
        //noinspection SimplifiableIfStatement
        if ((objectToBeChanged == null) || (objectToBeChanged == JSONObject.NULL))
            return propertyDefault;
        // Converters are registered under wrapper and array classes only, so float.class must
        // become Float.class before the lookup.
        if (targetClass.isPrimitive()) {
            targetClass = primitiveToWrapperClassMap.get(targetClass);
        }
        // && binds tighter than ||, so the value passes through when its class matches exactly, or
        // when the target is Float or Integer and the value is any Number; a Double 2.5 with an
        // Integer target comes back as the Double 2.5, not truncated.
        if ((objectToBeChanged.getClass() == targetClass)
                || ((targetClass == Float.class) || (targetClass == Integer.class))
                && (objectToBeChanged instanceof Number)) {
            return objectToBeChanged;
        }
        // When no converter matches, the given value is dropped and the default is returned.
        final Converters converter = Converters.getConverter(targetClass);
        return (converter != null) ? converter.convert(objectToBeChanged, propertyDefault)
                : propertyDefault;
    }

    private static Converters getConverter(final Class<?> targetClass) {
        return classToConverterMap.get(targetClass);
    }

    /**
     * Converts the given <code>valueToBeConverted</code> to an integer <code>Number</code>. A
     * <code>Number</code> is returned unchanged. A <code>String</code> is parsed as an integer
     * <code>String</code> representation, or as <code>"true"</code>/<code>"false"</code>. A
     * <code>Boolean</code> is converted such that the value <code>true</code> is always converted to
     * <code>1</code> and the value <code>false</code> is always converted to <code>0</code>.
     *
     * @param valueToBeConverted The object value to be converted to an <code>int</code>
     * @param defaultValue Returned for a <code>null</code> or empty value
     * @return The converted <code>valueToBeConverted</code> or <code>defaultValue</code>
     * @throws TGXAction.Param.IllegalValueException Thrown if the given <code>valueToBeConverted</code> cannot be converted
     * into an <code>int</code>
     */
    static Number convertToInteger(final Object valueToBeConverted, final Integer defaultValue)
            throws TGXAction.Param.IllegalValueException {
        Number result;
        if (valueToBeConverted == null) {
            result = defaultValue;
        } else if (valueToBeConverted instanceof Number) {
            // Any Number passes through unchanged, so a Double 3.7 stays 3.7 rather than becoming
            // 3.
            result = (Number) valueToBeConverted;
        } else if (valueToBeConverted instanceof String) {
            final String value = (String) valueToBeConverted;
            if (value.isEmpty()) {
                result = defaultValue;
            } else {
                try {
                    // Integer.valueOf rejects "3.0" and " 3"; such strings go on to the true/false
                    // check and then throw.
                    result = Integer.valueOf(value);
                } catch (final NumberFormatException exception) {
                    result = Converters.handleSpecialStringToIntConversions(value);
                }
            }
        } else if (valueToBeConverted instanceof Boolean) {
            result = Boolean.TRUE.equals(valueToBeConverted) ? 1 : 0;
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }
        return result;
    }

    // Mirrors convertToInteger but parses with Float.valueOf, so "1.5" gives 1.5f. A "true" or
    // "false" string comes back as Integer 1 or 0 from the shared helper, while a Boolean gives
    // the shared floatOne or floatZero.
    static Number convertToFloat(final Object valueToBeConverted, final Float defaultValue)
            throws TGXAction.Param.IllegalValueException {
        Number result;
        if (valueToBeConverted == null) {
            result = defaultValue;
        } else if (valueToBeConverted instanceof Number) {
            result = (Number) valueToBeConverted;
        } else if (valueToBeConverted instanceof String) {
            final String value = (String) valueToBeConverted;
            if (value.isEmpty()) {
                result = defaultValue;
            } else {
                try {
                    // Float.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", and
                    // these are returned as parsed.
                    result = Float.valueOf(value);
                } catch (final NumberFormatException exception) {
                    result = Converters.handleSpecialStringToIntConversions(value);
                }
            }
        } else if (valueToBeConverted instanceof Boolean) {
            result = Boolean.TRUE.equals(valueToBeConverted) ? floatOne : floatZero;
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }
        return result;
    }

    // Reached only after numeric parsing fails; the match ignores case, so "TRUE" gives 1 and
    // "False" gives 0, and any other text throws.
    private static int handleSpecialStringToIntConversions(final String string)
            throws TGXAction.Param.IllegalValueException {
        int result;
        if ((string == null) || "false".equalsIgnoreCase(string)) {
            result = 0;
        } else if ("true".equalsIgnoreCase(string)) {
            result = 1;
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }
        return result;
    }

    /**
     * Converts the given <code>valueToBeConverted</code> to a <code>Boolean</code>. A
     * <code>Boolean</code> is returned unchanged. A <code>String</code> is parsed as a boolean
     * <code>String</code> representation. A <code>Number</code> is converted to <code>true</code>
     * if it is non-zero and to <code>false</code> otherwise.
     *
     * @param valueToBeConverted The object value to be converted to a <code>Boolean</code>
     * @param defaultValue Returned for a <code>null</code> value
     * @return The converted <code>valueToBeConverted</code> or <code>defaultValue</code>
     * @throws TGXAction.Param.IllegalValueException Thrown if the given <code>valueToBeConverted</code> cannot be converted
     * into a <code>Boolean</code>
     */
    static Boolean convertToBoolean(final Object valueToBeConverted, final Boolean defaultValue)
            throws TGXAction.Param.IllegalValueException {
        final Boolean result;

        if (valueToBeConverted == null) {
            result = defaultValue;
        } else if (valueToBeConverted instanceof Boolean) {
            result = (Boolean) valueToBeConverted;
        } else if (valueToBeConverted instanceof String) {
            // Boolean.valueOf is true only for a case-insensitive "true"; every other string,
            // including "1", "yes" and the empty string, gives false rather than throwing or
            // falling back to the default.
            result = Boolean.valueOf((String) valueToBeConverted);
        } else if (valueToBeConverted instanceof Number) {
            // Compared as a double, so 0.5 gives true and -0.0 gives false.
            result = ((Number) valueToBeConverted).doubleValue() != 0.0;
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }

        return result;
    }

    // Only null gets the default; an int[] is returned as the same array, and each JSON element is
    // converted with 0 as its own default, so [1, "2", true] gives {1, 2, 1}.
    static int[] convertToIntArray(final Object propertyValue, final int[] originalDefaultValue)
            throws TGXAction.Param.IllegalValueException {
        final int[] result;

        if (propertyValue == null) {
            result = originalDefaultValue;
        } else if (propertyValue instanceof int[]) {
            result = (int[]) propertyValue;
        } else if (propertyValue instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray) propertyValue;
            final int numValues = jsonArray.length();
            result = new int[numValues];
            for (int i = 0; i < numValues; ++i) {
                // intValue truncates, so an element 2.9 becomes 2; one element that cannot be
                // converted, such as "x" or a nested array, makes the whole call throw.
                result[i] = Converters.convertToInteger(jsonArray.opt(i), 0).intValue();
            }
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }

        return result;
    }

    static float[] convertToFloatArray(final Object propertyValue,
                                       final float[] originalDefaultValue)
            throws TGXAction.Param.IllegalValueException {
        final float[] result;

        if (propertyValue == null) {
            result = originalDefaultValue;
        } else if (propertyValue instanceof float[]) {
            result = (float[]) propertyValue;
        } else if (propertyValue instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray) propertyValue;
            final int numValues = jsonArray.length();
            result = new float[numValues];
            for (int i = 0; i < numValues; ++i) {
                // Each element goes through convertToFloat with zero as its default, so [1, "0.5",
                // false] gives {1.0, 0.5, 0.0}.
                result[i] = Converters.convertToFloat(jsonArray.opt(i), Converters.floatZero)
                        .floatValue();
            }
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }

        return result;
    }

    static String[] convertToStringArray(final Object propertyValue,
                                         final String[] originalDefaultValue)
            throws TGXAction.Param.IllegalValueException {
        final String[] result;

        if (propertyValue == null) {
            result = originalDefaultValue;
        } else if (propertyValue instanceof String[]) {
            result = (String[]) propertyValue;
        } else if (propertyValue instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray) propertyValue;
            final int numValues = jsonArray.length();
            result = new String[numValues];
            for (int i = 0; i < numValues; ++i) {
                // Elements of any type become their toString(), so [1, true] gives {"1", "true"};
                // nothing in this branch throws.
                result[i] = Objects.toString(jsonArray.opt(i), null);
            }
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }

        return result;
    }

    static JSONObject convertToJSONObject(final Object propertyValue,
                                          final JSONObject originalDefaultValue)
            throws TGXAction.Param.IllegalValueException {
        final JSONObject result;

        if (propertyValue == null) {
            result = originalDefaultValue;
        } else if (propertyValue instanceof JSONObject) {
            result = (JSONObject) propertyValue;
        } else if (propertyValue instanceof String) {
            final String jsonString = (String) propertyValue;
            if (jsonString.isEmpty()) {
                result = originalDefaultValue;
            } else {
                try {
                    result = new JSONObject(jsonString);
                } catch (final JSONException exception) {
                    throw new TGXAction.Param.IllegalValueException(exception);
                }
            }
        } else {
            throw new TGXAction.Param.IllegalValueException();
        }

        return result;
    }

    // The class under which this constant is registered in the lookup map.
    abstract Class<?> getTargetClass();

    // Called by convertToCorrectType with a non-null value not already of the target class;
    // defaultValue must be an instance of the target class or null.
    abstract Object convert(Object valueToBeConverted, Object defaultValue)
            throws TGXAction.Param.IllegalValueException;

    // Holds red, green, blue and alpha as floats and starts as opaque black, so any channel a
    // constructor leaves unset keeps that value.
    static final class Color {
        final static Color BLACK = new Color();
        /**
         * Accepts text like "rgba(255, 128, 0, 0.5);" with free whitespace and an optional
         * trailing semicolon; each colour channel is one to three digits, and alpha is any
         * non-space run that is checked when parsed.
         */
        private final static Pattern RGBA_PATTERN =
                Pattern.compile("\\s*rgba\\s*\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\S+)\\s*\\)\\s*(?:;\\s*)?");
        /**
         * Cloned so each Color owns its array and nothing is ever written into the shared
         * constant.
         */
        final float[] rgba = Converters.OPAQUE_BLACK_RGBA.clone();

        private Color() {
        }

        private Color(final String rgbaString) throws TGXAction.Param.IllegalValueException {
            final Matcher matcher = Color.RGBA_PATTERN.matcher(rgbaString);
            if (!matcher.matches())
                throw new TGXAction.Param.IllegalValueException();
            try {
                for (int i = 0; i < 3; ++i) {
                    final int color = Integer.parseInt(matcher.group(i + 1));
                    // Values of 255 and above map to 1 (the pattern allows up to 999); smaller
                    // ones scale, so 128 gives 128/255, about 0.502.
                    this.rgba[i] = (color < 0xff) ? ((float) color / 0xff) : 1f;
                }
                final float alpha = Float.parseFloat(matcher.group(4));
                // Float.parseFloat accepts "NaN" and "Infinity", so they are rejected here before
                // clamping.
                if (Float.isNaN(alpha) || Float.isInfinite(alpha))
                    throw new TGXAction.Param.IllegalValueException();
                // Clamped into 0 to 1, so 1.5 gives 1 and -2 gives 0.
                this.rgba[3] = (alpha < 0f) ? 0f : ((alpha > 1f) ? 1f : alpha);
            } catch (final NumberFormatException exception) {
                throw new TGXAction.Param.IllegalValueException(exception);
            }
        }

        private Color(final float[] rgba) {
            // Copies at most four values, and a shorter array leaves the later channels at opaque
            // black, so {1, 0.5} yields {1, 0.5, 0, 1}; values are copied without clamping.
            System.arraycopy(rgba, 0, this.rgba, 0, Math.min(rgba.length, this.rgba.length));
        }

        static Color convertToColor(final Object propertyValue, final Color originalDefaultValue)
                throws TGXAction.Param.IllegalValueException {
            final Color result;

            // null and any type other than String or JSONArray fall through to the default without
            // throwing.
            if (propertyValue instanceof String) {
                final String rgbaString = (String) propertyValue;
                result = (rgbaString.length() <= 0) ? originalDefaultValue : new Color(rgbaString);
            } else if (propertyValue instanceof JSONArray) {
                final JSONArray jsonArray = (JSONArray) propertyValue;
                if (jsonArray.length() <= 0) {
                    result = originalDefaultValue;
                } else {
                    // The array is non-empty here, so the result comes from its elements; an
                    // element that cannot be converted makes the call throw.
                    result = new Color(Converters.convertToFloatArray(jsonArray,
                            Converters.OPAQUE_BLACK_RGBA));
                }
            } else {
                result = originalDefaultValue;
            }

            return result;
        }

        @Override
        public String toString() {
            // Prints the colour channels back on the 0–255 scale as floats, followed by the raw
            // array, e.g. "rgba(255.0, 0.0, 0.0, 1.0); [1.0, 0.0, 0.0, 1.0]".
            return "rgba(" + (rgba[0] * 255) + ", " + (rgba[1] * 255) + ", " + (rgba[2] * 255)
                    + ", " + rgba[3] + "); " + Arrays.toString(rgba);
        } // toString()
    } // class Color
}
