/*
 * Keys by which ServiceParamsReader.getSpecialArg looks up a call's side arguments, which are kept
 * apart from the method's own.
 */
package resto.rpc;

/**
 * Arguments of a call that are not the service method's own.
 */
public enum SpecialArg {
    CLIENT_TYPE,
    ENTITIES_VERSION,
    ENABLE_WARNINGS,
    OBTAINED_LICENSE_CONNECTIONS_IDS
}
