/*
 * Describes the MySQL connection form and converts settings between three shapes: MysqlConf
 * objects, JSON text and a tabbed UI component tree. The constructor builds the form once through
 * generateComponent. The form's advanced tab is seeded from a properties file that is read a
 * single time when the class initialises. readComponent walks a filled-in tree with a
 * ComponentVisitor and copies each field into a new MysqlConf, matched by component name.
 * writeComponent runs the reverse walk over a template tree. Both directions hand the same type
 * convertor factory to the GetSetter they create.
 */
package com.mellanix.baize.plugins;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlConnectorConfDescriber extends ConnectorConfDescriber<MysqlConf> {

	private static final Logger log = LoggerFactory.getLogger(MysqlConnectorConfDescriber.class);
	/**
	 * Built once from mysql-advanced.properties, found through MysqlPlugin's class loader. On an
	 * IOException the error is logged and the map keeps only what was read before the failure, so
	 * construction still goes on.
	 */
	private static final Map<String, String> advancedProperties;
	static {
		Properties properties = new Properties();
		try (InputStream is = MysqlPlugin.class.getClassLoader().getResource("mysql-advanced.properties").openStream()) {
			properties.load(is);
		} catch (IOException e) {
			log.error("read mysql advanced properties file error:", e);
		}
		advancedProperties = Maps.fromProperties(properties);
	}


	private final JsonCodec<MysqlConf> jsonCodec;
	/**
	 * Passed to every GetSetter this class creates, for reading as well as writing.
	 */
	private final TypeConvertorFactory typeConvertorFactory = TypeConvertorFactory.newBuilder().build();

	/**
	 * The form tree is generated once per describer instance; advancedProperties is already
	 * filled, because static initialisation runs before any constructor.
	 */
	public MysqlConnectorConfDescriber() {
		jsonCodec = JsonCodecFactory.newJsonCodec(MysqlConf.class);
		setConfType(MysqlConf.class);
		setComponent(generateComponent());
	}

	@Override
	public String writeJson(MysqlConf cf) {
		return jsonCodec.to(cf);
	}

	@Override
	public MysqlConf readJson(String json) {
		return jsonCodec.from(json);
	}

	@Override
	public MysqlConf readComponent(MainComponentContainer component) {
		return readMysqlComponent(component);
	}

	@Override
	public MainComponentContainer writeComponent(MysqlConf conf) {
		// Fills the tree returned by getTemplateComponent; the two-argument overload below does
		// the work.
		return writeComponent(conf, getTemplateComponent());
	}

	/**
	 * Starts from an empty MysqlConf, so any property without a matching component keeps its field
	 * default. Properties, SSL and SSH parts are copied as whole objects; input and drop-down
	 * values go through GetSetter by component name.
	 */
	private MysqlConf readMysqlComponent(MainComponentContainer component) {
		MysqlConf mysqlConf = new MysqlConf();
		GetSetter getSetter = new GetSetter(mysqlConf, typeConvertorFactory);

		new ComponentVisitor(component) {

			@Override
			protected void visit(PropertiesComponent child) {
				mysqlConf.setAdvanced(ComponentUtils.toProperties(child.getProperties()));
			}

			@Override
			protected void visit(SslComponent child) {
				mysqlConf.setSslConf(child.getValue());
			}

			@Override
			protected void visit(SshComponent child) {
				mysqlConf.setSshConf(child.getValue());
			}

			@Override
			protected void visit(InputComponent component) {
				String name = component.getName();
				// When the entered value is blank, the component's default value is set instead,
				// so a cleared field saves the default rather than an empty string; if the default
				// is also null, null is set.
				String value = StringUtils.isNotBlank(component.getValue()) ? component.getValue() : component.getDefaultValue();
				getSetter.set(name, value);
			}

			@Override
			protected void visit(DropDownComponent component) {
				String name = component.getName();
				// Same blank-to-default rule as text inputs.
				String value = StringUtils.isNotBlank(component.getValue()) ? component.getValue() : component.getDefaultValue();
				getSetter.set(name, value);
			}
		}.visit();

		return mysqlConf;
	}

	/**
	 * Writes conf into the given tree in place and returns that same instance rather than a copy.
	 */
	public MainComponentContainer writeComponent(MysqlConf conf, MainComponentContainer templateComponent) {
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
				// A fresh GetSetter reads the MysqlConf property named like the component; a null
				// property sets the input's value to null, clearing anything the template held.
				Object value = new GetSetter(conf, MysqlConnectorConfDescriber.this.typeConvertorFactory).get(component.getName());
				component.setValue(Objects.isNull(value) ? null : String.valueOf(value));
			}

			@Override
			protected void visit(DropDownComponent component) {
				Object value = new GetSetter(conf, MysqlConnectorConfDescriber.this.typeConvertorFactory).get(component.getName());
				// Unlike inputs, a null property leaves whatever value the drop-down already
				// holds.
				if (Objects.nonNull(value)) {
					component.setValue(String.valueOf(value));
				}
			}
		}.visit();

		return templateComponent;
	}

	/**
	 * Tabs are added in a fixed order: general, options, ssh, ssl, advanced. The identifier
	 * strings such as host, port and transactionMode are the component names that GetSetter uses
	 * on MysqlConf, so renaming one here breaks the read and write round trip for that field.
	 */
	private MainComponentContainer generateComponent() {
		MainComponentContainer component = new MainComponentContainer();
		List<TabComponent> tabs = new ArrayList<>();
		component.setTabs(tabs);

		TabComponent generalTab = new TabComponent("general");
		generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "地址", "host", null, "localhost", null, null, true));
		generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Number, "端口", "port", null, "3306", null, null));
		generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "用户名", "user", null, "root", null, null));
		generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Password, "密码", "password", null, null, "****", null));
		generalTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "Url", "urlParams", null, null, "useUnicode=true&characterEncoding=utf-8", null));
		tabs.add(generalTab);

		TabComponent optionsTab = new TabComponent("options");

		optionsTab.addComponent(ComponentBuilder.buildDropDownComponent("事务控制", "transactionMode", null, "auto", null, null, Arrays.asList(
		    new DropDownComponent.Item("auto", "自动"),
		    new DropDownComponent.Item("manual", "人工")
		)));

		optionsTab.addComponent(ComponentBuilder.buildDropDownComponent("隔离界别", "transactionIsolation", null, "default", null, null, Arrays.asList(
		    new DropDownComponent.Item("default", "默认"),
		    new DropDownComponent.Item("readCommitted", "读已提交"),
		    new DropDownComponent.Item("repeatableRead", "可重复读"),
		    new DropDownComponent.Item("serializable", "串行")
		)));

		optionsTab.addComponent(ComponentBuilder.buildInputComponent(InputType.String, "时区", "timeZone", null, "system", "system", null));
		optionsTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Number, "链接失效(秒)", "connectionExpiredAfterAccess", "链接未使用", null, "1800", null));
		optionsTab.addComponent(ComponentBuilder.buildInputComponent(InputType.Number, "心跳时间间隔(秒)", "connectionKeepAlive", null, null, "60", null));

		tabs.add(optionsTab);


		TabComponent sshTab = new TabComponent("ssh");
		sshTab.addComponent(new SshComponent());
		tabs.add(sshTab);

		TabComponent sslTab = new TabComponent("ssl");
		sslTab.addComponent(new SslComponent());
		tabs.add(sslTab);

		TabComponent advancedTab = new TabComponent("advanced");
		PropertiesComponent propertiesComponent = new PropertiesComponent(true);
		// One template entry per key of advancedProperties. The order follows the map built from a
		// Properties hashtable, not the line order of the file.
		for (Map.Entry<String, String> kv : advancedProperties.entrySet()) {
			propertiesComponent.getTemplateProperties().add(PropEntry.of(kv.getKey(), kv.getValue()));
		}
		advancedTab.addComponent(propertiesComponent);
		tabs.add(advancedTab);

		return component;
	}
}
