/*
 * Names the Mongo type of a document value and the DisplayDataType its result column is shown
 * with. recognizeValue first tests the plain Java classes a decoded Document holds, then maps a
 * BsonValue by its BsonType tag one to one. Anything it cannot place is treated as OBJECT, so it
 * displays as JSON.
 */
package com.mellanix.baize.plugins.mongo.entity;

import com.mellanix.baize.core.config4ui.DisplayDataType;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

public enum MongoBsonType {

    DOUBLE("double", DisplayDataType.number),
    STRING("string", DisplayDataType.text),
    OBJECT("object", DisplayDataType.json),
    ARRAY("array", DisplayDataType.jsonArray),
    BINARY("binary", DisplayDataType.binary),
    UNDEFINED("undefined", DisplayDataType.text),
    OID("objectId", DisplayDataType.text),
    /**
     * Only the numeric types use the number display; booleans, ids, dates and the rest are shown
     * as text.
     */
    BOOLEAN("boolean", DisplayDataType.text),
    DATE_TIME("datetime", DisplayDataType.text),
    NULL("null", DisplayDataType.text),
    REGULAR_EXPRESSION("regularExpression", DisplayDataType.text),
    JAVASCRIPT("javaScript", DisplayDataType.text),
    SYMBOL("symbol", DisplayDataType.text),
    JAVASCRIPT_WITH_SCOPE("javaScriptWithScope", DisplayDataType.text),
    INT32("int32", DisplayDataType.number),
    /**
     * @see org.bson.BsonTimestamp
     */
    TIMESTAMP("timestamp", DisplayDataType.text),
    INT64("int64", DisplayDataType.number),
    DECIMAL128("decimal128", DisplayDataType.number),
    MIN_KEY("minKey", DisplayDataType.text),
    MAX_KEY("maxKey", DisplayDataType.text);

    /**
     * Type name written into ResultColumn as the column type.
     */
    private final String name;

    private final DisplayDataType displayDataType;

    MongoBsonType(String name, DisplayDataType displayDataType) {
        this.name = name;
        this.displayDataType = displayDataType;
    }

    public String getName() {
        return name;
    }

    public DisplayDataType getDisplayDataType() {
        return displayDataType;
    }

    /**
     * 识别值的类型
     */
    public static MongoBsonType recognizeValue(Object object) {
        // A null value, e.g. a field stored as null, is typed NULL and shown as text.
        if (object == null) {
            return NULL;
        }
        if (object instanceof String) {
            return STRING;
        }
        if (object instanceof Double) {
            return DOUBLE;
        }
        // Short, Byte, BigDecimal and other Number classes match none of these tests and fall
        // through to OBJECT at the end.
        if (object instanceof Integer) {
            return INT32;
        }
        if (object instanceof Long) {
            return INT64;
        }
        // Float has no BSON type of its own and is grouped with Double.
        if (object instanceof Float) {
            return DOUBLE;
        }
        if (object instanceof ObjectId) {
            return OID;
        }
        if (object instanceof Map) {
            return OBJECT;
        }
        // Collection covers List and Set, so any such value is typed ARRAY.
        if (object instanceof Collection) {
            return ARRAY;
        }
        if (object instanceof byte[]) {
            return BINARY;
        }
        if (object instanceof Boolean) {
            return BOOLEAN;
        }
        // Also matches Date subclasses such as java.sql.Timestamp.
        if (object instanceof Date) {
            return DATE_TIME;
        }
        // Reached only by values that are none of the Java classes above; the BsonType tag selects
        // the constant of the same meaning.
        if (object instanceof BsonValue) {
            BsonValue bv = (BsonValue) object;

            BsonType bsonType = bv.getBsonType();

            switch (bsonType) {
                case DOUBLE:
                    return DOUBLE;
                case STRING:
                    return STRING;
                case DOCUMENT:
                    return OBJECT;
                case ARRAY:
                    return ARRAY;
                case BINARY:
                    return BINARY;
                case UNDEFINED:
                    return UNDEFINED;
                case OBJECT_ID:
                    return OID;
                case BOOLEAN:
                    return BOOLEAN;
                case DATE_TIME:
                    return DATE_TIME;
                case NULL:
                    return NULL;
                case REGULAR_EXPRESSION:
                    return REGULAR_EXPRESSION;
                case JAVASCRIPT:
                    return JAVASCRIPT;
                case SYMBOL:
                    return SYMBOL;
                case JAVASCRIPT_WITH_SCOPE:
                    return JAVASCRIPT_WITH_SCOPE;
                case INT32:
                    return INT32;
                case TIMESTAMP:
                    return TIMESTAMP;
                case INT64:
                    return INT64;
                case DECIMAL128:
                    return DECIMAL128;
                case MIN_KEY:
                    return MIN_KEY;
                case MAX_KEY:
                    return MAX_KEY;
                // Covers BsonType values with no constant here, e.g. DB_POINTER or
                // END_OF_DOCUMENT.
                default:
                    return OBJECT;
            }

        }

        // Any other class, e.g. a Decimal128 that is not a BsonValue, ends here as OBJECT with
        // JSON display.
        return OBJECT;
    }
}
