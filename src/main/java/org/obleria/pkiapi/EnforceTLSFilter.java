/*
 * A servlet filter that passes a request on only if it arrived over TLS with a client certificate.
 * If any subjects have been registered, the first certificate's subject must also be one of them.
 * Subjects are added through addAuthorizedClient before requests are served. Each rejection ends
 * in a 403 with a reason, and the chain is not called.
 */
package org.obleria.pkiapi;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnforceTLSFilter implements Filter {
	private final Logger logger = LoggerFactory.getLogger(EnforceTLSFilter.class);
	
	/**
	 * Empty means any certificate holder is accepted. Lookups use X500Principal equality, so a
	 * duplicate entry changes nothing.
	 */
	private ArrayList<X500Principal> authorizedClients;
	
	public EnforceTLSFilter() {
		authorizedClients = new ArrayList<X500Principal>();
	}
	
	public void addAuthorizedClient(X500Principal subject) {
		logger.debug("Adding " + subject + " to list of allowed clients");
		authorizedClients.add(subject);
	}

	private void sendError(ServletResponse response, String cause) throws IOException {
		// The cast assumes an HTTP container. sendError commits the response, which is why every
		// caller returns right after it.
		HttpServletResponse res = (HttpServletResponse)response;
		res.sendError(HttpServletResponse.SC_FORBIDDEN, cause);
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Must use TLS
		if (!request.isSecure()) {
			sendError(response, "Must use TLS");
			return;
		}
		
		// Must authenticate client
		X509Certificate[] clientCerts = (X509Certificate[])request.getAttribute("jakarta.servlet.request.X509Certificate");
		if (clientCerts == null || clientCerts.length < 1) {
			sendError(response, "No client certificate");
			return;
		}
		
		if (!authorizedClients.isEmpty()) {
			X500Principal subject = clientCerts[0].getSubjectX500Principal();
			logger.debug("Client authenticated as " + subject);
			if (!authorizedClients.contains(subject)) {
				sendError(response, "TLS client " + subject + " not in list of allowed clients");
				return;
			}
		}
		
		chain.doFilter(request, response);
	}

}
