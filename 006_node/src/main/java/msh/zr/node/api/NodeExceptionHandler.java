package msh.zr.node.api;

import msh.zr.core.node.NodeProblem;
import msh.zr.store.backup.NewerSchemaException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The answers of the node API that the web admin tells apart from a plain failure.
 */
@RestControllerAdvice
public class NodeExceptionHandler {

	/**
	 * A snapshot from a newer schema than the node's: 409 with the code the web admin reads as a
	 * version mismatch.
	 *
	 * @param ex the refusal of the importer
	 * @return the problem details
	 */
	@ExceptionHandler(NewerSchemaException.class)
	public ProblemDetail newerSchema(NewerSchemaException ex) {
		ProblemDetail problem = ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT, ex.getMessage());
		problem.setProperty(NodeProblem.CODE_PROPERTY, NodeProblem.OLDER_THAN_SETTINGS);
		return problem;
	}
}
