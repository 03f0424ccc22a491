package com.mellanix.baize.common.util;

import com.mellanix.baize.common.exception.ErrorCode;
import com.mellanix.baize.common.exception.ServiceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes the properties of a bean by name through its public getters and setters,
 * inherited ones included. Text values are converted to the property type by the factory.
 */
public class GetSetter {

    private final Object bean;

    private final TypeConvertorFactory typeConvertorFactory;

    public GetSetter(Object bean, TypeConvertorFactory typeConvertorFactory) {
        this.bean = bean;
        this.typeConvertorFactory = typeConvertorFactory;
    }

    /**
     * Sets the property; a name with no setter is ignored, and null is set as null unless the
     * property is primitive, in which case it is skipped.
     */
    public void set(String name, String value) {
        Method setter = findMethod("set" + capitalize(name), 1);
        if (setter == null) {
            return;
        }
        Class<?> type = setter.getParameterTypes()[0];
        Object converted = null;
        if (value != null) {
            TypeConvertor<String, Object> convertor = typeConvertorFactory.getConvertor(String.class, type);
            if (convertor == null) {
                throw new ServiceException(ErrorCode.SERVER_ERROR, "no convertor from String to " + type.getName() + " for " + name);
            }
            converted = convertor.convert(value);
        } else if (type.isPrimitive()) {
            return;
        }
        invoke(setter, converted);
    }

    /**
     * The raw property value, or null when there is no getter of that name.
     */
    public Object get(String name) {
        Method getter = findMethod("get" + capitalize(name), 0);
        if (getter == null) {
            getter = findMethod("is" + capitalize(name), 0);
        }
        return getter == null ? null : invoke(getter);
    }

    private Method findMethod(String methodName, int parameterCount) {
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (IllegalAccessException e) {
            throw new ServiceException(ErrorCode.SERVER_ERROR, e);
        } catch (InvocationTargetException e) {
            throw new ServiceException(ErrorCode.SERVER_ERROR, e.getCause());
        }
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
