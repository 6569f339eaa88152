/*
 * Builds toString text in a StringBuffer in a configurable format. appendStart writes the class
 * name, identity hash and content opening, append writes each field, and appendEnd strips one
 * trailing field separator and closes. Subclasses set the format through protected setters in
 * their constructors. A per-thread WeakHashMap registry tracks objects being printed, so a value
 * equal to one still in progress prints as an identity string instead of recursing. Four public
 * style instances and a current style are created when the class loads.
 */
package com.weldarix.osa.prm.utils;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ToStringStyle implements Serializable
{
    public static final ToStringStyle DEFAULT_STYLE = new DefaultStyle();
    public static final ToStringStyle SIMPLE_STYLE = new SimpleToStringStyle();
    public static final ToStringStyle NO_IDENTITY_STYLE = new UtilityDefaults();
    public static final ToStringStyle SHORT_CLASS_STYLE = new ShortClassNameToStringStyle();
    private static ToStringStyle currentStyle = new SimpleToStringStyle();
    /**
     * Holds a WeakHashMap per thread that serves as a set of values currently being printed. It is
     * null whenever nothing is registered.
     */
    private static final ThreadLocal registry = new ThreadLocal();
    private boolean useFieldNames;
    private boolean useClassName;
    private boolean useShortClassName;
    private boolean useIdentityHash;
    private String contentStart;
    private String contentEnd;
    private String fieldNameValueSeparator;
    /**
     * When set, appendStart writes a field separator right after the content opening. If no fields
     * follow, appendEnd strips it again.
     */
    private boolean useFieldSeparatorAtEnd;
    /**
     * While false, appendEnd removes one trailing field separator.
     */
    private boolean keepTrailingSeparator;
    private String fieldSeparator;
    private String arrayStart;
    private String arraySeparator;
    /**
     * Detail flag passed down for the elements of object arrays and of arrays given to
     * appendArrayDetail.
     */
    private boolean arrayContentDetail;
    private String arrayEnd;
    /**
     * Detail flag that append uses for top-level values. When false, collections, maps and arrays
     * print only their size, and other objects print only their short class name.
     */
    private boolean fullDetail;
    private String nullText;
    private String sizeStartText;
    private String sizeEndText;
    private String summaryStart;
    private String summaryEnd;

    /**
     * With these defaults, an object of class pkg.Foo with a=1 and b=null prints as pkg.Foo@<hex
     * hash>[a=1,b=<null>]. appendStart writes the name, '@', the hash and '['. append writes
     * "a=1," and "b=<null>,". appendEnd removes the last ',' and adds ']'.
     */
    protected ToStringStyle() {
        this.useClassName = true;
        this.useShortClassName = false;
        this.useIdentityHash = true;
        this.contentStart = "[";
        this.contentEnd = "]";
        this.fieldNameValueSeparator = "=";
        this.useFieldSeparatorAtEnd = false;
        this.keepTrailingSeparator = false;
        this.fieldSeparator = ",";
        this.arrayStart = "{";
        this.arraySeparator = ",";
        this.arrayContentDetail = true;
        this.arrayEnd = "}";
        this.fullDetail = true;
        this.nullText = "<null>";
        this.sizeStartText = "<size=";
        this.sizeEndText = ">";
        this.summaryStart = "<";
        this.summaryEnd = ">";
        this.useFieldNames = true;
    }

    protected final void setContentEnd(final String contentEnd) {
        // Null becomes the empty string so that later appends never write the text "null".
        this.contentEnd = ((contentEnd == null) ? "" : contentEnd);
    }

    protected final void setUseShortClassName() {
        this.useShortClassName = true;
    }

    protected final void setFieldSeparatorAtEnd() {
        this.useFieldSeparatorAtEnd = true;
    }

    public final void appendStart(final StringBuffer buffer, final Object object) {
        if (object != null) {
            // Registering the object marks it as being printed, so a field that refers back to it
            // prints an identity string instead of recursing, and appendEnd unregisters it. With
            // class name and hash both off, as in SimpleToStringStyle, the object is not
            // registered.
            if (this.useClassName && object != null) {
                register(object);
                if (this.useShortClassName) {
                    buffer.append(ClassUtils.getShortClassName(object.getClass()));
                }
                else {
                    buffer.append(object.getClass().getName());
                }
            }
            if (this.useIdentityHash && object != null) {
                register(object);
                buffer.append('@');
                buffer.append(Integer.toHexString(System.identityHashCode(object)));
            }
            buffer.append(this.contentStart);
            if (this.useFieldSeparatorAtEnd) {
                appendFieldSeparator(buffer);
            }
        }
    }

    public final void appendEnd(final StringBuffer buffer, final Object object) {
        // Compares the separator backwards against the end of the buffer and cuts it off on a
        // match. For example, "X[a=1," with "," becomes "X[a=1" before ']' is added. An empty
        // separator skips the check.
        if (!this.keepTrailingSeparator) {
            // remove a field separator left at the end of the buffer
            final int length = buffer.length();
            final int separatorLength = this.fieldSeparator.length();
            if (length > 0 && separatorLength > 0 && length >= separatorLength) {
                boolean match = true;
                for (int i = 0; i < separatorLength; ++i) {
                    if (buffer.charAt(length - 1 - i) != this.fieldSeparator.charAt(separatorLength - 1 - i)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    buffer.setLength(length - separatorLength);
                }
            }
        }
        buffer.append(this.contentEnd);
        // Removes the registration made by appendStart. A null object removes nothing.
        unregister(object);
    }

    private void appendFieldSeparator(final StringBuffer buffer) {
        buffer.append(fieldSeparator);
    }

    /**
     * Field names are written only when enabled and non-null. A null value prints nullText. The
     * separator always follows the value, relying on appendEnd to drop the final one.
     */
    public final void append(final StringBuffer buffer, final String fieldName, final Object value) {
        if (this.useFieldNames && fieldName != null) {
            buffer.append(fieldName);
            buffer.append(fieldNameValueSeparator);
        }
        if (value == null) {
            appendNullText(buffer);
        }
        else {
            appendInternal(buffer, fieldName, value, fullDetail);
        }
        appendFieldSeparator(buffer);
    }

    private void appendInternal(final StringBuffer buffer, final String fieldName, final Object value, final boolean detail) {
        final Map map = getRegistry();
        boolean registered = false;
        // WeakHashMap compares keys with equals, so a value equal to a registered object counts as
        // registered even if it is a different instance.
        if (map != null && map.containsKey(value)) {
            registered = true;
        }
        // Numbers, Booleans and Characters are printed normally even when registered. For these,
        // register adds nothing new and the finally's unregister deletes the earlier registration,
        // because the map holds one entry per key.
        if (registered && !(value instanceof Number) && !(value instanceof Boolean) && !(value instanceof Character)) {
            // ObjectUtils.identityToString appends the class name, '@' and the hex identity hash
            // instead of the value's content.
            ObjectUtils.identityToString(buffer, value);
        }
        else {
            // The value is registered before any content is written, so nested references to it
            // inside object arrays are caught. The finally removes it even when an exception
            // escapes.
            register(value);
            try {
                if (value instanceof Collection) {
                    if (detail) {
                        // Collections and maps are appended through their own toString, so their
                        // elements bypass this style's formatting and the registry.
                        buffer.append((Collection)value);
                    }
                    else {
                        this.appendSummarySize(buffer, ((Collection)value).size());
                    }
                }
                else if (value instanceof Map) {
                    if (detail) {
                        buffer.append((Map)value);
                    }
                    else {
                        this.appendSummarySize(buffer, ((Map)value).size());
                    }
                }
                else if (value instanceof long[]) {
                    if (detail) {
                        final long[] array = (long[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((long[])value).length);
                    }
                }
                else if (value instanceof int[]) {
                    if (detail) {
                        final int[] array = (int[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((int[])value).length);
                    }
                }
                else if (value instanceof short[]) {
                    if (detail) {
                        final short[] array = (short[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((short[])value).length);
                    }
                }
                else if (value instanceof byte[]) {
                    if (detail) {
                        final byte[] array = (byte[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((byte[])value).length);
                    }
                }
                else if (value instanceof char[]) {
                    // Chars are appended as characters, not numbers, so {'h','i'} prints {h,i}.
                    if (detail) {
                        final char[] array = (char[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((char[])value).length);
                    }
                }
                else if (value instanceof double[]) {
                    if (detail) {
                        final double[] array = (double[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((double[])value).length);
                    }
                }
                else if (value instanceof float[]) {
                    if (detail) {
                        final float[] array = (float[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((float[])value).length);
                    }
                }
                else if (value instanceof boolean[]) {
                    if (detail) {
                        final boolean[] array = (boolean[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            buffer.append(array[i]);
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((boolean[])value).length);
                    }
                }
                else if (value.getClass().isArray()) {
                    if (detail) {
                        final Object[] array = (Object[])value;
                        buffer.append(this.arrayStart);
                        for (int i = 0; i < array.length; ++i) {
                            final Object item = array[i];
                            if (i > 0) {
                                buffer.append(this.arraySeparator);
                            }
                            if (item == null) {
                                this.appendNullText(buffer);
                            }
                            else {
                                this.appendInternal(buffer, fieldName, item, this.arrayContentDetail);
                            }
                        }
                        buffer.append(this.arrayEnd);
                    }
                    else {
                        this.appendSummarySize(buffer, ((Object[])value).length);
                    }
                }
                else if (detail) {
                    buffer.append(value);
                }
                else {
                    buffer.append(this.summaryStart);
                    buffer.append(ClassUtils.getShortClassName(value.getClass()));
                    buffer.append(this.summaryEnd);
                }
            }
            finally {
                unregister(value);
            }
        }
    }

    /**
     * Creates the thread's map on the first registration. The value is stored as a key with a null
     * mapping, so the map acts as a set.
     */
    private static void register(final Object value) {
        if (value == null) {
            return;
        }
        Map<Object, Object> map = (Map<Object, Object>)getRegistry();
        if (map == null) {
            map = new WeakHashMap<Object, Object>();
            registry.set(map);
        }
        map.put(value, null);
    }

    /**
     * Once the last entry is removed, the ThreadLocal is reset to null so the thread keeps no
     * empty map.
     */
    private static void unregister(final Object value) {
        if (value == null) {
            return;
        }
        final Map map = getRegistry();
        if (map != null) {
            map.remove(value);
            if (map.isEmpty()) {
                registry.set(null);
            }
        }
    }

    /**
     * Returns null when nothing is registered on this thread, and each caller checks for that.
     */
    private static Map getRegistry() {
        return (Map)registry.get();
    }

    /**
     * Uses java.lang.reflect.Array, so it accepts primitive and object arrays alike but needs an
     * array argument. Elements arrive boxed, so with arrayContentDetail false, int[]{1,2} prints
     * {<Integer>,<Integer>}.
     */
    protected final void appendArrayDetail(final StringBuffer buffer, final Object array) {
        buffer.append(this.arrayStart);
        for (int length = Array.getLength(array), i = 0; i < length; ++i) {
            final Object value = Array.get(array, i);
            if (i > 0) {
                buffer.append(this.arraySeparator);
            }
            if (value == null) {
                this.appendNullText(buffer);
            }
            else {
                this.appendInternal(buffer, null, value, this.arrayContentDetail);
            }
        }
        buffer.append(this.arrayEnd);
    }

    private void appendNullText(final StringBuffer buffer) {
        buffer.append(this.nullText);
    }

    /**
     * Writes a size summary, for example "<size=3>" for a three-element collection.
     */
    private void appendSummarySize(final StringBuffer buffer, final int size) {
        buffer.append(this.sizeStartText);
        buffer.append(size);
        buffer.append(this.sizeEndText);
    }

    protected final void disableFieldNames() {
        this.useFieldNames = false;
    }

    protected final void disableClassName() {
        this.useClassName = false;
    }

    protected final void disableIdentityHash() {
        this.useIdentityHash = false;
    }

    protected final void setContentStart(final String contentStart) {
        this.contentStart = ((contentStart == null) ? "" : contentStart);
    }

    protected final void setFieldSeparator(final String fieldSeparator) {
        // Null becomes the empty separator, and with it appendEnd's stripping step is skipped.
        this.fieldSeparator = ((fieldSeparator == null) ? "" : fieldSeparator);
    }

    protected final String getNullText() {
        return this.nullText;
    }
}
