package com.welrovex.terminal.holder;

import com.welrovex.terminal.parent.DTO;
import com.welrovex.terminal.util.Registry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Класс информации пользователя
 */
public class User extends DTO {

    /**
     * Id 0 with a null key means not authorised.
     */
    public Long id = 0L;

    public String publicKey = Registry.get("public_key");

    public String key;

    public String mail;

    public String fio;

    public String agency__id;

    /**
     * Sets of Id, so objects whose stub ids never equal each other will never be found here after
     * adding.
     */
    private Set<Id> ownObjects = new HashSet<>();
    private Set<Id> archiveObjects = new HashSet<>();

    /**
     * Определяет, авторизовался ли пользователь
     *
     * @return true, если авторизация была выполнена
     */
    public boolean isAuthorised() {
        // Both a positive id and a key are needed; either alone counts as unauthorised.
        return id > 0 && key != null;
    }

    /**
     * Добавляет список собственных объектов
     *
     * @param objects список собственных объектов
     */
    public void addOwnObjects(Collection<RealtyObject> objects) {
        for (RealtyObject realtyObject : objects) {
            ownObjects.add(realtyObject.id);
        }
    }

    /**
     * Определяет, является ли переданный объект собственным
     *
     * @param object объект для проверки
     * @return true если является собственным
     */
    public boolean isOwnObject(RealtyObject object) {
        return ownObjects.contains(object.id);
    }

    /**
     * Добавляет выбранные объекты в архив
     *
     * @param objects выбранные объекты
     */
    public void addArchiveObjects(Collection<RealtyObject> objects) {
        for (RealtyObject realtyObject : objects) {
            archiveObjects.add(realtyObject.id);
        }
    }

    /**
     * Удаляет выбранный объект из архива
     *
     * @param object выбранный объект
     */
    public void removeArchiveObject(RealtyObject object) {
        // Removing an id that is not in the archive does nothing.
        archiveObjects.remove(object.id);
    }

    /**
     * Определяет, является ли объект архивным
     *
     * @param object объект для проверки
     * @return true если объект является архивным
     */
    public boolean isArchiveObject(RealtyObject object) {
        return archiveObjects.contains(object.id);
    }
}
