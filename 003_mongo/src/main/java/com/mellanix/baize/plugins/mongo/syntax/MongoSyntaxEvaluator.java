/*
 * Runs a shell-style Mongo command string. The parser splits it into nodes. The first node picks a
 * root object from the MongoContext: the client, the database, or a collection by name. Each later
 * node is then applied by reflection to the value the previous one returned, so calls chain left
 * to right. Method lists are cached per runtime class. Text arguments are converted to the
 * declared parameter types, and the final value is wrapped as an ExecuteResult. A failing step
 * becomes a FAILED result that carries a position in the content.
 */
package com.mellanix.baize.plugins.mongo.syntax;

import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.common.util.TypeConvertor;
import com.mellanix.baize.common.util.TypeConvertorFactory;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResultUtils;
import com.mellanix.baize.plugins.mongo.CodecRegistryProvider;
import com.mellanix.baize.plugins.mongo.MongoUtils;
import com.mellanix.baize.plugins.mongo.entity.ParamDefinition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoSyntaxEvaluator {

    private static final Logger log = LoggerFactory.getLogger(MongoSyntaxEvaluator.class);
    private final MongoSyntaxParser parser = new MongoSyntaxParser();

    /**
     * Keyed by the target's runtime class and holding its public methods, minus those declared on
     * Object; a concurrent map so a shared evaluator can fill it from several threads.
     */
    private Map<Class, List<Method>> methodCache = new ConcurrentHashMap<>();

    private CodecRegistry codecRegistry = CodecRegistryProvider.get();

    /**
     * Consulted before the generic BSON parsing in convertParam; the only registered conversion
     * turns text into a Bson by parsing it as a BsonDocument.
     */
    private final TypeConvertorFactory convertorFactory = TypeConvertorFactory.newBuilder()
            .addConvertor(String.class, Bson.class, new TypeConvertor<String, Bson>() {
                @Override
                public Bson convert(String obj) {
                    return BsonDocument.parse(obj);
                }
            }).build();



    /**
     * Parse failures and empty parses return before the timer starts, so they report a duration of
     * 0.
     */
    public ExecuteResult eval(String content, MongoContext context) {
        List<MongoSyntaxParser.Node> commandNodes = null;
        try {
            commandNodes = parser.parse(content);
        } catch (Exception e) {
            return ExecuteResultUtils.build(content, ExecuteResult.ExecuteState.FAILED, 0L, e.getMessage());
        }
        if (commandNodes.isEmpty()) {
            return ExecuteResultUtils.build(content, ExecuteResult.ExecuteState.FAILED, 0L, "content si empty");

        }
        // A lone node names a target but no call, so the error position given is the content
        // length, i.e. the end of the text.
        if (commandNodes.size() == 1) {
            return ExecuteResultUtils.build(content, ExecuteResult.ExecuteState.FAILED, 0L, String.format("Syntax error at: %s missing method body", content.length()));
        }

        //第一个节点是mongo、db或集合名
        MongoSyntaxParser.Node node = commandNodes.get(0);
        Object target;
        // Comparison ignores case, and any other first name is treated as a collection of the
        // current database.
        if ("mongo".equalsIgnoreCase(node.getName())) {
            target = context.getMongo();
        } else if ("db".equalsIgnoreCase(node.getName())) {
            target = context.getDb();
        } else {
            target = context.getDb().getCollection(node.getName());
        }

        Object result = null;
        long startTime = System.currentTimeMillis();
        for (int i = 1; i < commandNodes.size(); i++) {
            try {
                result = invoke(commandNodes.get(i), target);
                // Each result becomes the target of the next node, so for nodes [db, users, find]
                // the second node is resolved against the Db and find is invoked on whatever that
                // returned.
                target = result;
            } catch (Exception e) {
                log.error("invoke obj error", e);
                // The position is the first occurrence of the node's name in the content, so it
                // can point at an earlier identical word, or be -1; InvocationTargetException is
                // unwrapped so the message comes from the called method itself.
                MongoSyntaxParser.Node errorNode = commandNodes.get(i);
                return ExecuteResultUtils.build(
                        content,
                        ExecuteResult.ExecuteState.FAILED,
                        System.currentTimeMillis() - startTime,
                        transSyntaxErrorMsg(content.indexOf(errorNode.getName()), (e instanceof InvocationTargetException ? e.getCause() : e).getMessage())
                );
            }
        }

        ExecuteResult executeResult;
        // A called method may build the ExecuteResult itself; content and duration are overwritten
        // in both cases.
        if (result instanceof ExecuteResult) {
            executeResult = (ExecuteResult) result;
        } else {
            executeResult = convertToExecuteResult(context, result);
        }
        executeResult.setContent(content);
        executeResult.setDurationMs(System.currentTimeMillis() - startTime);
        return executeResult;
    }

    /**
     * A null result is a success with no data; Document, find, aggregate and distinct results are
     * turned into column-based tables, with the explain output used instead when explain was
     * requested.
     */
    private ExecuteResult convertToExecuteResult(MongoContext context, Object result) {
        if (result == null) {
            return ExecuteResultUtils.build(context.getContent(), ExecuteResult.ExecuteState.SUCCESS, 0L, null);
        }
        if (result instanceof Document doc) {
            return MongoUtils.buildColumnBasedResult(context.getContent(), doc);
        }
        if (result instanceof MongoContext.CollectionFindResult findResult) {
            if (findResult.isExplain()) {
                return MongoUtils.buildColumnBasedResult(context.getContent(), findResult.explain());
            }
            return MongoUtils.buildColumnBasedResult(context, findResult.getResult());
        }
        if (result instanceof MongoContext.CollectionAggregateFindResult aggregateFindResult) {
            if (aggregateFindResult.isExplain()) {
                return MongoUtils.buildColumnBasedResult(context.getContent(), aggregateFindResult.explain());
            } else {
                return MongoUtils.buildColumnBasedResult(context, aggregateFindResult.getResult());
            }
        }
        if (result instanceof MongoContext.CollectionDistinctResult distinctResult) {
            return MongoUtils.buildColumnBasedResult(context, distinctResult.getResult());
        }


        // Fallback for any other type: two rows, the class simple name and its toString, under a
        // single column labelled "Name".
        List<Object[]> list = new ArrayList<>();
        list.add(new Object[]{result.getClass().getSimpleName()});
        list.add(new Object[]{result.toString()});

        return ExecuteResultUtils.buildSuccessListResult(
                context.getContent(),
                ExecuteResultUtils.singleSingeColumn("Name", 0),
                list);
    }



    /**
     * 调用函数，
     * 选择同名且参数数量不少于给定参数的函数中参数最少的一个，转换参数，执行
     */
    public Object invoke(MongoSyntaxParser.Node node, Object target) throws Exception {

        // A variable node is a property access, supported only on a Db, where it looks up a
        // collection; any other target rejects it.
        if (node.getType() == MongoSyntaxParser.Type.VARIABLE) {
            if (target instanceof MongoContext.Db) {
                MongoContext.Collection collection = ((MongoContext.Db) target).getCollection(node.getName());
                if (collection == null) {
                    throw new IllegalArgumentException("collection is not exist :" + node.getName());
                }
                return collection;
            }
            throw new IllegalArgumentException("un support variable :" + node.getName());
        }


        int paramSize = node.getParameters().size();

        List<Method> methods = methodCache.computeIfAbsent(target.getClass(), clazz -> Arrays.stream(clazz.getMethods())
                .filter(m -> !Object.class.equals(m.getDeclaringClass()))
                .toList());

        // Picks the same-named method with the fewest parameters that still covers the given
        // count; with find(), find(Bson) and find(Bson, Bson) and one argument, find(Bson) wins;
        // ties go to whichever getMethods lists first.
        Method method = methods.stream()
                .filter(x -> Objects.equals(x.getName(), node.getName()) && x.getParameterCount() >= paramSize)
                .min(Comparator.comparingInt(Method::getParameterCount)).orElse(null);

        if (Objects.nonNull(method)) {
            // Parameters beyond the supplied arguments get a null NodeParam, which convertParam
            // turns into null or a non-nullable error.
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < method.getParameterCount(); i++) {
                Parameter parameter = method.getParameters()[i];
                MongoSyntaxParser.NodeParam nodeParam = null;
                if (i < node.getParameters().size()) {
                    nodeParam = node.getParameters().get(i);
                }
                args[i] = convertParam(i, parameter, nodeParam);
            }
            return method.invoke(target, args);
        }
        throw new IllegalArgumentException(String.format("Object %s can not invoke method:%s", target.getClass().getSimpleName(), node.getName()));

    }

    private Object convertParam(int index, Parameter parameter, MongoSyntaxParser.NodeParam nodeParam) {

        ParamDefinition annotation = parameter.getDeclaredAnnotation(ParamDefinition.class);
        // Without a ParamDefinition annotation every parameter counts as nullable.
        boolean nullable = true;
        if (annotation != null) {
            nullable = annotation.nullable();
        }
        if (nodeParam == null) {
            if (nullable) {
                return null;
            } else if (annotation != null && StringUtils.isNotBlank(annotation.name())) {
                throw new IllegalArgumentException(String.format("param %s is not nullable", annotation.name()));
            }
            throw new IllegalArgumentException(String.format("param at index %s is not nullable", index));
        }

        String value = nodeParam.getValue();

        Class<?> targetType = parameter.getType();
        // Holds when the declared type is List or one of its supertypes; the text must then be a
        // BSON array whose items are documents.
        if (targetType.isAssignableFrom(List.class)) {
            //获取泛型
            Class<?> genericType = (Class<?>) ((ParameterizedType) parameter.getParameterizedType()).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (BsonValue item : BsonArray.parse(value)) {
                // For a Bson element type the raw BsonDocument is kept; otherwise the codec
                // registry decodes each document into the list's element class.
                list.add(Bson.class.equals(genericType) ? item.asDocument()
                        : codecRegistry.get(genericType).decode(item.asDocument().asBsonReader(), DecoderContext.builder().build()));
            }
            return list;
        }
        // A registered convertor wins, which in practice means Bson parameters are parsed as
        // documents here.
        TypeConvertor<Object, Object> convertor = convertorFactory.getConvertor(String.class, targetType);
        if (Objects.nonNull(convertor)) {
            return convertor.convert(value);
        }

        // Remaining types, such as strings or numbers, are parsed by MongoUtils for the exact
        // parameter type.
        return MongoUtils.parseBsonObject(value, targetType, () -> null);
    }

    private String transSyntaxErrorMsg(int errorAt, String errorMsg) {

        return String.format("Syntax error at: %s , %s", errorAt, errorMsg);
    }

    /**
     * Looks only at interfaces the class itself declares, not those of its superclasses, and
     * returns the first one or null.
     */
    public static Type getGenericType(Class clazz) {
        Type[] genericInterfaces = clazz.getGenericInterfaces();
        if (genericInterfaces != null && genericInterfaces.length > 0) {
            return genericInterfaces[0];
        }
        return null;
    }

}
