package msh.zr.web.service;

/**
 * Raised when "Get license" is started without the prerequisites in place. The reason is shown to
 * the admin.
 */
public class LicensePreconditionException extends RuntimeException {

  /**
   * Unchecked, so it can be thrown from the ifPresent lambda in requestLicense.
   */
  public LicensePreconditionException(String reason) {
    super(reason);
  }
}
