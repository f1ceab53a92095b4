/*
 * Bundles the output configurations, executor, callbacks, template id, parameters and optional
 * extension and postview settings for an extension session. It overrides hashCode and toString so
 * that both include a constant session type of 2, which has no field of its own. equals stays the
 * generated one and compares only the constructor fields.
 */
package unnamed

data class ExtensionSessionConfigData(val outputConfigurations: ArrayList<*>, val executor: fi, val stateCallback: aw, val sessionTemplateId: Int, val sessionParameters: Map<*, *>, val extensionMode: Int?, val extensionStateCallback: kc0, val postviewOutputConfiguration: d5?) {
    // The session type is always 2; it only takes part in hashCode and toString
    override fun hashCode(): Int {
        // Seeds the hash with the constant's hash times 31. Each field then adds its hash and
        // multiplies by 31, in declaration order, so reordering these steps changes every result.
        var result = 2.hashCode() * 31
        result = (outputConfigurations.hashCode() + result) * 31
        result = (executor.hashCode() + result) * 31
        result = (stateCallback.hashCode() + result) * 31
        result = u20.a(sessionTemplateId, result, 31)
        result = (sessionParameters.hashCode() + result) * 31
        // A null extensionMode adds 0.
        result = ((extensionMode?.hashCode() ?: 0) + result) * 31
        result = (extensionStateCallback.hashCode() + result) * 31
        // The last field is added without a final multiply, and a null postview configuration adds
        // 0.
        return result + (postviewOutputConfiguration?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "ExtensionSessionConfigData(sessionType=2, outputConfigurations=" + outputConfigurations + ", executor=" + executor +
                ", stateCallback=" + stateCallback + ", sessionTemplateId=" + sessionTemplateId + ", sessionParameters=" + sessionParameters + ", extensionMode=" +
                extensionMode + ", extensionStateCallback=" + extensionStateCallback + ", postviewOutputConfiguration=" + postviewOutputConfiguration + ")"
    }
}
