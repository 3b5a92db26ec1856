package com.yandex.metrica;

/**
 * Read access to the device id and uuid from startup.
 */
interface IdentifiersProvider {

    /**
     * Gets device id
     *
     * @return device id
     */
    public String getDeviceId();

    /**
     * Gets uuid
     *
     * @return uuid
     */
    public String getUuid();

}
