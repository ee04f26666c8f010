package resto.back.cache;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;

/**
 * Позволяет задавать множество обрабатываемых классов и типа закачиваемых объектов.
 *
 */
public interface Context {
    /**
     * Возвращает множество обрабатываемых классов.
     *
     * @param clientType тип клиента, для которого возвращается конфигурация
     * @return множество обрабатываемых классов
     */
    Collection<Class<? extends PersistedEntity>> getIncludedTypesForClient(@NotNull String clientType);

    /**
     * Возвращает корневой класс persistence-сущности.
     */
    <T extends PersistedEntity> Class<? extends PersistedEntity> getRootClass(Class<T> cls);

    /**
     * Фильтрует коллекцию переданных классов с типами, доступными для переданного типа клиента
     *
     * @param classes коллекция классов
     * @param clientType тип клиента
     * @return отфильтрованную коллекцию
     */
    default Collection<Class<? extends PersistedEntity>> filterClassesForClient(
            Collection<Class<? extends PersistedEntity>> classes,
            String clientType
    ) {
        Collection<Class<? extends PersistedEntity>> classesForType = this.getIncludedTypesForClient(clientType);
        // Keeps the order of the given classes and drops those not included for the client. The
        // check is an exact class match, so subclasses are kept only when listed themselves.
        return classes.stream().filter(classesForType::contains).collect(Collectors.toList());
    }
}
