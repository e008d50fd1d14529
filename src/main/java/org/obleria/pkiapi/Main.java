/*
 * Loads settings from a properties file, builds the program-wide services and runs a Jetty server
 * whose requests meet EnforceTLSFilter before the Jersey resources. start opens the database
 * through Jdbi, runs the schema script, registers the process and subject factories and the HSM
 * providers, and only then calls PKIDMContext.init, since TokenRegistration reads those services
 * through its static getters. It then serves one context on a TLS connector and a plain HTTP
 * connector. main blocks in join until the server stops, while tests call start directly and stop
 * the returned server.
 */
package org.obleria.pkiapi;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.DispatcherType;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.pkicard.TokenRegistration;
import org.obleria.pkiapi.subject.SubjectResource;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.Subject;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts the API server with the settings of the properties file named on the command line */
public class Main {
	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * args[0] must name a readable properties file; without an argument this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
			settings.load(reader);
		}
		start(settings).join();
	}

	public static Server start(Properties settings) throws Exception {
		Jdbi jdbi = Jdbi.create(settings.getProperty("jdbc.url")).installPlugin(new SqlObjectPlugin());
		// The schema script runs on every start against jdbc.url; a missing /schema.sql resource
		// leaves schema null and start fails on readAllBytes.
		try (InputStream schema = Main.class.getResourceAsStream("/schema.sql")) {
			String sql = new String(schema.readAllBytes(), StandardCharsets.UTF_8);
			jdbi.useHandle(handle -> handle.createScript(sql).execute());
		}

		ServiceRequestFactoryRegistry serviceRequests = new ServiceRequestFactoryRegistry();
		serviceRequests.register(TokenRegistration.PROCESS, TokenRegistration::new);
		SubjectFactoryRegistry subjects = new SubjectFactoryRegistry();
		subjects.register(Subject.TYPE_PERSON, Subject::new);
		HSMService hsmService = new HSMService();
		// Paths are comma separated and blank entries are skipped, so an absent setting, which
		// splits into one empty string, adds no provider, and " /dev/hsm0 " is registered as
		// "/dev/hsm0".
		for (String path : settings.getProperty("hsm.paths", "").split(",")) {
			if (!path.isBlank()) {
				logger.info("Stand-in HSM online at " + path.trim());
				hsmService.addProvider(path.trim(), new SmartCardHSMProvider());
			}
		}
		PKIDMContext.init(jdbi, serviceRequests, subjects, hsmService);

		EnforceTLSFilter filter = new EnforceTLSFilter();
		// Names are split on semicolons because an X.500 name such as CN=a,O=b holds commas
		// itself; each trimmed entry is added to the filter's authorized clients.
		for (String client : settings.getProperty("authorized.clients", "").split(";")) {
			if (!client.isBlank())
				filter.addAuthorizedClient(new X500Principal(client.trim()));
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
		ResourceConfig resources = new ResourceConfig(ServiceRequestResource.class, SubjectResource.class);
		context.addServlet(new ServletHolder(new ServletContainer(resources)), "/*");

		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(settings.getProperty("keystore.path"));
		ssl.setKeyStorePassword(settings.getProperty("keystore.password"));
		ssl.setTrustStorePath(settings.getProperty("truststore.path"));
		ssl.setTrustStorePassword(settings.getProperty("truststore.password"));
		// Want, not need: a client without a certificate still completes the handshake and reaches
		// the filter, which the tests show answering 403.
		ssl.setWantClientAuth(true);
		HttpConfiguration https = new HttpConfiguration();
		// SecureRequestCustomizer puts the TLS session data, client certificates included, on each
		// request the TLS connector serves.
		https.addCustomizer(new SecureRequestCustomizer());

		Server server = new Server();
		ServerConnector tls = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
		// A missing port setting makes parseInt throw NumberFormatException before the server
		// starts.
		tls.setPort(Integer.parseInt(settings.getProperty("https.port")));
		ServerConnector http = new ServerConnector(server);
		http.setPort(Integer.parseInt(settings.getProperty("http.port")));
		server.setConnectors(new Connector[] { tls, http });
		server.setHandler(context);
		server.start();
		return server;
	}
}
