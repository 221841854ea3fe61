package msh.zr.store;

import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;

/**
 * Caches the reference data loaded from SQLite so a mail server does not query the database for every
 * handled message. The whole snapshot is kept for {@code ttlMillis}; after that the next call re-reads it.
 *
 * <p>When a refresh fails and a previous snapshot exists, that snapshot keeps being served, and the next
 * refresh is retried after at most {@link #RETRY_MILLIS} instead of waiting the full TTL. When no previous
 * snapshot exists, the failure is rethrown.
 */
@Slf4j
public class CachingPostfixMilterSettingsReader implements IPostfixMilterSettingsProvider {

	static final long RETRY_MILLIS = 5_000;

	private final SqlitePostfixMilterSettingsReader reader;
	private final long ttlMillis;
	private final LongSupplier clock;

	private volatile IPostfixMilterSettings cached;
	private volatile long expiresAtMillis;

	public CachingPostfixMilterSettingsReader(SqlitePostfixMilterSettingsReader reader, long ttlMillis) {
		this(reader, ttlMillis, System::currentTimeMillis);
	}

	// Takes the clock as a parameter so it can be supplied from outside.
	CachingPostfixMilterSettingsReader(SqlitePostfixMilterSettingsReader reader, long ttlMillis, LongSupplier clock) {
		this.reader = reader;
		this.ttlMillis = ttlMillis;
		this.clock = clock;
	}

	@Override
	public IPostfixMilterSettings get() {
		IPostfixMilterSettings snapshot = cached;
		// Lock-free fast path. A null snapshot always falls through to refresh, so the first call
		// after construction always reads the database.
		if (snapshot != null && clock.getAsLong() < expiresAtMillis) {
			return snapshot;
		}
		return refresh();
	}

	private synchronized IPostfixMilterSettings refresh() {
		// Another thread may have refreshed while this one waited for the lock.
		long now = clock.getAsLong();
		if (cached == null || now >= expiresAtMillis) {
			log.debug("Refreshing settings from SQLite (ttl {} ms)", ttlMillis);
			try {
				cached = reader.read();
				// Expiry counts from the time taken before the read, so a slow read shortens the
				// TTL. For example, ttl 60000 and now 1000 give expiry at 61000.
				expiresAtMillis = now + ttlMillis;
			} catch (SettingsReadException ex) {
				if (cached == null) {
					throw ex; // No previous snapshot to fall back on.
				}
				log.warn("Keeping the previous settings: {}", ex.getMessage(), ex);
				// With ttl 60000 the retry comes after 5000 ms; with ttl 2000 it stays 2000, so a
				// failure never lengthens a short TTL.
				expiresAtMillis = now + Math.min(ttlMillis, RETRY_MILLIS);
			}
		}
		return cached;
	}
}
