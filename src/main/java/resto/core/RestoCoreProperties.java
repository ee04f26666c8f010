/*
 * Reads typed core settings from one Properties object on every call, so a change to that object
 * shows on the next read. Booleans and ints are trimmed before parsing, and a missing key gives
 * the default written at each getter. The period start comes either from a fixed date pattern or
 * from a day count before now. Hibernate keys are copied out into a separate set.
 */
package resto.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * The core settings, read from the server's properties. Keys are kebab-case; a missing key takes
 * the default given here. Keys starting with "hibernate." go to Hibernate as they are.
 */
public class RestoCoreProperties implements RestoPropertiesSubset {
    private final Properties properties;

    public RestoCoreProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isRawEntitiesUpdateAllowed() {
        return getBoolean("raw-entities-update-allowed", false);
    }

    public int getEntitiesMaxCachedRevisions() {
        return getInt("entities-max-cached-revisions", 1000);
    }

    public boolean isFullClientCacheUpdateAfterRestart() {
        return getBoolean("full-client-cache-update-after-restart", false);
    }

    public boolean isSendFlushedUpdateToFront() {
        return getBoolean("send-flushed-update-to-front", false);
    }

    public boolean isForceMergeAllEntitiesWithAssociations() {
        return getBoolean("force-merge-all-entities-with-associations", false);
    }

    public int getRemoteCallTimeout() {
        return getInt("remote-call-timeout", 30000);
    }

    public int getDbRevisionUpdateTransactionTimeoutMs() {
        return getInt("db-revision-update-transaction-timeout-ms", 60000);
    }

    public boolean isAllowRequiresSync() {
        return getBoolean("allow-requires-sync", true);
    }

    public boolean isDbStrictValidationOfXmlCharacters() {
        return getBoolean("db-strict-validation-of-xml-characters", false);
    }

    /** When true the entity flush runs in the committing thread instead of its own. */
    public boolean isDisableBackgroundTasks() {
        return getBoolean("disable-background-tasks", false);
    }

    /** How long a caller waits for a revision to be flushed to the database. */
    public long getFlushWaitTimeoutMs() {
        // Read as an int and widened, so the value is limited to the int range.
        return getInt("flush-wait-timeout-ms", 30000);
    }

    public String getServerEdition() {
        // EditionInfoProvider compares this value ignoring case.
        return properties.getProperty("server-edition", "default");
    }

    /**
     * The first day of the data the entity cache loads: "db-period-start" (yyyy.MM.dd), else
     * "db-period-length-days" before now, else null (everything).
     */
    @Nullable
    public Date getDbPeriodStart() {
        String start = properties.getProperty("db-period-start");
        if (start != null) {
            try {
                // A text that does not match yyyy.MM.dd fails with a RestoException naming the
                // value; SimpleDateFormat is lenient by default, so out-of-range parts such as
                // month 13 roll over instead of failing.
                return new SimpleDateFormat("yyyy.MM.dd").parse(start.trim());
            } catch (ParseException e) {
                throw RestoException.wrap(e).format("Wrong db-period-start: %s", start);
            }
        }
        String days = properties.getProperty("db-period-length-days");
        // Example: 30 days gives now minus 30 × 86,400,000 ms. The count is parsed as a long, so
        // the multiplication is done in long arithmetic and a large day count does not wrap.
        return days == null ? null : new Date(System.currentTimeMillis() - Long.parseLong(days.trim()) * 24 * 3600 * 1000);
    }

    public Properties getHibernateProperties() {
        // Keys keep their "hibernate." prefix; stringPropertyNames also includes string entries
        // from the Properties object's defaults.
        Properties result = new Properties();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("hibernate.")) {
                result.setProperty(key, properties.getProperty(key));
            }
        }
        return result;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean reads any text other than "true", in any letter case, as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        // A non-numeric value throws NumberFormatException at the getter's call, not when the
        // settings are built.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
