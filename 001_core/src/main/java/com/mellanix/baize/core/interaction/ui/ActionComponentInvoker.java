/*
 * Calls a public method on a UI action component by name and converts a JSON request into that
 * method's first parameter. Method lookups are cached per component class on first use, gathered
 * from the class and each of its superclasses below Object. A missing component or missing method
 * raises its own ServiceException code. An exception thrown by the target is reported as
 * SERVER_ERROR with its cause. Any other conversion or reflection error becomes SERVER_ERROR
 * carrying the message.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.anno.Validated;
import com.mellanix.baize.common.exception.ErrorCode;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.core.plugin.ConnectErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionComponentInvoker {

  /**
   * Maps each component class to its public methods, keyed by simple name, so overloads with the
   * same name collapse into one entry.
   */
  private Map<Class, Map<String, Method>> componentMethods = new ConcurrentHashMap<>();

  public Object invoke(UIActionComponent component, String methodName, JSONObject param) {
    if (component == null) {
      throw new ServiceException(ConnectErrorCode.ACTION_COMPONENT_NOT_FOUND,
          "component not found");
    }
    Map<String, Method> methodMap = getComponentMethods(component.getClass());
    try {
      Method method = methodMap.get(methodName);
      if (method == null) {
        throw new ServiceException(ConnectErrorCode.ACTION_COMPONENT_METHOD_NOT_FOUND,
            String.format("component %s has no methods named %s",
                component.getClass().getSimpleName(), methodName));
      }
      Object args = convertArgs(method, param);
      // A method without parameters is called with no arguments, not with a null one.
      return method.getParameterCount() == 0 ? method.invoke(component) : method.invoke(component, args);
    } catch (Exception e) {
      // Exceptions thrown inside the component arrive wrapped in InvocationTargetException. Even a
      // ServiceException raised by the component is therefore reported as SERVER_ERROR, with the
      // original as cause.
      if (e instanceof InvocationTargetException) {
        InvocationTargetException ie = (InvocationTargetException) e;
        throw new ServiceException(ErrorCode.SERVER_ERROR, ie.getCause());
      } else if (e instanceof ServiceException) {
        // A ServiceException from lookup or from argument validation, such as PARAM_ERROR, keeps
        // its own code.
        throw (ServiceException) e;
      }
      throw new ServiceException(ErrorCode.SERVER_ERROR, e.getMessage());
    }
  }

  /**
   * Only the first parameter receives request data. A method declaring a second parameter gets a
   * single argument and fails with IllegalArgumentException, which is reported as SERVER_ERROR.
   */
  private Object convertArgs(Method method, JSONObject param) {
    Class<?>[] parameterTypes = method.getParameterTypes();
    if (parameterTypes.length == 0) {
      return null;
    }
    // 只将method的第一个参数作为接收component请求数据的参数
    Class<?> parameterType = parameterTypes[0];
    // This is true for JSONObject and for supertypes such as Map or Object, which receive the raw
    // request unchanged.
    if (parameterType.isAssignableFrom(JSONObject.class)) {
      return param;
    }
    // fastjson binds the request to the declared type. A null param reaching this line throws
    // NullPointerException, which ends up as SERVER_ERROR.
    Object javaObject = param.toJavaObject(parameterType);
    if (javaObject instanceof Validated) {
      boolean valid = ((Validated) javaObject).validate();
      if (!valid) {
        throw new ServiceException(ErrorCode.PARAM_ERROR, "request data is illegal");
      }
    }
    return javaObject;
  }

  /**
   * Synchronized so that two threads meeting an uncached class do not both scan it. Every call
   * takes the lock, including calls for classes already cached.
   */
  private synchronized Map<String, Method> getComponentMethods(
      Class componentClass) {
    Map<String, Method> methodsByName = componentMethods
        .get(componentClass);
    if (methodsByName == null) {
      methodsByName = new ConcurrentHashMap<>();
      Class<?> currentClass = componentClass;
      while (currentClass != null && !Object.class.equals(currentClass)) {
        Method[] methods = currentClass.getDeclaredMethods();
        for (Method method : methods) {
          // Skipping synthetic methods drops bridge methods, so the typed override is cached
          // rather than its erased bridge.
          if (!Modifier.isPublic(method.getModifiers()) || method.isSynthetic()) {
            continue;
          }
          // Components may be anonymous or non-public classes, whose public methods need access.
          method.setAccessible(true);
          // The scan runs from the concrete class upward, so putIfAbsent lets a subclass method
          // shadow an inherited one with the same name. Among overloads within one class, the
          // winner follows getDeclaredMethods order, which is unspecified.
          methodsByName.putIfAbsent(method.getName(), method);
        }
        currentClass = currentClass.getSuperclass();
      }
      componentMethods.put(componentClass, methodsByName);
    }
    return methodsByName;
  }
}
