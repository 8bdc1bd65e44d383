package tech.velreto.tpdirect.api;

/**
 * Selects the Sandbox or Production hosts in TPDAPIHelper.url.
 */
public enum TPDServerType {
    Sandbox,
    Production
}
