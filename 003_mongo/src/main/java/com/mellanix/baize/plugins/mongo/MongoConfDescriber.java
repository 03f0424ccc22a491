/*
 * Describes the MongoDB connection settings for the configuration UI and converts between
 * MongoConf, its JSON form and a tree of UI components. The constructor builds a template with two
 * tabs. The general tab holds input fields named after MongoConf properties, and the advanced tab
 * holds a properties component seeded from a bundled properties resource. readComponent walks a
 * filled-in tree with a ComponentVisitor and copies each field into a new MongoConf by name.
 * writeComponent walks the template the other way and fills each field from the conf. Both
 * directions rely on the component names matching MongoConf property names.
 */
package com.mellanix.baize.plugins.mongo;

import com.mellanix.baize.common.util.GetSetter;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.common.util.TypeConvertorFactory;
import com.mellanix.baize.core.codec.JsonCodec;
import com.mellanix.baize.core.codec.JsonCodecFactory;
import com.mellanix.baize.core.config4ui.ComponentBuilder;
import com.mellanix.baize.core.config4ui.ComponentUtils;
import com.mellanix.baize.core.config4ui.ComponentVisitor;
import com.mellanix.baize.core.config4ui.DropDownComponent;
import com.mellanix.baize.core.config4ui.InputComponent;
import com.mellanix.baize.core.config4ui.InputType;
import com.mellanix.baize.core.config4ui.MainComponentContainer;
import com.mellanix.baize.core.config4ui.PropEntry;
import com.mellanix.baize.core.config4ui.PropertiesComponent;
import com.mellanix.baize.core.config4ui.SshComponent;
import com.mellanix.baize.core.config4ui.SslComponent;
import com.mellanix.baize.core.config4ui.TabComponent;
import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoConfDescriber extends ConnectorConfDescriber<MongoConf> {

    private final static Logger log = LoggerFactory.getLogger(MongoConfDescriber.class);

    /**
     * Filled once in the static block below and shared by every instance; its entries become the
     * template entries of the advanced tab.
     */
    private static final Map<String, String> advancedProperties;

    static {
        Properties properties = new Properties();
        try (InputStream is = MongoPlugin.class.getClassLoader()
                .getResource("mongo-advanced.properties").openStream();) {
            properties.load(is);
        } catch (IOException e) {
            // A read failure is only logged, so the map is then built from an empty Properties and
            // the advanced tab starts with no template entries.
            log.error("read mongo advanced properties file error:", e);
        }
        advancedProperties = Maps.fromProperties(properties);
    }

    private final JsonCodec<MongoConf> jsonCodec;

    /**
     * Used by GetSetter to convert between the string values held by UI fields and the typed
     * MongoConf properties.
     */
    private final TypeConvertorFactory typeConvertorFactory = TypeConvertorFactory.newBuilder().build();

    public MongoConfDescriber() {
        this.jsonCodec = JsonCodecFactory.newJsonCodec(MongoConf.class);
        setConfType(MongoConf.class);
        setComponent(generateComponent());
    }

    private MainComponentContainer generateComponent() {
        MainComponentContainer component = new MainComponentContainer();
        List<TabComponent> tabs = new ArrayList<>();
        component.setTabs(tabs);
        // Each input's name (host, port, user, password, urlParams) is the MongoConf property that
        // readMongoComponent sets and writeComponent reads, so renaming it on one side breaks the
        // mapping.
        TabComponent generalTab = new TabComponent("general");
        generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "地址", "host", null, "localhost", null, null, true));
        generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Number, "端口", "port", null, "27017", null, null));
        generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "用户名", "user", null, null, "root", null));
        generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Password, "密码", "password", null, null, "****", null));
        // Whatever is entered here is appended to the connection URI as options after a "?" (see
        // MongoConnectExecutor.createMongoClient).
        generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "Url", "urlParams", null, null, "useUnicode=true&characterEncoding=utf-8", null));
        tabs.add(generalTab);
        TabComponent advancedTab = new TabComponent("advanced");
        PropertiesComponent propertiesComponent = new PropertiesComponent(true);
        // Every resource entry is offered as a template property; only the entries left in
        // getProperties are copied into MongoConf.advanced when the tree is read back.
        for (Map.Entry<String, String> kv : advancedProperties.entrySet()) {
            propertiesComponent.getTemplateProperties().add(PropEntry.of(kv.getKey(), kv.getValue()));
        }
        advancedTab.addComponent(propertiesComponent);
        tabs.add(advancedTab);
        return component;
    }

    @Override
    public String writeJson(MongoConf conf) {
        return jsonCodec.to(conf);
    }

    @Override
    public MongoConf readJson(String json) {
        return jsonCodec.from(json);
    }

    @Override
    public MongoConf readComponent(MainComponentContainer component) {
        return readMongoComponent(component);
    }

    @Override
    public MainComponentContainer writeComponent(MongoConf conf) {
        // Delegates to the overload below, which fills the template returned by
        // getTemplateComponent in place and returns that same object.
        return writeComponent(conf, getTemplateComponent());
    }

    /**
     * Builds a fresh MongoConf: a properties component replaces its advanced properties, and each
     * input or drop-down field is set by name through GetSetter.
     */
    private MongoConf readMongoComponent(MainComponentContainer component) {
        MongoConf mongoConf = new MongoConf();
        GetSetter getSetter = new GetSetter(mongoConf, typeConvertorFactory);
        new ComponentVisitor(component) {
            @Override
            protected void visit(PropertiesComponent child) {
                mongoConf.setAdvanced(ComponentUtils.toProperties(child.getProperties()));
            }

            @Override
            protected void visit(SslComponent child) {
            }

            @Override
            protected void visit(SshComponent child) {
            }

            @Override
            protected void visit(InputComponent component) {
                String name = component.getName();
                // A blank value falls back to the field's template default, so a host left empty
                // is read as the template's default host rather than an empty string; a field with
                // neither is passed to GetSetter blank or null.
                String value = StringUtils.isNotBlank(component.getValue()) ? component.getValue() : component.getDefaultValue();
                getSetter.set(name, value);
            }

            @Override
            protected void visit(DropDownComponent component) {
                String name = component.getName();
                String value = StringUtils.isNotBlank(component.getValue()) ? component.getValue() : component.getDefaultValue();
                getSetter.set(name, value);
            }
        }.visit();
        return mongoConf;
    }

    /**
     * Mutates templateComponent and returns it; the conf's advanced properties replace whatever
     * the properties component held.
     */
    public MainComponentContainer writeComponent(MongoConf conf, MainComponentContainer templateComponent) {
        new ComponentVisitor(templateComponent) {
            @Override
            protected void visit(PropertiesComponent child) {
                child.setProperties(ComponentUtils.fromProperties(conf.getAdvanced()));
            }

            @Override
            protected void visit(SslComponent child) {
            }

            @Override
            protected void visit(SshComponent child) {
            }

            @Override
            protected void visit(InputComponent component) {
                Object value = new GetSetter(conf, typeConvertorFactory).get(component.getName());
                // An unset conf property clears the input to null, overwriting any value the
                // template carried.
                component.setValue(Objects.isNull(value) ? null : String.valueOf(value));
            }

            @Override
            protected void visit(DropDownComponent component) {
                Object value = new GetSetter(conf, typeConvertorFactory).get(component.getName());
                // Unlike an input, a drop-down keeps its template value when the conf property is
                // null.
                if (Objects.nonNull(value)) {
                    component.setValue(String.valueOf(value));
                }
            }
        }.visit();
        return templateComponent;
    }
}
