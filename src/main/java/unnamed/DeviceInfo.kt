/*
 * Pairs manufacturer and model strings with data-class equality and hashing.
 */
package unnamed

data class DeviceInfo(val manufacturer: String, val model: String)
