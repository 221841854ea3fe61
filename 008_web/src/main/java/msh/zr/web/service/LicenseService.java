package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseRequest;
import msh.app.lib.license.LicenseRequestService;
import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.license.lib.LicenseManager;
import msh.app.license.lib.MailboxCountCheck;
import msh.app.license.lib.dto.LicenseMapper;
import msh.app.license.lib.id.LicenseIdGenerator;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.zr.web.repository.web.NodeRepository;
import msh.zr.web.views.license.LicenseItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Backend of the Licenses page: reads the installed license, requests a new one from the license
 * server, lets the admin upload a license obtained another way, and reports the synced-mailbox
 * count the licensing is bound to.
 */
@Slf4j
@Service
public class LicenseService {

  private final IContext context;
  private final ObjectMapper objectMapper;
  private final IEnvContext envContext;
  private final LicenseManager licenseManager;
  private final LicenseRequestService licenseRequestService;

  private final UserAttributesService userAttributesService;
  private final GroupAttributesService groupAttributesService;
  private final DomainAttributesService domainAttributesService;
  private final DirectoryServiceService directoryServiceService;
  private final NodeRepository nodeRepository;

  public LicenseService(ContextService contextService, UserAttributesService userAttributesService,
      GroupAttributesService groupAttributesService, DomainAttributesService domainAttributesService,
      DirectoryServiceService directoryServiceService, NodeRepository nodeRepository,
      @Value("${msh.zr.license.server.address:https://license-server.example}") String licenseServerAddress) {
    this.context = contextService.getContext();
    // ObjectMapper and IEnvContext must already be in the context; orElseThrow makes construction
    // fail without them.
    this.objectMapper = Optional.ofNullable(this.context.get(ObjectMapper.class)).map(ObjectMapper.class::cast).orElseThrow();
    this.envContext = Optional.ofNullable(this.context.get(IEnvContext.class)).map(IEnvContext.class::cast).orElseThrow();
    // Assigned before the counter below is published, because the counter reads this field through
    // syncedMailboxes().
    this.userAttributesService = userAttributesService;
    // publishes the live synced-mailbox count to the licensing library
    this.context.put(ISyncedMailboxCounter.class, (ISyncedMailboxCounter) this::syncedMailboxes);

    // These receive the same context, which by now holds the mailbox counter.
    var licenseIdService = new LicenseIdService(this.context, new LicenseIdGenerator());
    this.licenseManager = new LicenseManager(this.context, licenseIdService, LicenseTargetType.USER);
    this.licenseRequestService = new LicenseRequestService(this.context, licenseServerAddress);
    log.info("License server: {}", this.licenseRequestService.getApiUrl());

    this.groupAttributesService = groupAttributesService;
    this.domainAttributesService = domainAttributesService;
    this.directoryServiceService = directoryServiceService;
    this.nodeRepository = nodeRepository;
  }

  /**
   * The current license, reread from the license manager.
   */
  public LicenseItem getLicense() {
    return toItem(this.licenseManager.rereadLicense());
  }

  /**
   * Asks the license server for a license, installs it, and returns the refreshed item. The
   * prerequisites are checked first so the request fails with the reason.
   */
  public LicenseItem requestLicense() throws Exception {
    // The count is read once, so the precondition check and the request carry the same number.
    var syncedMailboxes = syncedMailboxes();
    LicensePrecondition.unmet(this.directoryServiceService.getSettings(), syncedMailboxes).ifPresent(reason -> {
      throw new LicensePreconditionException(reason);
    });
    // The server response is turned into a DTO and serialized to JSON bytes, then installed
    // through the same path as an uploaded file.
    var response = this.licenseRequestService.get(buildLicenseRequest(syncedMailboxes));
    var content = this.objectMapper.writeValueAsBytes(LicenseMapper.toDto(response));
    return uploadLicenseKey(content);
  }

  /**
   * Installs a license from an uploaded file and returns the refreshed item. Supports licenses
   * obtained outside this server.
   */
  public LicenseItem uploadLicenseKey(byte[] content) throws Exception {
    return toItem(this.licenseManager.importLicenseKey(content));
  }

  private LicenseRequest buildLicenseRequest(int syncedMailboxes) {
    var license = this.licenseManager.getLicense();
    // With no installed license, the type is sent as "unknown" and the licensee as "(none)".
    return new LicenseRequest(1,
        this.envContext.getAppID(),
        this.licenseManager.getLicenseId(),
        this.envContext.getAppVersion().toString(3),
        Optional.ofNullable(license).map(ILicense::getLicenseType).map(Enum::toString).orElse("unknown"),
        Optional.ofNullable(license).map(ILicense::getLicensedTo).orElse("(none)"),
        syncedMailboxes,
        this.groupAttributesService.list().size(),
        domains(),
        numberOfServers());
  }

  /**
   * The request's "domains" field: the synced directory domain names, joined with ", " - empty
   * when there are none.
   */
  private String domains() {
    // Null and blank names are dropped. For example, "alpha", "" and "beta" give "alpha, beta".
    return this.domainAttributesService.list().stream()
        .map(DomainAttributes::name)
        .filter(name -> Objects.nonNull(name) && !name.isBlank())
        .reduce((a, b) -> a + ", " + b)
        .orElse("");
  }

  /**
   * @return the synced-mailbox count the licensing is bound to: the number of synced users.
   */
  public int syncedMailboxes() {
    // Lists every user on each call, and toItem and requestLicense call it each time.
    return this.userAttributesService.list().size();
  }

  /**
   * Latest non-null sync time across all domains, or null when no domain has synced yet.
   */
  private Instant lastSyncedAt() {
    return this.domainAttributesService.listSummaries().stream()
        .map(DomainSummary::lastSyncedAt)
        .filter(Objects::nonNull)
        .max(Comparator.naturalOrder())
        .orElse(null);
  }

  /**
   * The invalid reason is set only for an invalid license. Version parts are 0 without a version
   * limit, and the mailbox warning is null when the check finds none.
   */
  private LicenseItem toItem(ILicense license) {
    var version = license.getVersionLimit();
    var syncedMailboxes = syncedMailboxes();
    var licenseValid = license.getLicenseValid();
    return new LicenseItem(
        licenseValid.getValue(),
        licenseValid.getValue() ? null : licenseValid.getReason(),
        license.getLicenseId(),
        license.getLicenseType(),
        license.getExpiryDate(),
        license.getLicensedTo(),
        license.getApplicationId(),
        targetType(license.getLicenseTarget()),
        targetValue(license.getLicenseTarget()),
        Objects.isNull(version) ? 0 : version.getMajor(),
        Objects.isNull(version) ? 0 : version.getMinor(),
        Objects.isNull(version) ? 0 : version.getPatch(),
        syncedMailboxes,
        lastSyncedAt(),
        MailboxCountCheck.warning(license, syncedMailboxes).orElse(null),
        numberOfServers());
  }

  /**
   * @return the number of server nodes recorded in the node repository, with a floor of 1.
   */
  int numberOfServers() {
    // The repository count is a long. An empty repository still reports 1, so 0 nodes gives 1.
    return (int) Math.max(1L, this.nodeRepository.count());
  }

  private LicenseTargetType targetType(LicenseTarget target) {
    // A missing target or target type falls back to USER, the type the manager is created with.
    return Objects.isNull(target) || Objects.isNull(target.licenseTargetType()) ? LicenseTargetType.USER : target.licenseTargetType();
  }

  private int targetValue(LicenseTarget target) {
    return Objects.isNull(target) ? 0 : target.value();
  }
}
