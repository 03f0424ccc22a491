/*
 * Converts between the form tree of a MainComponentContainer and a nested map of values, and
 * between Properties and PropEntry lists. Both tree directions run a ComponentVisitor and pass its
 * current path of containers to getComponentValues, which finds or creates one nested HashMap per
 * container name. fillComponent copies map values into inputs, drop-downs, SSL, SSH and properties
 * components. readStructuredFromComponent writes those components back into a new map, using
 * defaults where a value is missing. Values are keyed first by container name and then by the
 * component's own name.
 */
package com.mellanix.baize.core.config4ui;

import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.CollectionUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentUtils {

    private static final Logger log =LoggerFactory.getLogger(ComponentUtils.class);


    public static List<PropEntry> fromProperties(Properties properties) {
        List<PropEntry> propertyList = new ArrayList<>();
        // Keys and values are turned into text with String.valueOf, so non-string entries become
        // their text form; the list order follows the Properties iteration order, which is not
        // specified.
        properties.forEach((k, v) -> propertyList.add(PropEntry.of(String.valueOf(k), Objects.isNull(v) ? null : String.valueOf(v))));
        return propertyList;
    }

    public static Properties toProperties(List<PropEntry> properties) {
        Properties prop = new Properties();
        for (PropEntry property : properties) {
            // Properties rejects null keys and values with a NullPointerException, and a repeated
            // name keeps the last value.
            prop.put(property.getName(), property.getValue());
        }
        return prop;
    }

    /**
     * Finds or creates one nested map per component on the path and returns the innermost one; for
     * example, path [tab1, grid2] on an empty map produces {tab1:{grid2:{}}} and returns the map
     * under grid2.
     */
    private static Map<String, Object> getComponentValues(Map<String, Object> values, List<Component> path) {
        if (CollectionUtils.isEmpty(path)) {
            // Callbacks invoked from ComponentVisitor always have at least the enclosing tab on
            // the path.
            throw new ServiceException("path is null");
        }
        List<String> paths = path.stream().map(Component::getName).collect(Collectors.toList());
        if (paths.size() == 1) {
            // Single-level shortcut that casts any existing entry under the name to a map; unlike
            // the loop below, it does not replace an entry that is not a map.
            return (Map) values.computeIfAbsent(paths.get(0), k -> new HashMap<>());
        } else {
            Map<String, Object> nextValue = values;
            for (int i = 0; i < paths.size(); i++) {
                Object child = nextValue.computeIfAbsent(paths.get(i), k -> new HashMap<>());
                if (child instanceof Map) {
                    nextValue = (Map<String, Object>) child;
                } else {
                    // An entry that is not a map, such as a string stored under a container's
                    // name, is discarded and replaced so the nesting can continue.
                    log.warn("{} is not a map, it will be replace by new map", child);
                    Map<String, Object> newNode = new HashMap<>();
                    nextValue.put(paths.get(i), newNode);
                    nextValue = newNode;
                }
                // path and paths have the same length, so the loop returns right after the last
                // name.
                if (i == path.size() - 1) {
                    return nextValue;
                }

            }

        }
        throw new ServiceException("Error In Get Component Values");
    }


    /**
     * A fresh ObjectMapper is created on each call to convert loose map values into PropEntry,
     * SslConf and SshConf beans.
     */
    public static void fillComponent(MainComponentContainer component, Map<String, Object> values) {
        final ObjectMapper objectMapper = new ObjectMapper();
        new ComponentVisitor(component) {
            @Override
            protected void visit(PropertiesComponent child) {
                // The path holds the enclosing tab rather than the child, so the child's value is
                // looked up by its name in the map for that tab.
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                Object value = componentValues.get(child.getName());
                List<PropEntry> propEntries = new ArrayList<>();
                // Only a List value is read, and each element is converted to a PropEntry; any
                // other value leaves the component with an empty list.
                if (value instanceof List) {
                    List props = (List) value;
                    for (Object prop : props) {
                        propEntries.add(objectMapper.convertValue(prop, PropEntry.class));
                    }
                }
                child.setProperties(propEntries);
            }

            @Override
            protected void visit(SslComponent child) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                Object value = componentValues.get(child.getName());
                // A missing entry produces a new default SslConf, so the component always ends up
                // with a non-null value; the SSH callback below does the same.
                if (value != null) {
                    child.setValue(objectMapper.convertValue(value, SslConf.class));
                } else {
                    child.setValue(new SslConf());
                }
            }

            @Override
            protected void visit(SshComponent child) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                Object value = componentValues.get(child.getName());
                if (value != null) {
                    child.setValue(objectMapper.convertValue(value, SshConf.class));
                } else {
                    child.setValue(new SshConf());
                }
            }

            @Override
            protected void visit(InputComponent component) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                Object value = componentValues.get(component.getName());
                // A missing value leaves the component's current value as it is; other values are
                // stored as text, so 3306 becomes "3306".
                if (value != null) {
                    component.setValue(String.valueOf(value));
                }
            }

            @Override
            protected void visit(DropDownComponent component) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                Object value = componentValues.get(component.getName());
                if (value != null) {
                    component.setValue(String.valueOf(value));
                }
            }
        }.visit();
    }

    /**
     * Builds a new map in which each tab's components are stored under that tab's name.
     */
    public static Map<String, Object> readStructuredFromComponent(MainComponentContainer component) {
        Map<String, Object> values = new HashMap<>();
        new ComponentVisitor(component) {
            @Override
            protected void visit(PropertiesComponent child) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                List<PropEntry> properties = new ArrayList<>();
                // Template properties come first and keep their order. A user property with the
                // same name overwrites the template entry's value in place, which modifies the
                // template PropEntry itself, and other user properties are appended. Template
                // [a=1,b=2] with props [b=5,c=7] gives [a=1,b=5,c=7].
                List<PropEntry> templateProperties = child.getTemplateProperties();
                Map<String, PropEntry> tempMap = new HashMap<>();
                if (CollectionUtils.isNotEmpty(templateProperties)) {
                    for (PropEntry templateProperty : templateProperties) {
                        properties.add(templateProperty);
                        tempMap.put(templateProperty.getName(), templateProperty);
                    }
                }

                List<PropEntry> props = child.getProperties();
                if (CollectionUtils.isNotEmpty(props)) {
                    for (PropEntry prop : props) {
                        PropEntry propEntry = tempMap.get(prop.getName());
                        if (propEntry != null) {
                            propEntry.setValue(prop.getValue());
                        } else {
                            properties.add(prop);
                        }
                    }
                }
                componentValues.put(child.getName(), properties);
            }

            @Override
            protected void visit(SslComponent child) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                // The SslConf object itself is stored rather than a map, so the result mixes beans
                // with plain values.
                componentValues.put(child.getName(), child.getValue());
            }

            @Override
            protected void visit(SshComponent child) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                componentValues.put(child.getName(), child.getValue());
            }

            @Override
            protected void visit(InputComponent component) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                // A null value falls back to the default, so an untouched field is written with
                // its default value.
                String value = Optional.ofNullable(component.getValue()).orElse(component.getDefaultValue());
                componentValues.put(component.getName(), value);
            }

            @Override
            protected void visit(DropDownComponent component) {
                List<Component> visitPath = getVisitPath();
                Map<String, Object> componentValues = getComponentValues(values, visitPath);
                String value = Optional.ofNullable(component.getValue()).orElse(component.getDefaultValue());
                componentValues.put(component.getName(), value);
            }
        }.visit();

        return values;
    }
}
