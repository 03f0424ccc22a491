/*
 * Registers H2 as a JDBC data source plugin with its identity, a prompt example, a class loader,
 * an executor factory and a configuration describer. The describer builds its form template once
 * in its constructor. readComponent walks a filled form into a new CommonJdbcConnectorConf.
 * writeComponent walks the template and fills it from a conf. Input and drop-down fields are
 * matched to conf properties by component name through GetSetter, while SSL, SSH and properties
 * components map to their own conf fields.
 */
package com.mellanix.baize.core.plugin.h2;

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
import com.mellanix.baize.core.config4ui.PropertiesComponent;
import com.mellanix.baize.core.config4ui.SshComponent;
import com.mellanix.baize.core.config4ui.SslComponent;
import com.mellanix.baize.core.config4ui.TabComponent;
import com.mellanix.baize.core.entity.ConnectorConfDescriber;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.SourceType;
import com.mellanix.baize.core.entity.query.QueryLanguage;
import com.mellanix.baize.core.jdbc.CommonJdbcConnectorConf;
import com.mellanix.baize.core.jdbc.JdbcDataSourcePlugin;
import com.mellanix.baize.core.plugin.PromptDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class H2Plugin extends JdbcDataSourcePlugin<H2ConnectExecutor, CommonJdbcConnectorConf> {

    @Override
    public SourceType sourceType() {
        // Identifies the source as "H2" with a display label, an icon file and SQL as its query
        // language.
        return SourceType.of("H2", "H2 Connection", "h2_icon.png", QueryLanguage.sql);
    }

    @Override
    public PromptDoc getPromptDoc() {
        PromptDoc promptDoc = new PromptDoc();
        // Example filter text offered as a hint for table query conditions.
        promptDoc.addPromptDoc(PromptDoc.PromptName.TABLE_QUERY_CONDITION_EXAMPLE, "id = 1 and name = 'abc'");
        return promptDoc;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Returns the loader that loaded H2Plugin itself.
        return H2Plugin.class.getClassLoader();
    }

    @Override
    public H2ConnectExecutor getConnectExecutor(DataSource dataSource,
                                                CommonJdbcConnectorConf connectorConf) {
        // Each call creates a new executor for the given data source and configuration.
        return new H2ConnectExecutor(dataSource, connectorConf);
    }

    @Override
    public ConnectorConfDescriber<CommonJdbcConnectorConf> getConnectorConfDescriber() {
        // Each call builds a new describer, which regenerates the form template and JSON codec in
        // its constructor.
        return new H2ConfDescriber();
    }

    /**
     * A non-static inner class, so each describer is bound to an H2Plugin instance.
     */
    public class H2ConfDescriber extends ConnectorConfDescriber<CommonJdbcConnectorConf> {

        private final JsonCodec<CommonJdbcConnectorConf> jsonCodec;
        /**
         * Shared by the read and write paths so that property values are converted to and from
         * strings the same way.
         */
        private final TypeConvertorFactory typeConvertorFactory = TypeConvertorFactory.newBuilder().build();

        public H2ConfDescriber() {
            jsonCodec = JsonCodecFactory.newJsonCodec(CommonJdbcConnectorConf.class);
            this.setConfType(CommonJdbcConnectorConf.class);
            this.setComponent(generateComponent());
        }

        @Override
        public String writeJson(CommonJdbcConnectorConf conf) {
            return jsonCodec.to(conf);
        }

        @Override
        public CommonJdbcConnectorConf readJson(String json) {
            return jsonCodec.from(json);
        }

        @Override
        public CommonJdbcConnectorConf readComponent(MainComponentContainer component) {
            return readH2Component(component);
        }

        @Override
        public MainComponentContainer writeComponent(CommonJdbcConnectorConf conf) {
            return writeComponent(conf, getTemplateComponent());
        }

        private CommonJdbcConnectorConf readH2Component(MainComponentContainer component){
            CommonJdbcConnectorConf h2Conf = new CommonJdbcConnectorConf();
            // One GetSetter bound to the new conf receives every input and drop-down value by
            // property name.
            var getSetter = new GetSetter(h2Conf,this.typeConvertorFactory);
            new ComponentVisitor(component){
                @Override
                protected void visit(PropertiesComponent child) {
                    // The advanced properties are replaced with the key/value pairs from the
                    // properties component.
                    h2Conf.setAdvanced(ComponentUtils.toProperties(child.getProperties()));
                }

                @Override
                protected void visit(SslComponent child) {
                    h2Conf.setSslConf(child.getValue());
                }

                @Override
                protected void visit(SshComponent child) {
                    h2Conf.setSshConf(child.getValue());
                }

                @Override
                protected void visit(InputComponent component) {
                    String name = component.getName();
                    // A blank entry falls back to the component's default value, which may itself
                    // be null.
                    String value = StringUtils.isNotBlank(component.getValue())
                        ? component.getValue() : component.getDefaultValue();
                    getSetter.set(name,value);
                }

                @Override
                protected void visit(DropDownComponent component) {
                    String name = component.getName();
                    String value = StringUtils.isNotBlank(component.getValue())
                        ? component.getValue() : component.getDefaultValue();
                    getSetter.set(name,value);
                }
            }.visit();
            return h2Conf;
        }

        /**
         * Mutates the given template in place and returns that same object.
         */
        public MainComponentContainer writeComponent(CommonJdbcConnectorConf conf,
                                                     MainComponentContainer templateComponent) {
            new ComponentVisitor(templateComponent) {

                @Override
                protected void visit(PropertiesComponent child) {
                    child.setProperties(ComponentUtils.fromProperties(conf.getAdvanced()));
                }

                @Override
                protected void visit(SslComponent child) {
                    child.setValue(conf.getSslConf());
                }

                @Override
                protected void visit(SshComponent child) {
                    child.setValue(conf.getSshConf());
                }

                @Override
                protected void visit(InputComponent component) {
                    // A null property clears the input's value, so stale text from the template is
                    // not kept.
                    Object value = new GetSetter(conf, H2ConfDescriber.this.typeConvertorFactory).get(component.getName());
                    component.setValue(Objects.isNull(value) ? null : String.valueOf(value));
                }

                @Override
                protected void visit(DropDownComponent component) {
                    Object value = new GetSetter(conf, H2ConfDescriber.this.typeConvertorFactory).get(component.getName());
                    // Unlike inputs, a drop-down keeps its current value when the property is
                    // null.
                    if (Objects.nonNull(value)) {
                        component.setValue(String.valueOf(value));
                    }
                }
            }.visit();
            return templateComponent;
        }

        /**
         * Builds a general tab with url, user and password inputs and an advanced tab holding one
         * properties component. The component names double as CommonJdbcConnectorConf property
         * names because GetSetter reads and writes by name, so renaming one breaks both reading
         * and writing of that field.
         */
        private MainComponentContainer generateComponent() {
            MainComponentContainer component = new MainComponentContainer();
            List<TabComponent> tabs = new ArrayList<>();
            component.setTabs(tabs);
            TabComponent generalTab = new TabComponent("general");
            generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String
                    , "Url", "url", null, "jdbc:h2:{file}"
                    , null, null, true));
            generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String
                    , "用户名", "user", null, null, null, null));
            generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Password
                    , "密码", "password", null, null, "****", null));
            tabs.add(generalTab);
            TabComponent advancedTab = new TabComponent("advanced");
            PropertiesComponent propertiesComponent = new PropertiesComponent(true);
            advancedTab.addComponent(propertiesComponent);
            tabs.add(advancedTab);
            return component;
        }
    }
}
