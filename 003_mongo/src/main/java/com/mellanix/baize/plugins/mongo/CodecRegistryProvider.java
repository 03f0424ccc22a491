/*
 * Builds one shared codec registry: the driver's default codecs, then a provider that returns a
 * reflective decoder for each options class in the set. Decoding reads the whole options document,
 * creates the options object through its no-arg constructor, and for each key finds a public
 * setter by name and by parameter count. Each value is converted to the setter's first parameter
 * type before the call. The decoders only decode; encoding always throws.
 */
package com.mellanix.baize.plugins.mongo;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptionDefaults;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonReader;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

/**
 * The driver's default codecs plus decoders for the options classes a shell call receives. Each
 * key of an options document goes to the fluent setter of the same name; values may also be
 * strings, as the forms send them, and an empty string or null leaves the option unset.
 */
public final class CodecRegistryProvider {

    /**
     * Classes outside this set get null from the provider, so this registry adds no codec for
     * them.
     */
    private static final Set<Class<?>> OPTIONS = Set.of(CountOptions.class, IndexOptions.class,
            CreateIndexOptions.class, DropIndexOptions.class, FindOneAndReplaceOptions.class,
            FindOneAndUpdateOptions.class, InsertOneOptions.class, InsertManyOptions.class,
            UpdateOptions.class, CreateCollectionOptions.class);

    /**
     * Collection form (MongoDefinitionBuilder) and shell names that differ from the setter names; an
     * empty target ignores the key.
     */
    private static final Map<String, String> ALIASES = Map.of("indexStorageEngine", "indexOptionDefaults",
            "autoIndex", "", "size", "sizeInBytes", "max", "maxDocuments", "maxTimeMS", "maxTime",
            "expireAfterSeconds", "expireAfter", "returnNewDocument", "returnDocument");

    /**
     * Keys whose setter also takes the value's unit.
     */
    private static final Map<String, TimeUnit> UNITS = Map.of("maxTimeMS", TimeUnit.MILLISECONDS,
            "expireAfterSeconds", TimeUnit.SECONDS);

    /**
     * Built once in the static initializer; every caller of get shares this instance.
     */
    private static final CodecRegistry REGISTRY = CodecRegistries.fromRegistries(
            MongoClientSettings.getDefaultCodecRegistry(),
            CodecRegistries.fromProviders(new CodecProvider() {
                @Override
                public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
                    return OPTIONS.contains(clazz) ? new OptionsDecoder<>(clazz) : null;
                }
            }));

    private CodecRegistryProvider() {
    }

    public static CodecRegistry get() {
        return REGISTRY;
    }

    private record OptionsDecoder<T>(Class<T> type) implements Codec<T> {

        @Override
        public T decode(BsonReader reader, DecoderContext decoderContext) {
            BsonDocument document = new BsonDocumentCodec().decode(reader, decoderContext);
            try {
                // A missing or inaccessible constructor raises a ReflectiveOperationException,
                // which is rethrown as IllegalStateException.
                T options = type.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
                    // Aliases and units are both looked up by the original key: "maxTimeMS" calls
                    // maxTime with MILLISECONDS as a second argument, and "autoIndex" maps to ""
                    // and is skipped.
                    String name = ALIASES.getOrDefault(entry.getKey(), entry.getKey());
                    TimeUnit unit = UNITS.get(entry.getKey());
                    BsonValue value = entry.getValue();
                    // && binds tighter than ||, so only an empty string is skipped, and a string
                    // holding a space is passed on.
                    if (name.isEmpty() || value.isNull() || value.isString() && value.asString().getValue().isEmpty()) {
                        continue;
                    }
                    // An overload taking BsonValue (e.g. comment) is tried last.
                    Method setter = Arrays.stream(type.getMethods())
                            .filter(m -> m.getName().equals(name) && m.getParameterCount() == (unit == null ? 1 : 2))
                            .min(Comparator.comparing(m -> m.getParameterTypes()[0] == BsonValue.class))
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "unknown option " + entry.getKey() + " of " + type.getSimpleName()));
                    Object argument = convert(value, setter.getParameterTypes()[0]);
                    // An unknown key has already thrown IllegalArgumentException; the unit, when
                    // there is one, is the second argument.
                    setter.invoke(options, unit == null ? new Object[]{argument} : new Object[]{argument, unit});
                }
                return options;
            } catch (InvocationTargetException e) {
                // An error raised inside a setter, such as a rejected value, surfaces with that
                // setter's own message.
                throw new IllegalArgumentException(e.getCause().getMessage(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void encode(BsonWriter writer, T value, EncoderContext encoderContext) {
            throw new UnsupportedOperationException("options are only decoded");
        }

        @Override
        public Class<T> getEncoderClass() {
            return type;
        }
    }

    /**
     * The checks run in order, so an exact type match wins before the enum and number fallbacks.
     */
    private static Object convert(BsonValue value, Class<?> type) {
        String text = value.isString() ? value.asString().getValue() : null;
        if (type == BsonValue.class) {
            return value;
        }
        if (type == String.class) {
            // A non-string value is passed to a String setter in its BsonValue toString form.
            return text != null ? text : value.toString();
        }
        if (type == Bson.class) {
            return toDocument(value);
        }
        if (type == IndexOptionDefaults.class) {
            return new IndexOptionDefaults().storageEngine(toDocument(value));
        }
        if (type == Collation.class) {
            // The collation goes through a JSON round trip so that the common collation parser
            // handles it.
            return MongoUtils.parseCollation(JSONObject.parseObject(toDocument(value).toJson()));
        }
        if (type == List.class) {
            // A value that is not an array fails in asArray.
            return value.asArray().stream().map(CodecRegistryProvider::toDocument).toList();
        }
        if (type == boolean.class || type == Boolean.class) {
            // A string matching "true" in any case gives true; any other string gives false, and
            // so does a number, because its text is null.
            return value.isBoolean() ? value.asBoolean().getValue() : Boolean.parseBoolean(text);
        }
        // Only a boolean is mapped here: true gives AFTER and false gives BEFORE; a string such as
        // "after" falls through to the enum match.
        if (type == ReturnDocument.class && value.isBoolean()) {
            return value.asBoolean().getValue() ? ReturnDocument.AFTER : ReturnDocument.BEFORE;
        }
        if (type.isEnum()) {
            // Enum names match ignoring case; a non-string value has null text, so it never
            // matches and throws "bad value null".
            return Arrays.stream(type.getEnumConstants()).filter(c -> ((Enum<?>) c).name().equalsIgnoreCase(text))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("bad value " + text));
        }
        if (type == double.class || type == Double.class) {
            return value.isNumber() ? value.asNumber().doubleValue() : Double.parseDouble(text);
        }
        // Numbers are truncated through longValue (3.7 gives 3), and strings are trimmed first ("
        // 60 " gives 60); this runs before the int and long checks.
        long number = value.isNumber() ? value.asNumber().longValue() : Long.parseLong(text.trim());
        if (type == int.class || type == Integer.class) {
            // A narrowing cast, with no range check.
            return (int) number;
        }
        if (type == long.class || type == Long.class) {
            return number;
        }
        throw new IllegalArgumentException("unsupported option type " + type.getSimpleName());
    }

    /**
     * A document, or a string holding one.
     */
    private static BsonDocument toDocument(BsonValue value) {
        // A string such as {"size": 1} is parsed as JSON; any other value must already be a
        // document.
        return value.isString() ? BsonDocument.parse(value.asString().getValue()) : value.asDocument();
    }
}
