/*
 * Guards every request: the Authorization header must start with "Bearer " and the rest must equal
 * the node token, compared in constant time through NodeCredentials.tokenMatches.
 */
package msh.zr.node.api;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.node.NodeCredentials;
import msh.zr.node.NodeSecurity;

import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guard of the node API: a request must carry an Authorization header
 * `Bearer <node-token>`, otherwise it is refused with `401`.
 */
@RequiredArgsConstructor
@Slf4j
public class TokenFilter extends OncePerRequestFilter {
	private static final String BEARER = "Bearer ";

	private final NodeSecurity security;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		// For example "Bearer abc" yields "abc" for comparison, while a missing header or "bearer
		// abc" in lower case leaves the Optional empty.
		boolean authorized = Optional.ofNullable(request.getHeader(HttpHeaders.AUTHORIZATION))
				.filter(header -> header.startsWith(BEARER))
				.map(header -> header.substring(BEARER.length()))
				.filter(token -> NodeCredentials.tokenMatches(security.token(), token))
				.isPresent();
		if (!authorized) {
			log.warn("Refused {} {} from {}", request.getMethod(), request.getRequestURI(), request.getRemoteAddr());
			// Failures are logged with method, path and remote address.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing or wrong node token");
			// Returning without calling the chain keeps refused requests away from the
			// controllers.
			return;
		}
		chain.doFilter(request, response);
	}
}
