/*
 * Brings the server up in a fixed order and takes it down again. doStart reads the layered
 * settings and registers the core services in RestoServiceLocator. When the context uses a
 * database, it builds the Hibernate SessionFactory from the annotated classes and loads the
 * revision state. It then starts the flush timer and initializes each entity loader, and, when the
 * context asks for it, loads the entity cache and its update manager. stop ends the flush timer
 * and closes the Hibernate session and factory, while the working flag marks a start that
 * completed.
 */
package resto.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.cache.AemUpdateManager;
import resto.back.cache.UpdateManager;
import resto.customization.EditionInfoProvider;
import resto.db.AsyncEntityManager;
import resto.db.DbEntityManager;
import resto.db.DeletedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesFlushTimer;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.TypesUtil;
import resto.db.XmlCacheHolder;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.BaseEntityLoader;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionManager;
import resto.rpc.ServiceMethodCallerFactory;
import resto.server.RuntimeContext;
import resto.utils.DateInterval;
import resto.utils.log4j.RestoLogger;
import resto.utils.entitylock.EntityLockManager;

/**
 * Starts and stops the server parts: reads the settings, registers the services, builds the
 * SessionFactory, initializes the loaders and loads the entity cache.
 */
public class RuntimeManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String PROPERTIES_FILE = "resto.properties";

    private volatile boolean working;
    @Nullable
    private SessionFactory sessionFactory;
    private EntitiesFlushTimer flushTimer;

    public boolean isWorking() {
        return working;
    }

    /**
     * Starts with the runtime context, unless one was set before: then with that one. A failed
     * start calls the context's onStartupFailed and is rethrown.
     */
    public static RuntimeManager start(RuntimeContext runtimeContext) {
        // If a runtime context was set earlier, that one is used, and it is the one told of a
        // failure.
        RuntimeContext context = RuntimeContext.setRuntimeContextIfNotSet(runtimeContext);
        RuntimeManager manager = new RuntimeManager();
        try {
            manager.doStart(context);
        } catch (RuntimeException | Error e) {
            LOG.error.format(e, "Server start failed");
            context.onStartupFailed();
            throw e;
        }
        return manager;
    }

    private void doStart(RuntimeContext context) {
        // Settings are read first because the flush timer, the edition provider and the update
        // manager are built from them.
        RestoCoreProperties properties = new RestoCoreProperties(readProperties(context));
        RestoServiceLocator locator = RestoServiceLocator.getInstance();
        RestoExecutor executor = new RestoExecutor();
        ClassesRegistry classesRegistry = new ClassesRegistry();
        if (context.isLoadClasses()) {
            classesRegistry.loadClasses();
        }
        RevisionManager revisionManager = new RevisionManager();
        flushTimer = new EntitiesFlushTimer(properties);
        locator.register(RestoCoreProperties.class, properties);
        locator.register(RestoExecutor.class, executor);
        locator.register(RuntimeManager.class, this);
        locator.register(SystemEnvironment.class, new SystemEnvironment());
        locator.register(EditionInfoProvider.class, new EditionInfoProvider(properties));
        locator.register(ClassesRegistry.class, classesRegistry);
        // The same registry object answers both lookups.
        locator.register(ClassResolver.class, classesRegistry);
        locator.register(XmlCacheHolder.class, new XmlCacheHolder());
        locator.register(RevisionManager.class, revisionManager);
        locator.register(EntityLockManager.class, new EntityLockManager());
        locator.register(ServiceMethodCallerFactory.class, new ServiceMethodCallerFactory());
        locator.register(DbEntityManager.class, new DbEntityManager());
        locator.register(EntitiesFlushTimer.class, flushTimer);
        // The flush timer is registered under two classes, so callers of either one get the same
        // instance.
        locator.register(EntitiesDatabaseSynchronizer.class, flushTimer);

        if (context.usesDatabase()) {
            Configuration configuration = new Configuration().addProperties(properties.getHibernateProperties())
                    .addAnnotatedClass(EntityRecord.class)
                    .addAnnotatedClass(DeletedEntity.class);
            // Besides the two record classes, only the classes that TypesUtil marks as
            // Hibernate-persisted are added.
            for (Class<?> cls : classesRegistry.getSubClasses(Object.class)) {
                if (TypesUtil.isHibernatePersisted(cls)) {
                    configuration.addAnnotatedClass(cls);
                }
            }
            sessionFactory = configuration.buildSessionFactory();
            // Set before revisionManager.load, so any session that load opens uses this factory.
            HibernateSession.setSessionFactory(sessionFactory);
            revisionManager.load();
        }
        // Runs even without a database, starting from the highest committed revision that
        // RevisionManager reports.
        flushTimer.start(revisionManager.getMaxCommittedRevision());

        for (Map.Entry<Class<?>, BaseEntityLoader<?>> entry : AllEntityLoaders.getRegistered().entrySet()) {
            // A loader is told it has inheritance when the registry lists any class under its key
            // other than the key itself.
            boolean inheritance = classesRegistry.getSubClasses(entry.getKey()).stream().anyMatch(cls -> cls != entry.getKey());
            entry.getValue().init(entry.getKey(), inheritance);
        }

        if (context.needsLoadDatabase()) {
            AsyncEntityManager entityManager = new AsyncEntityManager(executor, revisionManager, flushTimer);
            // The period starts at getDbPeriodStart, where null means no lower bound, and null is
            // passed as the end.
            entityManager.load(new DateInterval(properties.getDbPeriodStart(), null));
            // Registered only after load, so the cache cannot be reached through the locator while
            // it is still filling.
            locator.register(EntityManager.class, entityManager);
            locator.register(AsyncEntityManager.class, entityManager);
            AemUpdateManager updateManager = new AemUpdateManager(entityManager, properties, revisionManager);
            locator.register(AemUpdateManager.class, updateManager);
            locator.register(UpdateManager.class, updateManager);
            // initialize runs through the executor, so code it calls sees isInsideContext as true.
            executor.call(() -> {
                updateManager.initialize();
                return null;
            });
        }
        // Set last, so isWorking is true only after every step above has succeeded.
        working = true;
        LOG.info("Server parts started");
    }

    /**
     * The shipped settings, then the server home's file, then the context's properties, then its
     * overrides.
     */
    private static Properties readProperties(RuntimeContext context) {
        Properties properties = new Properties();
        try {
            try (InputStream shipped = RuntimeManager.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
                if (shipped != null) {
                    // Each later load overwrites the keys of the earlier one, so the home file
                    // takes priority over the shipped resource.
                    properties.load(shipped);
                }
            }
            File home = new File(context.getRestoServerHome(), PROPERTIES_FILE);
            if (home.isFile()) {
                try (InputStream own = new FileInputStream(home)) {
                    properties.load(own);
                }
            }
        } catch (IOException e) {
            // An IO failure on either file stops the start with a RestoException naming the file.
            throw RestoException.wrap(e).format("Failed to read %s", PROPERTIES_FILE);
        }
        // Context properties override both files, and overrideProperties has the last word on the
        // merged set.
        properties.putAll(context.getContextProperties());
        context.overrideProperties(properties);
        return properties;
    }

    /** Ends the flush thread, after it has written what it holds, and closes the SessionFactory. */
    public void stop() {
        // Cleared first, so isWorking reports false while shutdown is in progress.
        working = false;
        try {
            flushTimer.stop();
        } catch (InterruptedException e) {
            // An interrupt while waiting for the timer comes out as a RestoException with the
            // thread's interrupt flag set again, and the finally block still closes Hibernate.
            throw RestoException.rethrow(e);
        } finally {
            // Closes the current thread's session only if one is open.
            if (HibernateSession.isOpened()) {
                HibernateSession.close();
            }
            // Null when the context used no database, so there is nothing to close.
            if (sessionFactory != null) {
                sessionFactory.close();
                HibernateSession.setSessionFactory(null);
            }
        }
        LOG.info("Server parts stopped");
    }
}
